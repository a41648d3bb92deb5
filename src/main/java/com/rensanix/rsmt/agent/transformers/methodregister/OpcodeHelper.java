/*
 * True when the opcode equals one of the values; with no values given, false.
 */
package com.rensanix.rsmt.agent.transformers.methodregister;

public class OpcodeHelper {

	public static boolean isOpcodeAnyOf(int opcode, int... values) {
		for (int value : values) {
			if (opcode == value) {
				return true;
			}
		}
		return false;
	}
}
