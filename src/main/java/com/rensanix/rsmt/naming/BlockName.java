/*
 * Immutable description of one basic block that links its hash to its owning class and method
 * names and to a cleaned listing of its instructions, all printed by toString.
 */
package com.rensanix.rsmt.naming;

public class BlockName {

	private final String hash;
	private final ClassName className;
	private final MethodName methodName;
	private final String blockId;
	
	private final String instructions;

	public BlockName(String hash,ClassName className, MethodName methodName, String blockId, String instructions) {
		super();
		this.hash = hash;
		this.className = className;
		this.methodName = methodName;
		this.blockId = blockId;
		
		this.instructions = process(instructions);
	}

	/**
	 * Drops blank lines and prefixes each trimmed line with '>' and a tab, so "  ALOAD 0\n\n
	 * RETURN" becomes ">\tALOAD 0\n>\tRETURN\n". A null argument throws NullPointerException.
	 */
	private static String process(String blockInfo){
		StringBuilder sb = new StringBuilder();

		for(String part:blockInfo.split("\n")){
			if(!part.trim().isEmpty()){
				sb.append(">");
				sb.append("\t");
				sb.append(part.trim());
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString(){
		// One header line, followed by the processed instruction lines on the lines below it.
		return String.format(
				"%s: %s %s %s %s (belongs to %s in %s)\n%s", 
				hash,
				className.getInternalClassName(), 
				methodName.getMethodName(), 
				methodName.getMethodDesc(), 
				blockId,
				methodName.getHash(),
				className.getHash(),
				instructions);
	}

	/**
	 * @return the className
	 */
	public ClassName getClassName() {
		return className;
	}

	/**
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * @return the methodName
	 */
	public MethodName getMethodName() {
		return methodName;
	}

	/**
	 * @return the blockId
	 */
	public String getBlockId() {
		return blockId;
	}

	/**
	 * @return the instructions
	 */
	public String getInstructions() {
		return instructions;
	}
	
	
}
