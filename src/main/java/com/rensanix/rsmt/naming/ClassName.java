/*
 * Immutable record that pairs a class's bytecode hash with its internal name and with the loader
 * resource URL it was found at, which may be null. toString prints the hash followed by the other
 * two.
 */
package com.rensanix.rsmt.naming;

public class ClassName {
	
	private final String hash;
	private final String internalClassName;
	private final String resourceUrl;

	public ClassName(String hash,String internalClassName, String resourceUrl) {
		super();
		this.hash = hash;
		this.internalClassName = internalClassName;
		this.resourceUrl = resourceUrl;
	}
	
	@Override
	public String toString(){
		return String.format("%s: %s %s", hash,internalClassName,resourceUrl);
	}

	/**
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * @return the internalClassName
	 */
	public String getInternalClassName() {
		return internalClassName;
	}

	/**
	 * @return the resourceUrl
	 */
	public String getResourceUrl() {
		return resourceUrl;
	}
	
	
}
