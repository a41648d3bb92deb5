/*
 * Helpers for transformers that splice instructions into a method, finding where entry code may go
 * and pushing Class objects or boxed values for locals and stack values. For constructors,
 * getInstructionInsertionPoint builds an instruction graph and returns the instruction after the
 * single first-reached this/super constructor call. For other methods, it returns the first node
 * that is not a FRAME node. Every inject and convert helper inserts before the given anchor, so
 * several calls that share one anchor emit their code in call order. Primitive sorts map to
 * wrapper classes through getWrapperType, which throws for any other sort, such as VOID.
 */
package com.rensanix.rsmt.agent.transformers;

import com.rensanix.rsmt.agent.bytecode.analysis.InstructionGraphNode;
import com.rensanix.rsmt.agent.runtime.ClassTypeGetter;

import java.util.Set;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.Type;
import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.FieldInsnNode;
import rsmt.org.objectweb.asm.tree.InsnNode;
import rsmt.org.objectweb.asm.tree.LabelNode;
import rsmt.org.objectweb.asm.tree.LdcInsnNode;
import rsmt.org.objectweb.asm.tree.MethodInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;
import rsmt.org.objectweb.asm.tree.VarInsnNode;

public abstract class EnterExitTransformer extends NormalTransformerBase {
	
	protected static AbstractInsnNode getInstructionInsertionPoint(
			ClassNode cn,
			MethodNode mn
			) {
		
		boolean isConstructor = mn.name.equals("<init>");

		if(isConstructor) {
			
			/*
			 * For constructors, the first valid instruction is that instruction
			 * which is executed immediately after the first-encountered call
			 * to either this.<init> or super.<init>. Exactly one such call is
			 * expected, and the instruction following it is returned.
			 */
			
			InstructionGraphNode instructionGraph = 
					InstructionGraphNode.buildInstructionGraph(mn);
			
			Set<MethodInsnNode> firstReachableConstructorCalls = 
					instructionGraph.getFirstConstructorCalls(
							cn.name,
							cn.superName
							);
			
			// Zero or several first-reached constructor calls leave no single point that runs
			// after initialization, so the method refuses to guess.
			if(firstReachableConstructorCalls.size() != 1) {
				throw new RuntimeException(
						"expected exactly one call to this.<init> or super.<init> "
								+ "but found "
								+ firstReachableConstructorCalls.size()
						);
			}
			
			// The node after the call may be a label or line node; callers insert before it, so
			// the injected code runs after `this` is initialized.
			return firstReachableConstructorCalls.iterator().next().getNext();
		}
		
		// The listed types cover every node type except FRAME, so the first label, line node or
		// real instruction in the list is returned.
		for(AbstractInsnNode insn:mn.instructions.toArray()){
			boolean isValidFirstInstructionType = isOpcodeAnyOf(
					insn.getType(),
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
					AbstractInsnNode.VAR_INSN
					);

			if(isValidFirstInstructionType) {
				return insn;
			}
		}
		// Reached only when the list is empty or holds nothing but frame nodes.
		throw new RuntimeException("no valid start instruction found");
	}


	/**
	 * Pushes one Class value. For references it loads local i and passes it with the declared
	 * internal name to ClassTypeGetter.getClassType. For primitives it reads the wrapper's static
	 * TYPE field, for example Integer.TYPE for int, and never reads the local.
	 */
	protected void injectGetClassCall(MethodNode mn, LabelNode ain, Type type, int i) {
		if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT) {
			mn.instructions.insertBefore(ain,new VarInsnNode(Opcodes.ALOAD, i));
			mn.instructions.insertBefore(ain, new LdcInsnNode(type.getInternalName()));
			mn.instructions.insertBefore(ain, new MethodInsnNode(Opcodes.INVOKESTATIC,
					Type.getInternalName(ClassTypeGetter.class), "getClassType",
					Type.getMethodDescriptor(Type.getType(Class.class), Type.getType(Object.class),
							Type.getType(String.class)),
					false));
		}else {
			Class<?> valueOfType =getWrapperType(type);
			mn.instructions.insertBefore(ain, new FieldInsnNode(Opcodes.GETSTATIC,
					Type.getInternalName(valueOfType), "TYPE", Type.getDescriptor(Class.class)));
		}
	}

	/**
	 * Maps each of the eight primitive sorts to its wrapper class; ARRAY, OBJECT, VOID or METHOD
	 * sorts reach the final branch and throw.
	 */
	protected Class<?> getWrapperType(Type type) {
		Class<?> toType;
		if(type.getSort() == Type.INT)   {toType = Integer.class; }
		else if(type.getSort() == Type.FLOAT)   {toType = Float.class; }
		else if(type.getSort() == Type.LONG)    {toType = Long.class;}
		else if(type.getSort() == Type.DOUBLE)  {toType = Double.class;}
		else if(type.getSort() == Type.BOOLEAN) {toType = Boolean.class;}
		else if(type.getSort() == Type.BYTE)    {toType = Byte.class;}
		else if(type.getSort() == Type.CHAR)    {toType = Character.class;}
		else if(type.getSort() == Type.SHORT)   {toType = Short.class;}
		else{throw new RuntimeException(String.format("unhandled case: %s\n",type.getInternalName()));}
		return toType;
	}
	/**
	 * Builds the valueOf descriptor from the primitive and its wrapper, for example
	 * (I)Ljava/lang/Integer; for int, so the primitive on top of the stack is replaced by one
	 * boxed reference.
	 */
	protected void injectWrapperValueOfCall(MethodNode mn, AbstractInsnNode ain,Type type) {
			Class<?> toType = getWrapperType(type);
				mn.instructions.insertBefore(ain, new MethodInsnNode(Opcodes.INVOKESTATIC,
						Type.getInternalName(toType), "valueOf", Type.getMethodDescriptor(Type.getType(toType), type),false));	
	}
	protected void injectPrimitiveConversionInstructionsStack(MethodNode mn, AbstractInsnNode ain,Type type) {
		injectWrapperValueOfCall(mn,ain,type);
	}
	
	protected void injectPrimitiveConversionInstructions(MethodNode mn, AbstractInsnNode ain,Type type,int i) {
		// getOpcode(ILOAD) picks the typed load: LLOAD for long, DLOAD for double, FLOAD for
		// float, and ILOAD for int, boolean, byte, char and short; for long and double, i must be
		// the first of the two slots.
		mn.instructions.insertBefore(ain, new VarInsnNode(type.getOpcode(Opcodes.ILOAD), i));
		injectWrapperValueOfCall(mn,ain,type);
	}
	protected void convertLocalVarToObject(MethodNode mn, AbstractInsnNode ain,Type type,int i) {
		if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT ) {
			mn.instructions.insertBefore(ain, new VarInsnNode(Opcodes.ALOAD, i));
			return;
		}
		injectPrimitiveConversionInstructions(mn,ain,type,i);
		
	}

	
	/**
	 * Reference values already count as objects, so nothing is emitted and the stack is left as it
	 * is.
	 */
	protected void convertStackValueToObject(MethodNode mn, AbstractInsnNode ain,Type type) {
		if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT ) {
			return;
		}
		injectPrimitiveConversionInstructionsStack(mn,ain,type);
		
	}

	protected void injectGetClassCallStack(MethodNode mn, LabelNode ain, Type type) {
		if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT) {
			// DUP keeps the original reference under the argument, so afterwards the stack holds
			// the value and then its Class; the primitive branch below pushes TYPE without copying
			// anything.
			mn.instructions.insertBefore(ain,new InsnNode(Opcodes.DUP));
			mn.instructions.insertBefore(ain, new LdcInsnNode(type.getInternalName()));
			mn.instructions.insertBefore(ain, new MethodInsnNode(Opcodes.INVOKESTATIC,
					Type.getInternalName(ClassTypeGetter.class), "getClassType",
					Type.getMethodDescriptor(Type.getType(Class.class), Type.getType(Object.class),
							Type.getType(String.class)),
					false));
		}else {
			Class<?> valueOfType =getWrapperType(type);
			mn.instructions.insertBefore(ain, new FieldInsnNode(Opcodes.GETSTATIC,
					Type.getInternalName(valueOfType), "TYPE", Type.getDescriptor(Class.class)));
		}
	}

	
	/**
	 * Matches on node type, not opcode, and starts at start itself, so start is returned when its
	 * own type is listed; it throws if no later node matches.
	 */
	protected static AbstractInsnNode getNext(
			MethodNode mn,
			AbstractInsnNode start, 
			int ... types
			){
		int startIndex = mn.instructions.indexOf(start);
		
		for(int i=startIndex;i<mn.instructions.size();i++){
			AbstractInsnNode node = mn.instructions.get(i);
			if(isOpcodeAnyOf(node.getType(), types)){
				return node;
			}
		}
		
		throw new RuntimeException("no match found in "+mn.name+mn.desc);
	}
	
}
