/*
 * Checks IOHelper's file round trips for text, raw bytes and serialised objects, and its loading
 * of JDK class files. It also checks ClassName conversion between dotted and slash-separated class
 * names.
 */
package com.rensanix.rsmt.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rensanix.rsmt.agent.transformation.ClassName;
import com.rensanix.rsmt.event.RsmtUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOHelperTest {

	/**
	 * JUnit creates a new temporary directory for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void roundTripsStringsBytesAndObjects() throws Exception {
		File f = dir.resolve("data").toFile();

		// Each write replaces the file's earlier content. readLineFromFile returns only the text
		// before the first newline.
		IOHelper.dumpStringToFile(f, "first line\nsecond");
		assertEquals("first line", IOHelper.readLineFromFile(f));

		IOHelper.dumpBytesToFile(f, new byte[] {1, 2, 3});
		byte[] buffer = new byte[3];
		// The buffer is sized to the three bytes written, and readBytesFromFile fills it.
		IOHelper.readBytesFromFile(f, buffer);
		assertArrayEquals(new byte[] {1, 2, 3}, buffer);

		// List.of produces a serializable list, so the mixed String and Integer contents compare
		// equal after reading.
		IOHelper.writeObjectToFile(f, List.of("a", 1));
		assertEquals(List.of("a", 1), IOHelper.readObjectFromStream(new FileInputStream(f)));
	}

	@Test
	void readsTheClassFileOfAJdkClassByEitherName() throws Exception {
		// getClassBytes accepts a dotted or a slash-separated name, and the class node always
		// carries the internal form.
		assertEquals("java/lang/String", RsmtUtils.read(IOHelper.getClassBytes("java.lang.String")).name);
		assertEquals("java/util/List", RsmtUtils.read(IOHelper.getClassBytes("java/util/List")).name);
	}

	@Test
	void convertsClassNamesBothWays() {
		// Each conversion leaves a name already in the target form unchanged and keeps the $ of a
		// nested class.
		assertEquals("a.b.C$D", ClassName.toPackageName("a/b/C$D"));
		assertEquals("a.b.C", ClassName.toPackageName("a.b.C"));
		assertEquals("a/b/C$D", ClassName.toInternalName("a.b.C$D"));
		assertEquals("a/b/C", ClassName.toInternalName("a/b/C"));
	}
}
