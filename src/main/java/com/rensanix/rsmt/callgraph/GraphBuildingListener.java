/*
 * Keeps a stack of method hashes for each thread: an entry pushes, a normal return or an uncaught
 * exception pops, and a catch or control-flow event leaves the stack as it is. After each event
 * the visitor sees that thread's stack. Every handler returns true, so the broadcaster goes on to
 * the next listener.
 */
package com.rensanix.rsmt.callgraph;

import com.rensanix.rsmt.event.IEventListener;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each thread's stack of method hashes and shows it to a visitor after every change.
 */
public class GraphBuildingListener implements IEventListener {

	/**
	 * Sees a thread's call stack after each event.
	 */
	public interface StackStateVisitor {

		void postEntry(Stack<String> currentCallStack);

		void postReturn(Stack<String> currentCallStack);

		void postCatch(Stack<String> currentCallStack, Throwable t);

		void postUncaught(Stack<String> currentCallStack, Throwable t);

		void postControlFlow(Stack<String> currentCallStack);
	}

	/**
	 * Keyed by thread, because events arrive from many threads; a thread's stack stays here until
	 * reset() clears them all.
	 */
	private final Map<Thread, Stack<String>> stacks = new ConcurrentHashMap<>();
	private final StackStateVisitor visitor;

	public GraphBuildingListener(StackStateVisitor visitor) {
		this.visitor = visitor;
	}

	private Stack<String> getStack() {
		return stacks.computeIfAbsent(Thread.currentThread(), t -> new Stack<>());
	}

	@Override
	public void reset() {
		stacks.clear();
	}

	@Override
	public boolean postEntry(String methodHash) {
		Stack<String> stack = getStack();
		stack.push(methodHash);
		visitor.postEntry(stack);
		return true;
	}

	@Override
	public boolean preReturn(String methodHash) {
		Stack<String> stack = getStack();
		// Assumes a matching entry; a return with no entry before it would throw
		// EmptyStackException.
		stack.pop();
		visitor.postReturn(stack);
		return true;
	}

	@Override
	public boolean postCatch(String methodHash, Throwable t) {
		visitor.postCatch(getStack(), t);
		return true;
	}

	@Override
	public boolean uncaught(String methodHash, Throwable t) {
		Stack<String> stack = getStack();
		// A method left by an exception leaves the stack just as a normal return does.
		stack.pop();
		visitor.postUncaught(stack, t);
		return true;
	}

	@Override
	public boolean postControlFlowPathTaken(String basicBlockHash) {
		visitor.postControlFlow(getStack());
		return true;
	}
}
