/*
 * Checks that GraphBuildingListener keeps one call stack across entry, return, catch and uncaught
 * events and hands it to a StackStateVisitor after each change.
 */
package com.rensanix.rsmt.callgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.jupiter.api.Test;

class GraphBuildingListenerTest {

	@Test
	void keepsTheCallStackOverEnterReturnAndUncaught() {
		List<String> seen = new ArrayList<>();
		// Each callback records the stack as text at the moment of the call, so later changes to
		// the stack don't alter earlier entries.
		GraphBuildingListener listener = new GraphBuildingListener(new GraphBuildingListener.StackStateVisitor() {
			public void postEntry(Stack<String> s) { seen.add("entry " + s); }
			public void postReturn(Stack<String> s) { seen.add("return " + s); }
			public void postCatch(Stack<String> s, Throwable t) { seen.add("catch " + s); }
			public void postUncaught(Stack<String> s, Throwable t) { seen.add("uncaught " + s); }
			public void postControlFlow(Stack<String> s) { seen.add("flow " + s); }
		});
		Throwable t = new RuntimeException();

		// Trace: a and b push to [a, b], returning from b pops to [a], c pushes to [a, c], and a
		// catch leaves the stack unchanged. Each uncaught call pops one frame, giving [a] and then
		// [].
		listener.postEntry("a");
		listener.postEntry("b");
		listener.preReturn("b");
		listener.postEntry("c");
		listener.postCatch("c", t);
		listener.uncaught("c", t);
		listener.uncaught("a", t);

		assertEquals(List.of("entry [a]", "entry [a, b]", "return [a]", "entry [a, c]", "catch [a, c]",
				"uncaught [a]", "uncaught []"), seen);
	}
}
