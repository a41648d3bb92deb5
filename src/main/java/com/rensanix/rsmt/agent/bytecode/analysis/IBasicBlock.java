package com.rensanix.rsmt.agent.bytecode.analysis;

import rsmt.org.objectweb.asm.tree.AbstractInsnNode;

/**
 * A basic block of a method, from which the blocks of all its instructions can be found.
 */
public interface IBasicBlock {

	/**
	 * The block of the same method that holds the instruction, or null if none does.
	 */
	IBasicBlock getBlock(AbstractInsnNode instruction);

	/**
	 * The block's number: 0, 1, 2... in instruction order.
	 */
	int getBlockId();
}
