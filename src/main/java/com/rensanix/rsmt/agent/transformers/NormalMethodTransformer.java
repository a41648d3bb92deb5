package com.rensanix.rsmt.agent.transformers;

import com.rensanix.rsmt.agent.transformation.RsmtTransformationHelper;

import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

/**
 * Runs transformClass once, then transformMethod on each method that passes the checks, and
 * reports whether any method call returned true.
 */
public abstract class NormalMethodTransformer extends TransformerBase {

	@Override
	public boolean transform(
			String resourceUrl, 
			ClassNode cn
			){

		boolean wasTransformed = false;

		// Classes that fail the helper check are left untouched and transformClass is not called.
		if(!isSafeToTransform(cn)) {
			return false;
		}

		//pre-transform (per-class transformations)
		transformClass(resourceUrl,cn);

		for(MethodNode mn:cn.methods){
			if(isSafeToTransform(cn,mn)){
				// |= rather than || so that every remaining method is still transformed after one
				// returns true.
				wasTransformed|=transformMethod(resourceUrl,cn,mn);
			}
		}

		return wasTransformed;
	}

	/**
	 * Checks whether it is safe to transform a given class. Key considerations
	 * are whether ASM can handle the class, and whether we want to make changes.
	 * This method enables conditional transformations to bytecode even if
	 * the developer forgets this basic check in the implementation. 
	 */
	private boolean isSafeToTransform(ClassNode cn){
		return RsmtTransformationHelper.isSafeToTransform(cn);
	}

	/**
	 * Checks whether it is safe to transform a given method. Key considerations
	 * are whether ASM can handle the method, and whether we want to make changes.
	 * This method enables conditional transformations to bytecode even if
	 * the developer forgets this basic check in the implementation. 
	 */
	private boolean isSafeToTransform(ClassNode cn, MethodNode mn){
		return	RsmtTransformationHelper.isDefinedClass(cn) &&
				RsmtTransformationHelper.isDefinedMethod(mn)
				;
	}

	public abstract boolean transformClass(String resourceUrl, ClassNode cn);
	public abstract boolean transformMethod(String resourceUrl, ClassNode cn, MethodNode mn);

}
