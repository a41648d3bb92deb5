package com.rensanix.rsmt.agent.transformers;

import com.rensanix.rsmt.agent.transformation.RsmtTransformationHelper;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

import rsmt.org.objectweb.asm.ClassReader;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

public class RsmtClassRedefiner {
	
	/**
	 * Set once per JVM through registerInstrumentation; a second registration throws.
	 */
	private static Instrumentation instrumentation = null;
	
	public static void registerInstrumentation(Instrumentation inst) {
		if(instrumentation != null) {
			throw new RuntimeException(
					"cannot register an instrumentation component more than once "
							+ "in the JVM lifecycle"
					);
		}
		instrumentation = inst;
	}
	
	private static Instrumentation getInstrumentation() {
		if(instrumentation == null) {
			throw new RuntimeException(
					"an instrumentation component has not yet been registered"
					);
		}
		
		return instrumentation;
	}
	
	/**
	 * Returns the first method with this exact name and descriptor, or throws if there is none.
	 */
	private static MethodNode findExactMethodMatch(
			ClassNode cn,
			final String methodName,
			final String methodDesc
			) {
	
		for(MethodNode mn:cn.methods) {
		
			boolean nameMatches = methodName.equals(mn.name);
			boolean descMatches = methodDesc.equals(mn.desc);
			
			if(nameMatches && descMatches) {
				return mn;
			}
		}
		
		throw new RuntimeException(
				String.format(
						"no matching method found in %s with name %s and desc %s",
						cn.name,
						methodName,
						methodDesc
						)
				);
	}
	
	/**
	 * Collects all methods matching the specified method name and descriptor. If
	 * either the method name or descriptor are null, these values are ignored.
	 */
	private static List<MethodNode> findMatchingMethods(
			ClassNode cn,
			final String methodName,
			final String methodDesc
			){
		
		List<MethodNode> matches = new ArrayList<MethodNode>();
		
		for(MethodNode mn:cn.methods) {
		
			boolean nameMatches = methodName == null || methodName.equals(mn.name);
			boolean descMatches = methodDesc == null || methodDesc.equals(mn.desc);
			
			if(nameMatches && descMatches) {
				matches.add(mn);
			}
		}
		
		return matches;
	}

	
	/**
	 * A null method name or descriptor acts as a wildcard, so null for both selects every method
	 * in the class.
	 */
	public static void revertChanges(
			String nameOfClassToRedefine,
			String nameOfMethodToRedefine,
			String descriptorOfMethodToRedefine
			) 
					throws ClassNotFoundException, UnmodifiableClassException {
		
		Class<?> classToRedefine = Class.forName(nameOfClassToRedefine);

		byte[] currentClassBytes = new byte[]{};
		
		ClassNode cn = new ClassNode();
		ClassReader cr = new ClassReader(currentClassBytes);
		cr.accept(cn, 0);
		
		ClassNode originalClassNode = new ClassNode();
		
		List<MethodNode> matchingMethods = findMatchingMethods(
				cn,
				nameOfMethodToRedefine,
				descriptorOfMethodToRedefine
				);
		
		// Each selected method has its body cleared and replaced, and the whole class is then
		// redefined through Instrumentation.
		for(MethodNode mn:cn.methods) {
			boolean nameMatches = nameOfMethodToRedefine == null || 
					mn.name.equals(nameOfMethodToRedefine);
			boolean descMatches = descriptorOfMethodToRedefine == null || 
					mn.desc.equals(descriptorOfMethodToRedefine);
			
			MethodNode matchingOriginalMethod = null;

			if(nameMatches && descMatches) {
				mn.instructions.clear();
				mn.instructions.add(matchingOriginalMethod.instructions);
			}
		}

		ClassDefinition classDef = new ClassDefinition(
				classToRedefine, 
				RsmtTransformationHelper.getClassBytes(cn)
				);
		
		getInstrumentation().redefineClasses(classDef);
	}
	
}
