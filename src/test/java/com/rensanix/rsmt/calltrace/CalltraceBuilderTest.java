/*
 * Checks that CalltraceBuilder, driven through GraphBuildingListener, counts every call made
 * inside a configured entry point. One named thread does this while 2000 other threads enter the
 * same entry point. The test class registers its own bytes with NameRegistry so that the hashes of
 * its real work and step methods exist. It then reads back the single trace file written for that
 * thread.
 */
package com.rensanix.rsmt.calltrace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rensanix.rsmt.agent.RsmtAgentConfiguration;
import com.rensanix.rsmt.callgraph.GraphBuildingListener;
import com.rensanix.rsmt.event.RsmtUtils;
import com.rensanix.rsmt.naming.NameRegistry;
import com.rensanix.rsmt.persistence.IOHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import rsmt.org.apache.commons.io.FileUtils;

class CalltraceBuilderTest {

	static {
		// Runs during class initialisation, before the test acquires the agent configuration, so
		// the property is already set when it is read.
		System.setProperty("rsmt.entryPoints", "CalltraceBuilderTest work");
	}

	@Test
	void countsEveryCallWhileOtherThreadsEnterTheEntryPoint() throws Exception {
		byte[] bytes = IOHelper.getClassBytes(CalltraceBuilderTest.class.getName());
		String classHash = NameRegistry.registerClass(bytes, getClass().getClassLoader(),
				"com/rensanix/rsmt/calltrace/CalltraceBuilderTest", RsmtUtils.read(bytes));
		// The descriptors match the work and step methods declared at the end of this class.
		String work = RsmtUtils.hashMethod(classHash, "work", "()V");
		String step = RsmtUtils.hashMethod(classHash, "step", "()V");
		GraphBuildingListener listener = new GraphBuildingListener(
				new CalltraceBuilder(RsmtAgentConfiguration.acquire()));
		AtomicBoolean othersEntering = new AtomicBoolean(true);
		AtomicLong steps = new AtomicLong();
		// Enters work once, repeats step until the other threads finish, and then returns from
		// work. steps keeps the true count to compare against.
		Thread counted = new Thread(() -> {
			listener.postEntry(work);
			while (othersEntering.get()) {
				listener.postEntry(step);
				listener.preReturn(step);
				steps.incrementAndGet();
			}
			listener.preReturn(work);
		}, "calltrace-test");
		counted.start();
		// Each of these threads ends inside the entry point, so its state stays in the builder.
		for (int i = 0; i < 2000; i++) {
			// Joining each thread before the next starts means at most one extra thread runs
			// beside the counted one at any time.
			Thread other = new Thread(() -> listener.postEntry(work));
			other.start();
			other.join();
		}
		othersEntering.set(false);
		counted.join();

		// The test expects exactly one file with the counted thread's name prefix in the threads
		// directory. Deleting it keeps later runs from finding two.
		File[] written = new File("threads").listFiles((dir, name) -> name.startsWith("calltrace-test-"));
		assertEquals(1, written.length);
		String trace = FileUtils.readFileToString(written[0]);
		written[0].delete();
		// The count follows the text "<work> <step> " and runs to the end of that line. If the
		// loop ran 5 times, that line reads "<work> <step> 5".
		assertEquals("" + steps.get(), trace.split(Pattern.quote(work + " " + step + " "))[1].split("\n")[0]);
	}

	void work() {
		step();
	}

	void step() {
	}
}
