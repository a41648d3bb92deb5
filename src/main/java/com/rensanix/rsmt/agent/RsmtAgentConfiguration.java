/*
 * Holds the agent's settings, each read from a system property once, when the single shared
 * instance is created at class initialization; acquire() hands out that instance.
 */
package com.rensanix.rsmt.agent;

/**
 * The agent's settings, read once from system properties.
 */
public class RsmtAgentConfiguration {

	private static final RsmtAgentConfiguration instance = new RsmtAgentConfiguration();

	private final String[] printTransformationPrefixes = getList("rsmt.printTransformationPrefixes");
	private final String[] entryPoints = getList("rsmt.entryPoints");
	/**
	 * Defaults to 3 when the property is unset or is not a valid integer.
	 */
	private final int callTraceDepth = Integer.getInteger("rsmt.callTraceDepth", 3);
	private final long listExcessivelyCalledClassesThreshold =
			Long.getLong("rsmt.listExcessivelyCalledClassesThreshold", 1000);

	private RsmtAgentConfiguration() {
	}

	public static RsmtAgentConfiguration acquire() {
		return instance;
	}

	/**
	 * A comma-separated property as its non-empty entries; unset gives an empty array.
	 */
	private static String[] getList(String property) {
		String value = System.getProperty(property, "").trim();
		// Splitting on commas and the blanks around them turns " a , b " into ["a", "b"].
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}

	public String[] getPrintTransformationPrefixes() {
		return printTransformationPrefixes;
	}

	public String[] getEntryPoints() {
		return entryPoints;
	}

	public int getCallTraceDepth() {
		return callTraceDepth;
	}

	public long getListExcessivelyCalledClassesThreshold() {
		return listExcessivelyCalledClassesThreshold;
	}
}
