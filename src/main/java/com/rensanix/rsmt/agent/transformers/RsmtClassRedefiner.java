/*
 * Holds the JVM Instrumentation handle and the bytes last given for each class, and uses them to
 * restore chosen methods to their unmodified bytecode. registerInstrumentation must run once
 * before any revert, and a second call throws. revertChanges parses the class's registered bytes
 * and copies instructions, handlers and local variable tables from the unmodified class into each
 * matching method. It then redefines the class and records the new bytes, so a later revert starts
 * from them. A class's bytes must be registered through registerClassBytes before it can be
 * reverted.
 */
package com.rensanix.rsmt.agent.transformers;

import com.rensanix.rsmt.agent.transformation.ClassName;
import com.rensanix.rsmt.agent.transformation.RsmtTransformationHelper;
import com.rensanix.rsmt.event.RsmtUtils;
import com.rensanix.rsmt.persistence.IOHelper;

import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rsmt.org.objectweb.asm.ClassReader;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

public class RsmtClassRedefiner {
	
	/**
	 * Static, so one handle serves the whole JVM; getInstrumentation throws while it is still
	 * null.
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
	
	/**
	 * The bytes that the JVM was last given for each class, by internal name.
	 */
	private static final Map<String,byte[]> currentClassBytes = new ConcurrentHashMap<>();
	
	public static void registerClassBytes(String internalClassName, byte[] classBytes) {
		currentClassBytes.put(internalClassName, classBytes);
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
	 * Returns the first method with the same name and descriptor, and throws when the unmodified
	 * class has no such method.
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
		
			// A null name or descriptor matches everything, so passing both as null reverts every
			// method, constructors included.
			boolean nameMatches = methodName == null || methodName.equals(mn.name);
			boolean descMatches = methodDesc == null || methodDesc.equals(mn.desc);
			
			if(nameMatches && descMatches) {
				matches.add(mn);
			}
		}
		
		return matches;
	}

	
	public static void revertChanges(
			String nameOfClassToRedefine,
			String nameOfMethodToRedefine,
			String descriptorOfMethodToRedefine
			) 
					throws ClassNotFoundException, UnmodifiableClassException, IOException {
		
		// Uses the dotted binary name and initializes the class if it is not yet initialized.
		Class<?> classToRedefine = Class.forName(nameOfClassToRedefine);

		// The byte map is keyed by internal name, for example a/b/C for a.b.C.
		String internalName = ClassName.toInternalName(nameOfClassToRedefine);
		
		ClassNode cn = new ClassNode();
		ClassReader cr = new ClassReader(currentClassBytes.get(internalName));
		cr.accept(cn, 0);
		
		ClassNode originalClassNode = RsmtUtils.read(IOHelper.getClassBytes(nameOfClassToRedefine));
		
		List<MethodNode> matchingMethods = findMatchingMethods(
				cn,
				nameOfMethodToRedefine,
				descriptorOfMethodToRedefine
				);
		
		for(MethodNode mn:matchingMethods) {
			MethodNode matchingOriginalMethod = findExactMethodMatch(originalClassNode, mn.name, mn.desc);
			mn.instructions.clear();
			// InsnList.add(InsnList) moves the nodes out of the original method, so those labels
			// now belong to mn, which the handler and variable tables below rely on.
			mn.instructions.add(matchingOriginalMethod.instructions);
			// The handlers and local variables point at the original's labels.
			mn.tryCatchBlocks = matchingOriginalMethod.tryCatchBlocks;
			mn.localVariables = matchingOriginalMethod.localVariables;
		}

		// The edited node is serialized again, so any method not matched keeps its current
		// instrumented form.
		byte[] redefinedClassBytes = RsmtTransformationHelper.getClassBytes(cn);
		ClassDefinition classDef = new ClassDefinition(
				classToRedefine, 
				redefinedClassBytes
				);
		
		getInstrumentation().redefineClasses(classDef);
		// Recorded only after redefineClasses returns; if it throws, the map keeps the previous
		// bytes.
		registerClassBytes(internalName, redefinedClassBytes);
	}
	
}
