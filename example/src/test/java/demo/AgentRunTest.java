/*
 * Runs demo.App once in a child JVM under the built agent jar, before any test, and keeps its
 * console output and the main thread's trace file in the shared static fields that every test
 * reads. The agent writes its per-thread traces under the temporary directory the child runs in.
 * callCounts turns the depth-1 section of that trace into counts keyed by readable method names,
 * looked up through the trace's dictionary section. One test also runs the app without the agent,
 * to show how enforce behaves when the catch block is not rewritten.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensanix.rsmt.agent.transformers.trycatchwrapper.PolicyViolationException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example under the built agent jar in a child JVM.
 */
class AgentRunTest {

	/**
	 * Resolved against the test's working directory, so the agent module's jar must already be
	 * built beside the example.
	 */
	static final Path AGENT = Path.of("../agent/target/rsmt-agent.jar").toAbsolutePath();

	/**
	 * Static, so JUnit gives all tests of the class one directory, the same one the child JVM
	 * writes into.
	 */
	@TempDir
	static Path dir;
	static String output;
	static String trace;

	@BeforeAll
	static void runUnderAgent() throws Exception {
		// The entry point names App's main; the threshold of 1 lets the trace list the demo's few
		// repeated calls, which the check on describe's four calls relies on.
		output = run(dir, "-javaagent:" + AGENT, "-Drsmt.entryPoints=demo/App main",
				"-Drsmt.listExcessivelyCalledClassesThreshold=1");
		// Files.list holds the directory open, so it is closed here; get() throws if no main-trace
		// file was written, failing every test.
		try (Stream<Path> files = Files.list(dir.resolve("threads"))) {
			trace = Files.readString(files.filter(f -> f.getFileName().toString().matches("main-trace-.*\\.trace"))
					.findFirst().get());
		}
	}

	static String run(Path workDir, String... jvmArgs) throws Exception {
		// Uses the same JDK that runs the test.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		command.addAll(List.of(jvmArgs));
		// The agent jar stays on the class path even without -javaagent, since App refers to
		// RsmtClassRedefiner and PolicyViolationException directly.
		command.addAll(List.of("-cp", Path.of("target/classes").toAbsolutePath() + File.pathSeparator + AGENT, "demo.App"));
		// Merging stderr puts the uncaught exception's report into the same output the tests
		// search.
		Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
		// The output is read fully before waiting, so a full pipe cannot stall the child; its exit
		// code is not checked, as the agent run ends with an uncaught exception.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/**
	 * The counts of the traces of depth 1, by the names that the dictionary gives their hashes.
	 */
	static Map<String, Long> callCounts() {
		Map<String, String> names = new HashMap<>();
		for (String line : trace.substring(trace.indexOf("dictionary:")).split("\n")) {
			if (line.startsWith("method-")) {
				// A line such as "method-x: demo/App add (I)V" maps the text before ": " to the
				// text after it.
				names.put(line.substring(0, line.indexOf(": ")), line.substring(line.indexOf(": ") + 2));
			}
		}
		Map<String, Long> counts = new HashMap<>();
		// Only the text before the depth-2 header is scanned, so only depth-1 lines of the form
		// "hash count" are counted; that header must be present, or substring throws.
		for (String line : trace.substring(0, trace.indexOf("traces of depth 2")).split("\n")) {
			if (line.startsWith("method-")) {
				String[] parts = line.split(" ");
				counts.put(names.get(parts[0]), Long.parseLong(parts[1]));
			}
		}
		return counts;
	}

	@Test
	void writesTheCallTraceOfTheEntryPoint() {
		assertTrue(output.contains("found entrypoint: ") && output.contains("parsed 42 and -1\n"), output);
		// Circle(-1)'s super call throws: its entry is not reported, Shape's is.
		assertEquals(Map.of(
				"demo/App$Circle <init> (I)V", 1L,
				"demo/App$Shape <init> (Ljava/lang/String;)V", 2L,
				"demo/App$Shape describe ()Ljava/lang/String;", 4L,
				"demo/App$Labelled label ()Ljava/lang/String;", 1L,
				"demo/App parse (Ljava/lang/String;)I", 2L,
				"demo/App add (I)V", 2L,
				"demo/App square (I)I", 2L,
				"demo/App enforce ()V", 1L), callCounts());
		// Four calls: three from the loop in main and one made inside label().
		assertTrue(trace.contains("\tdemo/App$Shape describe ()Ljava/lang/String; was called 4 times\n"), trace);
	}

	@Test
	void letsAPolicyViolationLeaveTheCatchBlockOnlyUnderTheAgent() throws Exception {
		// total is 3 from add(1) and add(2); "swallowed" is absent because under the agent the
		// exception leaves enforce's catch block.
		assertTrue(output.contains("total 3\n") && !output.contains("swallowed"), output);
		// parse's multi-catch handler reports once.
		assertEquals(2, output.split("in demo/App parse\n", -1).length, output);
		// The agent's report of the catch in enforce must come before the JVM's message about the
		// uncaught exception.
		int caught = output.indexOf("in demo/App enforce\n");
		assertTrue(caught >= 0 && caught < output.indexOf(
				"Exception in thread \"main\" " + PolicyViolationException.class.getName()), output);
		// Without the agent the catch keeps the exception, and its toString begins with the class
		// name.
		assertTrue(run(dir).contains("swallowed " + PolicyViolationException.class.getName()));
	}

	@Test
	void revertedMethodKeepsItsResultsAndIsNoLongerTraced() {
		// square's results are the same before and after revertChanges, and the revert did not
		// fail.
		assertTrue(output.contains("square 1\nsquare 4\nsquare 9\nsquare 16\n") && !output.contains("not reverted"), output);
		// Only square(1) and square(2) are counted; square(3) and square(4) run after the revert.
		assertEquals(2L, callCounts().get("demo/App square (I)I"));
	}
}
