/*
 * Holds small bytecode checks that the transformers share: access-flag tests and the search for
 * the node before which injected code is placed. ControlFlowTrackingTransformer and
 * TryCatchWrapperTransformer both insert before that node, so their code starts at the same point.
 */
package com.rensanix.rsmt.agent.transformers.methodregister;

import com.rensanix.rsmt.agent.bytecode.analysis.InstructionGraphNode;
import com.rensanix.rsmt.agent.bytecode.printer.MethodPrinter;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

public class TransformationHelper {
    public static boolean isInterface(ClassNode cn){
        // The flag mask has a single bit set, so the result is either 0 or that bit, and the test
        // against 0 is enough.
        return (cn.access & Opcodes.ACC_INTERFACE)>0;
    }
    
    public static boolean isAbstract(MethodNode mn){
        return (mn.access & Opcodes.ACC_ABSTRACT)>0;
    }
    
    protected static AbstractInsnNode getInstructionInsertionPoint(
    		ClassNode cn,
    		MethodNode mn){
        
        boolean isConstructor = mn.name.equals("<init>");
        
        // In a constructor, code may only start after the this/super <init> call.
        if(isConstructor){
            // Takes the first this-class or superclass <init> call found by the instruction graph
            // and returns the node after it, so injected code runs only once the object is
            // initialised.
            return InstructionGraphNode.buildInstructionGraph(mn)
                    .getFirstConstructorCalls(cn.name, cn.superName).iterator().next().getNext();
        }
        
        //the first instruction of a valid type; none found is an error
        AbstractInsnNode instructionInsertionPoint = null;
        
        // FRAME is the one AbstractInsnNode type missing from this list, so leading frames are
        // skipped and the first other node is returned, even a label or line number. For example,
        // FRAME, LABEL, ALOAD yields the LABEL.
        for(AbstractInsnNode instruction:mn.instructions.toArray()){
            boolean isValidFirstInstructionType = OpcodeHelper.isOpcodeAnyOf(
                    instruction.getType(), 
                    AbstractInsnNode.FIELD_INSN,
                    AbstractInsnNode.IINC_INSN,
                    AbstractInsnNode.INSN,
                    AbstractInsnNode.INT_INSN,
                    AbstractInsnNode.INVOKE_DYNAMIC_INSN,
                    AbstractInsnNode.JUMP_INSN,
                    AbstractInsnNode.LABEL,
                    AbstractInsnNode.LDC_INSN,
                    AbstractInsnNode.LINE,
                    AbstractInsnNode.LOOKUPSWITCH_INSN,
                    AbstractInsnNode.METHOD_INSN,
                    AbstractInsnNode.MULTIANEWARRAY_INSN,
                    AbstractInsnNode.TABLESWITCH_INSN,
                    AbstractInsnNode.TYPE_INSN,
                    AbstractInsnNode.VAR_INSN);

            if(isValidFirstInstructionType){
            	instructionInsertionPoint = instruction;
            	break;
            }
        }
        
        if(instructionInsertionPoint == null){
        	throw new RuntimeException("no valid start instruction found in method "+mn.name+":\n"+MethodPrinter.print(mn));
        }
        
        return instructionInsertionPoint;
    }

}
