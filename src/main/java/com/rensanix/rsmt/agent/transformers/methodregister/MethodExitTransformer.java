/*
 * For each method, inserts the method's hash as a string constant and a static call to
 * EventBroadcaster.methodExit(String) before every instruction that InstructionType.RETURN yields.
 * The call takes only that string off the operand stack, so a return value computed beneath it is
 * still there for the return.
 */
package com.rensanix.rsmt.agent.transformers.methodregister;

import com.rensanix.rsmt.agent.RsmtTransformer;
import com.rensanix.rsmt.agent.transformers.EnterExitTransformer;
import com.rensanix.rsmt.agent.transformers.InstructionType;
import com.rensanix.rsmt.event.EventBroadcaster;
import com.rensanix.rsmt.event.RsmtUtils;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.Type;
import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.LdcInsnNode;
import rsmt.org.objectweb.asm.tree.MethodInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

/**
 * Injects a call to {@link EventBroadcaster} before each return that reports the normal exit of
 * the method.
 */
public class MethodExitTransformer extends EnterExitTransformer {

	@Override
	public boolean transformClass(String classId, ClassNode cn) {
		// Nothing is changed at class level.
		return false;
	}

	@Override
	public boolean transformMethod(String classId, ClassNode cn, MethodNode mn) {
		// The hash comes from the class ID, name and descriptor, so each method gets its own ID
		// string.
		String methodId = RsmtUtils.hashMethod(classId, mn.name, mn.desc);

		boolean modified = false;
		for (AbstractInsnNode ret : InstructionType.RETURN.getInstructionsOfType(mn)) {
			// Inserted in front of the return, so the exit is reported after the return value is
			// computed and before the method is left.
			mn.instructions.insertBefore(ret, new LdcInsnNode(methodId));
			mn.instructions.insertBefore(ret, new MethodInsnNode(
					Opcodes.INVOKESTATIC,
					Type.getInternalName(EventBroadcaster.class),
					"methodExit",
					Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class)),
					false));
			modified = true;
		}
		// False when the method has no return instruction, as when every path ends in a throw.
		return modified;
	}

	public static RsmtTransformer $() {
		return new RsmtTransformer(
				"method exit transformer",
				new MethodExitTransformer());
	}
}
