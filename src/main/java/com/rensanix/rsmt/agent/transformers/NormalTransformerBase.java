/*
 * Shared opcode tables and insertion helpers for transformers that run through the superclass's
 * per-class then per-method sequence. The tables group opcodes by kind. METHOD_EXIT_OPCODES is the
 * sorted union of the return and throw tables, built once during static initialization.
 * addLineNumber and addSystemOutPrintln both insert before a given instruction and leave the
 * operand stack as they found it.
 */
package com.rensanix.rsmt.agent.transformers;

import java.io.PrintStream;
import java.util.Set;
import java.util.TreeSet;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.Type;
import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.FieldInsnNode;
import rsmt.org.objectweb.asm.tree.LabelNode;
import rsmt.org.objectweb.asm.tree.LdcInsnNode;
import rsmt.org.objectweb.asm.tree.LineNumberNode;
import rsmt.org.objectweb.asm.tree.MethodInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

public abstract class NormalTransformerBase extends NormalMethodTransformer {
	
	/**
	 * Set through setInputClassBytes and open to subclasses; nothing in this class reads it.
	 */
	protected byte[] inputClassBytes;
	
	protected static final int[] NEW_OPCODES = 
		{
		Opcodes.ANEWARRAY,
		Opcodes.NEWARRAY,
		Opcodes.MULTIANEWARRAY,
		Opcodes.NEW,
		};
		
	protected static final int[] INVOKE_OPCODES = 
		{
		Opcodes.INVOKEDYNAMIC,
		Opcodes.INVOKEINTERFACE,
		Opcodes.INVOKESPECIAL,
		Opcodes.INVOKESTATIC,
		Opcodes.INVOKEVIRTUAL
		};

	protected static final int[] RETURN_OPCODES = 
		{
		Opcodes.RETURN,
		Opcodes.ARETURN,
		Opcodes.IRETURN,
		Opcodes.DRETURN,
		Opcodes.FRETURN,
		Opcodes.LRETURN
		};

	protected static final int[] THROW_OPCODES = 
		{
		Opcodes.ATHROW
		};
	/**
	 * Static fields initialize top to bottom, so RETURN_OPCODES and THROW_OPCODES must stay
	 * declared above this field or combineArrays would receive null.
	 */
	protected static final int[] METHOD_EXIT_OPCODES = combineArrays(
			RETURN_OPCODES,
			THROW_OPCODES
			);

	private static int[] combineArrays(
			int[] ... arrays
			) {
		// TreeSet drops duplicates and sorts ascending; the returns (172 to 177) plus ATHROW (191)
		// give a seven-element array.
		Set<Integer> union = new TreeSet<Integer>();
		
		for(int[] array:arrays) {
			for(int value:array) {
				union.add(value);
			}
		}
		
		int[] newArray = new int[union.size()];
		
		int i=0;
		for(Integer value:union) {
			newArray[i] = value;
			i++;
		}
		
		return newArray;
	}
	
	protected static boolean isOpcodeAnyOf(int opcode, int ... values) {
		for(int value:values) {
			if(opcode==value) {
				return true;
			}
		}
		return false;
	}
	
	protected void addLineNumber(
			MethodNode mn, 
			AbstractInsnNode start,
			int lineNumber
			) {
		// A LineNumberNode needs a label in the list; placing it directly before start makes the
		// line number cover start onward.
		LabelNode lineLabel = new LabelNode();
		mn.instructions.insertBefore(start,lineLabel);

		mn.instructions.insertBefore(start,
			new LineNumberNode(lineNumber,lineLabel)
			);
	}
	
	protected void addSystemOutPrintln(
			ClassNode cn, 
			MethodNode mn,
			AbstractInsnNode start, 
			String msg
			){
		
		// Pushes System.out and then msg; println consumes both, so the net stack effect is zero.
		mn.instructions.insertBefore(start,
				new FieldInsnNode(
						Opcodes.GETSTATIC,
						Type.getInternalName(System.class),
						"out",
						Type.getDescriptor(PrintStream.class)
						)
				);

		mn.instructions.insertBefore(start, 
				new LdcInsnNode(msg)
				);

		mn.instructions.insertBefore(start,
				new MethodInsnNode(
						Opcodes.INVOKEVIRTUAL,
						Type.getInternalName(PrintStream.class),
						"println",
						Type.getMethodDescriptor(
								Type.VOID_TYPE,
								Type.getType(String.class)
								),
						false
						)
				);
	}
	
	public void setInputClassBytes(byte[] inputClassBytes){
		this.inputClassBytes = inputClassBytes;
	}
	
	/**
	 * True for the six return opcodes and ATHROW.
	 */
	public static boolean isExitOpcode(int opcode) {
		return isOpcodeAnyOf(opcode,METHOD_EXIT_OPCODES);
	}
}
