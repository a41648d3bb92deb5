/*
 * Checks BasicBlock.decompose and InstructionGraphNode.getFirstConstructorCalls against the
 * compiled bytecode of small methods in this class, read from their class files. sample has a
 * loop, a branch and a try/catch; Child's constructors cover a super call, a this call and a super
 * call whose argument is made by NEW.
 */
package com.rensanix.rsmt.agent.bytecode.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rensanix.rsmt.event.RsmtUtils;
import com.rensanix.rsmt.persistence.IOHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

class AnalysisTest {

	/**
	 * Compiled, this gives eight blocks: setup, loop test, parity test, add, increment with the
	 * back jump, try body, handler and return.
	 */
	static int sample(int n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			if (i % 2 == 0) {
				sum += i;
			}
		}
		try {
			// For n up to 1, sum is 0 and the division throws: sample(1) returns -1, while
			// sample(4) has sum 2 and returns 50.
			sum = 100 / sum;
		} catch (ArithmeticException e) {
			sum = -1;
		}
		return sum;
	}

	static class Parent {
		Parent() {
		}

		Parent(Object o) {
		}
	}

	static class Child extends Parent {
		Child(Object o) {
			super(o);
		}

		Child() {
			this((Object) null);
		}

		Child(String s) {
			// new Parent() compiles to a NEW and its own Parent <init> call, both before the super
			// call.
			super(new Parent());
		}
	}

	static ClassNode read(Class<?> c) throws Exception {
		// Reads the class file bytes, not the loaded Class.
		return RsmtUtils.read(IOHelper.getClassBytes(c.getName()));
	}

	static MethodNode method(ClassNode cn, String name, String desc) {
		return cn.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(desc)).findFirst().get();
	}

	@Test
	void decomposesBranchLoopAndTryCatchIntoBlocks() throws Exception {
		MethodNode mn = method(read(AnalysisTest.class), "sample", "(I)I");
		// The first block finds the block of any instruction through the map that all blocks of
		// the method share.
		IBasicBlock root = BasicBlock.decompose(mn);

		// Block of each instruction with an opcode, in order, and where each block starts.
		List<String> blocks = new ArrayList<>();
		for (AbstractInsnNode insn : mn.instructions) {
			// Labels, line numbers and frames have opcode -1 and are left out.
			if (insn.getOpcode() >= 0) {
				blocks.add(root.getBlock(insn).getBlockId() + ":" + insn.getOpcode());
			}
		}
		// Block 1 starts at the loop test, the back jump's target; block 3 follows IFNE; block 4
		// starts at IINC, IFNE's target; block 5 follows the GOTO; block 6 is the handler; block 7
		// is the target of the GOTO past the handler.
		assertEquals(List.of(
				"0:" + Opcodes.ICONST_0, "0:" + Opcodes.ISTORE, "0:" + Opcodes.ICONST_0, "0:" + Opcodes.ISTORE,
				"1:" + Opcodes.ILOAD, "1:" + Opcodes.ILOAD, "1:" + Opcodes.IF_ICMPGE,
				"2:" + Opcodes.ILOAD, "2:" + Opcodes.ICONST_2, "2:" + Opcodes.IREM, "2:" + Opcodes.IFNE,
				"3:" + Opcodes.ILOAD, "3:" + Opcodes.ILOAD, "3:" + Opcodes.IADD, "3:" + Opcodes.ISTORE,
				"4:" + Opcodes.IINC, "4:" + Opcodes.GOTO,
				"5:" + Opcodes.BIPUSH, "5:" + Opcodes.ILOAD, "5:" + Opcodes.IDIV, "5:" + Opcodes.ISTORE,
				"5:" + Opcodes.GOTO,
				"6:" + Opcodes.ASTORE, "6:" + Opcodes.ICONST_M1, "6:" + Opcodes.ISTORE,
				"7:" + Opcodes.ILOAD, "7:" + Opcodes.IRETURN), blocks);

		BasicBlock handler = (BasicBlock) root.getBlock(mn.tryCatchBlocks.get(0).handler);
		assertEquals(6, handler.getBlockId());
		// Line numbers are dropped; the label L9 is numbered across the whole method, not within
		// the block.
		assertEquals("[L9, FRAME SAME1 java/lang/ArithmeticException, ASTORE 2, L10, ICONST_M1, ISTORE 1]",
				handler.printBlock(mn).lines().map(String::trim).filter(l -> !l.startsWith("LINENUMBER")).toList()
						.toString());
	}

	@Test
	void findsTheFirstThisOrSuperConstructorCall() throws Exception {
		ClassNode cn = read(Child.class);
		String parent = cn.superName;
		// Child(Object) calls the parent's constructor directly.
		assertCall(cn, "(Ljava/lang/Object;)V", parent, "(Ljava/lang/Object;)V");
		// Child() calls this(Object), whose owner is the class itself.
		assertCall(cn, "()V", cn.name, "(Ljava/lang/Object;)V");
		// The Parent made by NEW for the argument is not the call that initializes this.
		assertCall(cn, "(Ljava/lang/String;)V", parent, "(Ljava/lang/Object;)V");
	}

	private static void assertCall(ClassNode cn, String constructorDesc, String owner, String desc) {
		// Exactly one call is expected over all paths from the constructor's first instruction.
		Set<MethodInsnNode> calls = InstructionGraphNode.buildInstructionGraph(method(cn, "<init>", constructorDesc))
				.getFirstConstructorCalls(cn.name, cn.superName);
		assertEquals(1, calls.size());
		MethodInsnNode call = calls.iterator().next();
		assertEquals(owner + " " + desc, call.owner + " " + call.desc);
	}
}
