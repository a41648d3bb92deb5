/*
 * Checks that CatchBlockRethrowTransformer rewrites the fixture class Guarded so that only a
 * PolicyViolationException escapes its catch blocks. The class bytes are read into an ASM tree,
 * transformed in place, serialised again, and then defined in a fresh class loader. The static run
 * method is called reflectively with no exception, an ordinary one and a policy violation.
 */
package com.rensanix.rsmt.agent.transformers.trycatchwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensanix.rsmt.agent.transformation.RsmtTransformationHelper;
import com.rensanix.rsmt.event.RsmtUtils;
import com.rensanix.rsmt.persistence.IOHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import fixture.Guarded;

import org.junit.jupiter.api.Test;

import rsmt.org.objectweb.asm.tree.ClassNode;

class CatchBlockRethrowTransformerTest {

	@Test
	void transformsASynchronizedClassSoThatOnlyPolicyViolationsEscapeCatchBlocks() throws Exception {
		ClassNode cn = RsmtUtils.read(IOHelper.getClassBytes(Guarded.class.getName()));
		assertTrue(new CatchBlockRethrowTransformer().transform("class-id", cn));
		byte[] bytes = RsmtTransformationHelper.getClassBytes(cn);

		// The test's own loader already holds Guarded, so the transformed bytes need a separate
		// child loader; the anonymous subclass exposes the protected defineClass.
		Class<?> transformed = new ClassLoader(getClass().getClassLoader()) {
			Class<?> define() {
				return defineClass(Guarded.class.getName(), bytes, 0, bytes.length);
			}
		}.define();
		Method run = transformed.getMethod("run", RuntimeException.class);

		// The cast makes null a single argument rather than a null varargs array; with no
		// exception, run returns 11.
		assertEquals(11, run.invoke(null, (Object) null));
		assertEquals(-1, run.invoke(null, new IllegalStateException()));
		// Reflection wraps whatever run throws, so the violation is checked through getCause.
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> run.invoke(null, new PolicyViolationException()));
		assertTrue(e.getCause() instanceof PolicyViolationException);
	}
}
