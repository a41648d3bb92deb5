package com.rensanix.rsmt.agent.bytecode.analysis;

import com.rensanix.rsmt.agent.transformers.NormalTransformerBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.JumpInsnNode;
import rsmt.org.objectweb.asm.tree.LabelNode;
import rsmt.org.objectweb.asm.tree.LookupSwitchInsnNode;
import rsmt.org.objectweb.asm.tree.MethodInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;
import rsmt.org.objectweb.asm.tree.TableSwitchInsnNode;

/**
 * An instruction of a method with the instructions that control flow can reach from it next.
 */
public class InstructionGraphNode {

	private final AbstractInsnNode instruction;
	private final List<InstructionGraphNode> successors = new ArrayList<>();

	private InstructionGraphNode(AbstractInsnNode instruction) {
		this.instruction = instruction;
	}

	/**
	 * Builds the graph of the method's normal control flow and returns the node of its first
	 * instruction.
	 */
	public static InstructionGraphNode buildInstructionGraph(MethodNode mn) {
		// All nodes are created first so that jumps to later instructions find their targets.
		Map<AbstractInsnNode, InstructionGraphNode> nodes = new HashMap<>();
		for (AbstractInsnNode insn : mn.instructions) {
			nodes.put(insn, new InstructionGraphNode(insn));
		}
		for (AbstractInsnNode insn : mn.instructions) {
			int opcode = insn.getOpcode();
			// GOTO, exits and switches never fall through. Conditional jumps do, and they also get
			// their target edge below.
			boolean fallsThrough = insn.getNext() != null
					&& opcode != Opcodes.GOTO
					&& !NormalTransformerBase.isExitOpcode(opcode)
					&& insn.getType() != AbstractInsnNode.TABLESWITCH_INSN
					&& insn.getType() != AbstractInsnNode.LOOKUPSWITCH_INSN;
			InstructionGraphNode node = nodes.get(insn);
			if (fallsThrough) {
				node.successors.add(nodes.get(insn.getNext()));
			}
			for (LabelNode target : getJumpTargets(insn)) {
				node.successors.add(nodes.get(target));
			}
		}
		// Exception edges are absent, so handlers are unreachable from this node. An empty method
		// gives null.
		return nodes.get(mn.instructions.getFirst());
	}

	/**
	 * The labels that a jump or switch instruction can go to; none for other instructions.
	 */
	static List<LabelNode> getJumpTargets(AbstractInsnNode insn) {
		// Several switch cases may share a label, which gives repeated successors. The visited set
		// skips them.
		List<LabelNode> targets = new ArrayList<>();
		if (insn instanceof JumpInsnNode) {
			targets.add(((JumpInsnNode) insn).label);
		} else if (insn instanceof TableSwitchInsnNode) {
			targets.add(((TableSwitchInsnNode) insn).dflt);
			targets.addAll(((TableSwitchInsnNode) insn).labels);
		} else if (insn instanceof LookupSwitchInsnNode) {
			targets.add(((LookupSwitchInsnNode) insn).dflt);
			targets.addAll(((LookupSwitchInsnNode) insn).labels);
		}
		return targets;
	}

	/**
	 * Following control flow from this node, the first INVOKESPECIAL &lt;init&gt; on className or
	 * superName along each path whose receiver is the constructor's own uninitialized this. Calls
	 * that initialize objects made by NEW, such as arguments in super(new Parent()), are told
	 * apart by counting the NEWs that are not yet initialized.
	 */
	public Set<MethodInsnNode> getFirstConstructorCalls(String className, String superName) {
		// Insertion order records discovery order. Two paths reaching the same call add it once.
		Set<MethodInsnNode> calls = new LinkedHashSet<>();
		// States include the count, so an instruction reached with different counts is explored
		// once for each count.
		Set<PathState> visited = new HashSet<>();
		Deque<PathState> work = new ArrayDeque<>();
		work.push(new PathState(this, 0));
		while (!work.isEmpty()) {
			PathState state = work.pop();
			if (!visited.add(state)) {
				continue;
			}
			AbstractInsnNode insn = state.node.instruction;
			int pendingNews = state.pendingNews;
			// For super(new Parent()): NEW Parent makes the count 1, Parent.<init>()V brings it
			// back to 0, and the following Parent.<init>(Object) is the match.
			if (insn.getOpcode() == Opcodes.NEW) {
				pendingNews++;
			} else if (insn.getOpcode() == Opcodes.INVOKESPECIAL
					&& ((MethodInsnNode) insn).name.equals("<init>")) {
				if (pendingNews > 0) {
					pendingNews--;
				} else {
					String owner = ((MethodInsnNode) insn).owner;
					if (owner.equals(className) || owner.equals(superName)) {
						calls.add((MethodInsnNode) insn);
						// The path stops at its first match; instructions after it are not
						// followed.
						continue;
					}
				}
			}
			// Each successor gets its own copy of the count, so branches are counted
			// independently.
			for (InstructionGraphNode successor : state.node.successors) {
				work.push(new PathState(successor, pendingNews));
			}
		}
		return calls;
	}

	/**
	 * A node reached along a path with this many NEW objects not yet initialized.
	 */
	private record PathState(InstructionGraphNode node, int pendingNews) {
	}
}
