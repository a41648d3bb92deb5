package com.rensanix.rsmt.agent.transformation;

/**
 * Converts class names between the internal form (a/b/C) and the package form (a.b.C).
 */
public class ClassName {

	/**
	 * Only separators change, and "$" is kept: demo/App$Circle becomes demo.App$Circle.
	 */
	public static String toPackageName(String className) {
		return className.replace('/', '.');
	}

	public static String toInternalName(String className) {
		return className.replace('.', '/');
	}
}
