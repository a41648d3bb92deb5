/*
 * Classifies instructions by opcode and finds insertion points in a method. Constants that carry
 * opcodes return every instruction whose opcode is in their set. The three positional constants
 * carry none; each instead locates one spot. JUST_BEFORE_FIRST and JUST_BEFORE_LAST_RETURN insert
 * a new LabelNode into the method as a side effect, so each call adds another label. UNKNOWN has
 * no opcodes and no special case, so it returns an empty collection.
 */
package com.rensanix.rsmt.agent.transformers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.LabelNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

public enum InstructionType {
	
	RETURN(Opcodes.RETURN,Opcodes.ARETURN,Opcodes.IRETURN,Opcodes.DRETURN,Opcodes.FRETURN,Opcodes.LRETURN),
	THROW(Opcodes.ATHROW),
	JUMP(Opcodes.IFEQ, Opcodes.IFGE,Opcodes.IFGT, Opcodes.IFLE, Opcodes.IFLT,Opcodes.IFNE, Opcodes.IFNULL,Opcodes.IFNONNULL,Opcodes.IF_ACMPEQ, Opcodes.IF_ACMPNE,
			Opcodes.IF_ICMPEQ, Opcodes.IF_ICMPNE,Opcodes.IF_ICMPLE, Opcodes.IF_ICMPLT, Opcodes.IF_ICMPGT, Opcodes.IF_ICMPGE, Opcodes.GOTO),
	/**
	 * The varargs constructor gives these constants an empty opcode array, so opcode lookups never
	 * select them.
	 */
	JUST_BEFORE_FIRST,
	JUST_BEFORE_LAST_RETURN,
	JUST_AFTER_LAST_RETURN,
	
	UNKNOWN;
	
	private final int[] opcodes;
	private InstructionType(int ... opcodes){
		this.opcodes = opcodes;
	}
	/**
	 * Returns the first constant, in declaration order, whose opcodes include the instruction's;
	 * labels, line and frame nodes report opcode -1 and yield UNKNOWN.
	 */
	private InstructionType getInstructionType(AbstractInsnNode instruction){
		for(InstructionType type:InstructionType.values()){
			if(isOpcodeAnyOf(instruction.getOpcode(),type.opcodes)){
				return type;
			}
		}

		return InstructionType.UNKNOWN;
	}

	public Collection<AbstractInsnNode> getInstructionsOfType(
			MethodNode mn
			){

		List<AbstractInsnNode> instructions = new ArrayList<AbstractInsnNode>();

		// Every node type but FRAME qualifies; a fresh label is placed before the first qualifying
		// node and that label is returned rather than the node.
		if(this == InstructionType.JUST_BEFORE_FIRST){
			for(AbstractInsnNode insn:mn.instructions.toArray()){
				boolean valid = isOpcodeAnyOf(
						insn.getType(), 
						AbstractInsnNode.JUMP_INSN,
						AbstractInsnNode.LABEL,
						AbstractInsnNode.FIELD_INSN,
						AbstractInsnNode.METHOD_INSN,
						AbstractInsnNode.INVOKE_DYNAMIC_INSN,
						AbstractInsnNode.IINC_INSN,
						AbstractInsnNode.INT_INSN,
						AbstractInsnNode.VAR_INSN,
						AbstractInsnNode.TYPE_INSN,
						AbstractInsnNode.LDC_INSN,
						AbstractInsnNode.MULTIANEWARRAY_INSN,
						AbstractInsnNode.TABLESWITCH_INSN,
						AbstractInsnNode.LOOKUPSWITCH_INSN,
						AbstractInsnNode.INSN,
						AbstractInsnNode.LINE
						);

				if(valid){
					LabelNode insertionPoint = new LabelNode();
					mn.instructions.insertBefore(insn,insertionPoint);
					instructions.add(insertionPoint);
					return instructions;
				}
			}
			throw new RuntimeException("no valid start instruction found");
		}
		// Picks the last return in list order, not in execution order; a method whose list ends in
		// ATHROW gets the label before an earlier return.
		if(this == InstructionType.JUST_BEFORE_LAST_RETURN){

			AbstractInsnNode lastValid = null;

			for(AbstractInsnNode insn:mn.instructions.toArray()){
				boolean valid = getInstructionType(insn).equals(InstructionType.RETURN);

				if(valid){
					lastValid = insn;
				}
			}

			if(lastValid != null){
				LabelNode last = new LabelNode();
				mn.instructions.insertBefore(lastValid, last);
				instructions.add(last);
				return instructions;
			}
			throw new RuntimeException("no valid end instruction found");
		}
		if(this == InstructionType.JUST_AFTER_LAST_RETURN){

			AbstractInsnNode lastValid = null;


			// From the first return onward, every non-frame node, the return included, replaces
			// the candidate, so the result is the last such node in the list; no label is added
			// here.
			boolean foundReturn = false;
			for(AbstractInsnNode insn:mn.instructions.toArray()){
				if(getInstructionType(insn).equals(InstructionType.RETURN)){
					foundReturn = true;
				}
				if(foundReturn){
					boolean valid = isOpcodeAnyOf(
							insn.getType(), 
							AbstractInsnNode.JUMP_INSN,
							AbstractInsnNode.LABEL,
							AbstractInsnNode.FIELD_INSN,
							AbstractInsnNode.METHOD_INSN,
							AbstractInsnNode.INVOKE_DYNAMIC_INSN,
							AbstractInsnNode.IINC_INSN,
							AbstractInsnNode.INT_INSN,
							AbstractInsnNode.VAR_INSN,
							AbstractInsnNode.TYPE_INSN,
							AbstractInsnNode.LDC_INSN,
							AbstractInsnNode.MULTIANEWARRAY_INSN,
							AbstractInsnNode.TABLESWITCH_INSN,
							AbstractInsnNode.LOOKUPSWITCH_INSN,
							AbstractInsnNode.INSN,
							AbstractInsnNode.LINE
							);
					if(valid){
						lastValid = insn;
					}
				}

			}

			if(lastValid != null){
				instructions.add(lastValid);
				return instructions;
			}
			throw new RuntimeException("no valid end instruction found");
		}
		// Opcode-based constants such as RETURN, THROW and JUMP collect all matches in list order;
		// the list may be empty.
		for(AbstractInsnNode insn:mn.instructions.toArray()) {
			if(isOpcodeAnyOf(insn.getOpcode(), opcodes)) {
				instructions.add(insn);
			}
		}
		
		return instructions;
	}
	private static boolean isOpcodeAnyOf(
			int opcode, 
			int ... values
			) {
		for(int value:values) {
			if(opcode==value) {
				return true;
			}
		}
		
		return false;
	}
	
}
