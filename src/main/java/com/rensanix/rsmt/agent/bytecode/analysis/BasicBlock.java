package com.rensanix.rsmt.agent.bytecode.analysis;

import com.rensanix.rsmt.agent.transformers.NormalTransformerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;
import rsmt.org.objectweb.asm.tree.TryCatchBlockNode;
import rsmt.org.objectweb.asm.util.Textifier;
import rsmt.org.objectweb.asm.util.TraceMethodVisitor;

/**
 * A run of instructions that is entered only at its first and left only after its last.
 */
public class BasicBlock implements IBasicBlock {

	/**
	 * Ids are consecutive from 0 in instruction order.
	 */
	private final int blockId;
	private final List<AbstractInsnNode> instructions = new ArrayList<>();
	/**
	 * Shared by all blocks of one method.
	 */
	private final Map<AbstractInsnNode, BasicBlock> blocksByInstruction;

	private BasicBlock(int blockId, Map<AbstractInsnNode, BasicBlock> blocksByInstruction) {
		this.blockId = blockId;
		this.blocksByInstruction = blocksByInstruction;
	}

	/**
	 * Splits the method into blocks and returns the first. A block starts at the first
	 * instruction, at each jump, switch and handler target, and after each jump, switch, return
	 * and throw; labels, line numbers and frames stay with the instruction that follows them.
	 */
	public static IBasicBlock decompose(MethodNode mn) {
		// A handler is a leader because control can enter it from any instruction in its try
		// range.
		Set<AbstractInsnNode> leaders = new HashSet<>();
		for (TryCatchBlockNode tcb : mn.tryCatchBlocks) {
			leaders.add(tcb.handler);
		}
		for (AbstractInsnNode insn : mn.instructions) {
			leaders.addAll(InstructionGraphNode.getJumpTargets(insn));
			if (endsBlock(insn)) {
				// getNext() is null after the last instruction. That null leader matches nothing.
				leaders.add(insn.getNext());
			}
		}

		Map<AbstractInsnNode, BasicBlock> blocksByInstruction = new HashMap<>();
		BasicBlock first = new BasicBlock(0, blocksByInstruction);
		BasicBlock current = first;
		// A new block starts only once the current one holds a real opcode. Consecutive leaders,
		// such as a label after GOTO that is also a jump target, therefore give no empty block,
		// and block 0 is never split at its first instruction.
		boolean hasOpcode = false;
		for (AbstractInsnNode insn : mn.instructions) {
			if (leaders.contains(insn) && hasOpcode) {
				current = new BasicBlock(current.blockId + 1, blocksByInstruction);
				hasOpcode = false;
			}
			current.instructions.add(insn);
			// Pseudo-instructions are mapped too, so getBlock works for a handler's label.
			blocksByInstruction.put(insn, current);
			// Labels, line numbers and frames have opcode -1.
			hasOpcode |= insn.getOpcode() >= 0;
		}
		return first;
	}

	private static boolean endsBlock(AbstractInsnNode insn) {
		int type = insn.getType();
		// Method calls do not end a block, even though they can throw.
		return type == AbstractInsnNode.JUMP_INSN
				|| type == AbstractInsnNode.TABLESWITCH_INSN
				|| type == AbstractInsnNode.LOOKUPSWITCH_INSN
				|| NormalTransformerBase.isExitOpcode(insn.getOpcode());
	}

	@Override
	public IBasicBlock getBlock(AbstractInsnNode instruction) {
		return blocksByInstruction.get(instruction);
	}

	@Override
	public int getBlockId() {
		return blockId;
	}

	/**
	 * The block's instructions, one a line; labels are numbered alike in all blocks of the method.
	 */
	public String printBlock(MethodNode mn) {
		// The whole method is textified so that label names match a full-method listing. Only this
		// block's lines are kept.
		Textifier textifier = new Textifier();
		TraceMethodVisitor visitor = new TraceMethodVisitor(textifier);
		StringBuilder sb = new StringBuilder();
		for (AbstractInsnNode insn : mn.instructions) {
			// Remembering the size lets only the lines this instruction adds be sliced out.
			int before = textifier.getText().size();
			insn.accept(visitor);
			if (blocksByInstruction.get(insn) == this) {
				for (Object text : textifier.getText().subList(before, textifier.getText().size())) {
					sb.append(text);
				}
			}
		}
		return sb.toString();
	}
}
