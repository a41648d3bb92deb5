package com.rensanix.rsmt.agent.runtime;

import com.rensanix.rsmt.agent.transformation.ClassName;

/**
 * Called by injected code to get the Class of a value.
 */
public class ClassTypeGetter {

	/**
	 * The value's runtime class, or, for null, the class that internalName names.
	 */
	public static Class<?> getClassType(Object value, String internalName) {
		if (value != null) {
			return value.getClass();
		}
		try {
			// With false, the static initializer of the looked-up class is not run. The lookup
			// goes through the context loader, which can differ from the loader of the calling
			// class.
			return Class.forName(ClassName.toPackageName(internalName), false,
					Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			// Wrapping the exception as unchecked means injected call sites need no handler.
			throw new RuntimeException(e);
		}
	}
}
