/*
 * Renders ASM tree nodes as the Textifier's readable text, one class or one method at a time.
 */
package com.rensanix.rsmt.agent.bytecode.printer;

import java.io.PrintWriter;
import java.io.StringWriter;

import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodNode;
import rsmt.org.objectweb.asm.util.Textifier;
import rsmt.org.objectweb.asm.util.TraceClassVisitor;
import rsmt.org.objectweb.asm.util.TraceMethodVisitor;

/**
 * Readable bytecode listings of classes and methods.
 */
public class MethodPrinter {

	public static String printClass(ClassNode cn) {
		StringWriter out = new StringWriter();
		// No next visitor is given, so the class is only printed; the text reaches the writer when
		// the visit ends.
		cn.accept(new TraceClassVisitor(null, new Textifier(), new PrintWriter(out)));
		return out.toString();
	}

	public static String print(MethodNode mn) {
		Textifier textifier = new Textifier();
		mn.accept(new TraceMethodVisitor(textifier));
		StringWriter out = new StringWriter();
		// Closing the writer flushes everything into the StringWriter before it is read.
		try (PrintWriter writer = new PrintWriter(out)) {
			textifier.print(writer);
		}
		return out.toString();
	}
}
