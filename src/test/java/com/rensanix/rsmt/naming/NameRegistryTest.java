/*
 * Checks that NameRegistry.registerClass records a class, its methods and their basic blocks under
 * hashes. Each hash resolves back to names and instruction text, and lookups with an unknown hash
 * or a hash of the wrong kind fail.
 */
package com.rensanix.rsmt.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rensanix.rsmt.agent.bytecode.analysis.BasicBlock;
import com.rensanix.rsmt.event.RsmtUtils;
import com.rensanix.rsmt.persistence.IOHelper;

import org.junit.jupiter.api.Test;

import rsmt.org.objectweb.asm.tree.ClassNode;

class NameRegistryTest {

	/**
	 * Kept small so that its single block has a short, fixed instruction listing.
	 */
	static int twice(int x) {
		return 2 * x;
	}

	@Test
	void registersClassMethodsAndBlocksFromClassBytes() throws Exception {
		byte[] bytes = IOHelper.getClassBytes(NameRegistryTest.class.getName());
		ClassNode cn = RsmtUtils.read(bytes);
		String internalName = "com/rensanix/rsmt/naming/NameRegistryTest";

		String classHash = NameRegistry.registerClass(bytes, getClass().getClassLoader(), internalName, cn);

		ClassName c = NameRegistry.getClassName(classHash);
		assertEquals(internalName, c.getInternalClassName());
		// The stored resource URL is the location the class loader reports for this class file.
		assertEquals(getClass().getResource("NameRegistryTest.class").toString(), c.getResourceUrl());
		String methodHash = RsmtUtils.hashMethod(classHash, "twice", "(I)I");
		// The readable form is the hash, a colon, then the internal class name, method name and
		// descriptor.
		assertEquals(methodHash + ": " + internalName + " twice (I)I", NameRegistry.getHumanReadable(methodHash));
		BlockName block = NameRegistry.getBlockName(RsmtUtils.hashBlock(classHash, methodHash, 0));
		assertEquals("twice", block.getMethodName().getMethodName());
		// Label and line-number lines are stripped, leaving four instructions. ILOAD 0 reads x
		// from slot 0 because twice is static and has no this.
		assertEquals(">\tICONST_2\n>\tILOAD 0\n>\tIMUL\n>\tIRETURN\n",
				block.getInstructions().replaceAll(">\t(L0|LINENUMBER .*)\n", ""));

		// The lookups fail on an unknown string, on a class hash used as a method, and on a method
		// hash used as a class.
		assertThrows(RuntimeException.class, () -> NameRegistry.getMethodName("method-unknown"));
		assertThrows(RuntimeException.class, () -> NameRegistry.getMethodName(classHash));
		assertThrows(RuntimeException.class, () -> NameRegistry.getClassName(methodHash));
	}
}
