package com.rensanix.rsmt.agent;

import rsmt.org.objectweb.asm.tree.ClassNode;

/**
 * One stage of the transformation pipeline: changes cn in place and reports whether it did.
 */
public interface ITransformer {

	/**
	 * Returning false makes the agent keep the class's loaded bytes.
	 */
	boolean transform(String classId, ClassNode cn);
}
