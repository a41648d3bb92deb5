package com.rensanix.rsmt.agent;

import rsmt.org.objectweb.asm.tree.ClassNode;

/**
 * A transformer under a display name, as the factories hand it to the pipeline.
 */
public class RsmtTransformer implements ITransformer {

	/**
	 * The name has no effect on transform, which only delegates.
	 */
	private final String name;
	private final ITransformer transformer;

	public RsmtTransformer(String name, ITransformer transformer) {
		this.name = name;
		this.transformer = transformer;
	}

	@Override
	public boolean transform(String classId, ClassNode cn) {
		return transformer.transform(classId, cn);
	}
}
