/*
 * An immutable record of a method's hash, its class, its name and its descriptor; toString gives a
 * form such as "hash: demo/App add (I)V".
 */
package com.rensanix.rsmt.naming;

/**
 * Immutable method identity.
 */
public class MethodName {

	private final String hash;
	private final ClassName className;
	private final String methodName;
	private final String methodDesc;

	public MethodName(String hash, ClassName className, String methodName, String methodDesc) {
		this.hash = hash;
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
	}

	@Override
	public String toString() {
		return String.format("%s: %s %s %s", hash, className.getInternalClassName(), methodName, methodDesc);
	}

	public String getHash() {
		return hash;
	}

	public ClassName getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getMethodDesc() {
		return methodDesc;
	}
}
