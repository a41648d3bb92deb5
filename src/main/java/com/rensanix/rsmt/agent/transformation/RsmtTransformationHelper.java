package com.rensanix.rsmt.agent.transformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import rsmt.org.objectweb.asm.ClassReader;
import rsmt.org.objectweb.asm.ClassWriter;
import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

/**
 * Which classes and methods may be transformed, and the bytes of a transformed class.
 */
public class RsmtTransformationHelper {

	/**
	 * This is the fallback whenever the two superclass chains do not meet.
	 */
	private static final String OBJECT = "java/lang/Object";

	/**
	 * The JDK's classes and this agent's own are left alone: instrumenting them would call back
	 * into the agent.
	 */
	private static final String[] UNSAFE_PREFIXES = {
			"java/", "javax/", "jdk/", "sun/", "com/sun/", "com/rensanix/rsmt/", "rsmt/"
	};

	public static boolean isSafeToTransform(ClassNode cn) {
		// "rsmt/" covers the relocated ASM copy the agent itself uses.
		for (String prefix : UNSAFE_PREFIXES) {
			if (cn.name.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Classes and interfaces alike: interface default and static methods have bodies too. Only a
	 * module-info file defines neither.
	 */
	public static boolean isDefinedClass(ClassNode cn) {
		return (cn.access & Opcodes.ACC_MODULE) == 0;
	}

	public static boolean isDefinedMethod(MethodNode mn) {
		// Abstract and native methods have no code to instrument.
		return (mn.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0;
	}

	public static byte[] getClassBytes(ClassNode cn) {
		return getClassBytes(cn, ClassLoader.getSystemClassLoader());
	}

	/**
	 * Writes the class with frames computed anew. Common superclasses are found by reading class
	 * files through the loader rather than by loading classes, which must not happen while a
	 * class is being transformed.
	 */
	public static byte[] getClassBytes(ClassNode cn, final ClassLoader loader) {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			@Override
			protected String getCommonSuperClass(String type1, String type2) {
				Set<String> superclasses1 = new HashSet<>();
				// Example: for App$Circle and App$Shape the set is {Circle, Shape, Object}, so
				// Shape is the answer. An interface or a missing file cuts a chain short and leads
				// to Object.
				for (String type = type1; type != null; type = getSuperName(type, loader)) {
					superclasses1.add(type);
				}
				for (String type = type2; type != null; type = getSuperName(type, loader)) {
					if (superclasses1.contains(type)) {
						return type;
					}
				}
				return OBJECT;
			}
		};
		cn.accept(cw);
		return cw.toByteArray();
	}

	/**
	 * The superclass of a class read from its class file; null past java/lang/Object, for an
	 * interface, or for a class file that cannot be found.
	 */
	private static String getSuperName(String type, ClassLoader loader) {
		// A null loader means the bootstrap loader. The system loader is asked instead, and it
		// finds JDK class files by delegation.
		ClassLoader l = loader == null ? ClassLoader.getSystemClassLoader() : loader;
		try (InputStream in = l.getResourceAsStream(type + ".class")) {
			if (in == null) {
				return null;
			}
			ClassReader cr = new ClassReader(in);
			// Interfaces report no superclass, so a common type involving one ends at Object.
			return (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? null : cr.getSuperName();
		} catch (IOException e) {
			return null;
		}
	}
}
