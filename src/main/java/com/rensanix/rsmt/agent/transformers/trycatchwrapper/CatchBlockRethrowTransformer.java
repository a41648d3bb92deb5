/*
 * Changes each typed catch handler of a method so that, on entry, it prints the class and method
 * name and the exception's stack trace. It then rethrows the exception if it is a
 * PolicyViolationException; otherwise control falls into the handler's original code. Handlers
 * whose range starts at the handler itself are skipped, and each handler label is patched once.
 */
package com.rensanix.rsmt.agent.transformers.trycatchwrapper;

import com.rensanix.rsmt.agent.transformers.EnterExitTransformer;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.Type;
import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.FieldInsnNode;
import rsmt.org.objectweb.asm.tree.InsnNode;
import rsmt.org.objectweb.asm.tree.JumpInsnNode;
import rsmt.org.objectweb.asm.tree.LabelNode;
import rsmt.org.objectweb.asm.tree.LdcInsnNode;
import rsmt.org.objectweb.asm.tree.MethodInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;
import rsmt.org.objectweb.asm.tree.TryCatchBlockNode;
import rsmt.org.objectweb.asm.tree.TypeInsnNode;

public class CatchBlockRethrowTransformer extends EnterExitTransformer {

	@Override
	public boolean transformClass(String resourceUrl, ClassNode cn) {
		return false;
	}
	
	/**
	 * On entry the caught exception is the only value on the stack, and every path out of the new
	 * code leaves that same reference there, so the original handler runs as before.
	 */
	private void transformCatchBlock(
			ClassNode cn, 
			MethodNode mn, 
			LabelNode catchBlockBegin){
		
		LabelNode insertionPoint = new LabelNode();
		// This new label marks where the original handler code begins. It is also the jump target
		// for exceptions that are not rethrown.
		mn.instructions.insert(catchBlockBegin, insertionPoint);
		
		mn.instructions.insertBefore(
				insertionPoint,
				new FieldInsnNode(
						Opcodes.GETSTATIC, 
						Type.getInternalName(System.class),
						"out", 
						Type.getDescriptor(PrintStream.class)));
		
		mn.instructions.insertBefore(
				insertionPoint,
				new LdcInsnNode(String.format("in %s %s", cn.name,mn.name)));
		
		mn.instructions.insertBefore(
				insertionPoint,
				new MethodInsnNode(
						Opcodes.INVOKEVIRTUAL, 
						Type.getInternalName(PrintStream.class),
						"println", 
						Type.getMethodDescriptor(
								Type.VOID_TYPE,//returns void
								Type.getType(String.class)), //takes a String
						false));
		
		// printStackTrace consumes a reference, so it gets a copy and the exception stays on the
		// stack for the later steps.
		mn.instructions.insertBefore(insertionPoint,new InsnNode(Opcodes.DUP));
		
		mn.instructions.insertBefore(
				insertionPoint,
				new MethodInsnNode(
						Opcodes.INVOKEVIRTUAL, 
						Type.getInternalName(Throwable.class),
						"printStackTrace", 
						Type.getMethodDescriptor(
								Type.VOID_TYPE),
						false));
		
		mn.instructions.insertBefore(insertionPoint,new InsnNode(Opcodes.DUP));
		
		mn.instructions.insertBefore(
				insertionPoint,
				new TypeInsnNode(
						Opcodes.INSTANCEOF, 
						Type.getInternalName(PolicyViolationException.class)));
		
		// INSTANCEOF left [ex, int]. IFEQ pops the int: 0 jumps to the original handler with [ex],
		// and 1 falls through to ATHROW, which rethrows ex.
		mn.instructions.insertBefore(
				insertionPoint,
				new JumpInsnNode(
						Opcodes.IFEQ,
						insertionPoint));
		
		mn.instructions.insertBefore(
				insertionPoint,
				new InsnNode(Opcodes.ATHROW));
	}
	
	/**
	 * Returns true, meaning skip, only when the handler label is also the start of the protected
	 * range, so the handler sits inside its own try block. In that case it scans from start up to,
	 * but not including, end and throws if it finds any ATHROW.
	 */
	private boolean isCyclicTryCatchBlock(
			ClassNode cn, 
			MethodNode mn, 
			TryCatchBlockNode targetTcb){
		
		AbstractInsnNode current = targetTcb.start;
		
		if(targetTcb.handler!=targetTcb.start){
			return false;
		}
		
		boolean foundThrow = false;
		boolean stop = false;
		
		while(!stop){
			
			if(current.getOpcode() == Opcodes.ATHROW){
				foundThrow = true;
			}
			
			current = current.getNext();
			
			if(current==targetTcb.end){
				stop = true;
			}
		}
		
		if(foundThrow){
			throw new RuntimeException(
					"assumption violated: found a throw within a cyclic "+
					"try/catch block (this will result in the potential for "+
					"an infinite loop on an exception throw)");
		}
		
		return true;
	}

	@Override
	public boolean transformMethod(String resourceUrl, ClassNode cn,
			MethodNode mn) {
		
		boolean wasTransformed = false;
		// A multi-catch, or a try range split in two, gives one handler several entries.
		Set<LabelNode> transformedHandlers = new HashSet<LabelNode>();
		
		for(TryCatchBlockNode tcb:mn.tryCatchBlocks){
			
			// The check runs before the type test, so an untyped block that starts at its own
			// handler and contains an ATHROW still throws.
			boolean shouldSkip = isCyclicTryCatchBlock(cn,mn,tcb);
			
			// Catch-all handlers (finally blocks, synchronized exits) rethrow whatever they catch
			// already. The result is true when at least one typed, non-cyclic block is changed.
			if(!shouldSkip && tcb.type != null && transformedHandlers.add(tcb.handler)){
				transformCatchBlock(cn, mn, tcb.handler);
				wasTransformed = true;
			}
			
		}
		
		return wasTransformed;
	}

}
