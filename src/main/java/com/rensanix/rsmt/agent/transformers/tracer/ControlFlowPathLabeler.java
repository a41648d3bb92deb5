/*
 * Calls BasicBlock.decompose on the method passed to transformMethod and ignores its result. Both
 * hooks return false, so neither the method nor the class is reported as changed.
 */
package com.rensanix.rsmt.agent.transformers.tracer;

import com.rensanix.rsmt.agent.bytecode.analysis.BasicBlock;
import com.rensanix.rsmt.agent.transformers.EnterExitTransformer;

import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

public class ControlFlowPathLabeler extends EnterExitTransformer {

	@Override
	public boolean transformMethod(String resourceUrl, ClassNode cn,
			MethodNode mn) {
		
		BasicBlock.decompose(mn);
		
		return false;
	}

	@Override
	public boolean transformClass(String resourceUrl, ClassNode cn) {
		return false;
	}

}
