/*
 * Checks how the upgrade helper treats lib/eg_agent.jar. Before the copy, it renames the current
 * jar to eg_agent.jar.old. After the copy, it merges that backup into the new jar. Each test
 * builds jars with writeJar and calls the helper in the upgrader's order: preInstallProcessing,
 * filePreProcessing, the copy, then filePostProcessing. It then reads the result back with readJar
 * and searches agent/logs/autoupgrade.log for expected messages.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarMergeTest {

	/**
	 * The name relative to the install dir, in the form the upgrader passes it, joined with the
	 * platform separator.
	 */
	static final String JAR = "lib" + File.separator + "eg_agent.jar";

	@TempDir
	Path dir;

	/**
	 * Arguments alternate entry name and UTF-8 content. With an odd count, the last name gets an
	 * entry and then throws ArrayIndexOutOfBoundsException.
	 */
	static void writeJar(Path jar, String... nameAndContent) throws IOException {
		Files.createDirectories(jar.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			for (int i = 0; i < nameAndContent.length; i += 2) {
				out.putNextEntry(new JarEntry(nameAndContent[i]));
				out.write(nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * JarInputStream consumes a leading META-INF/MANIFEST.MF, so the manifest never appears in the
	 * returned map. The expected maps leave it out, and the manifest is checked through JarFile
	 * instead.
	 */
	static Map<String, String> readJar(Path jar) throws IOException {
		Map<String, String> entries = new TreeMap<>();
		try (JarInputStream in = new JarInputStream(Files.newInputStream(jar))) {
			for (JarEntry e; (e = in.getNextJarEntry()) != null;) {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buf = new byte[256];
				// read returns -1 at the end of each entry, which ends this loop before the next
				// getNextJarEntry.
				for (int n; (n = in.read(buf)) > 0;)
					content.write(buf, 0, n);
				entries.put(e.getName(), content.toString("UTF-8"));
			}
		}
		return entries;
	}

	/**
	 * Creates agent/logs, where the tests read autoupgrade.log, and passes the install dir with a
	 * trailing separator, as the upgrader does.
	 */
	ega_win2016_x64_638_1I helper() throws IOException {
		Files.createDirectories(dir.resolve("agent/logs"));
		return new ega_win2016_x64_638_1I(dir.toString() + File.separator);
	}

	String log() throws IOException {
		return new String(Files.readAllBytes(dir.resolve("agent/logs/autoupgrade.log")), StandardCharsets.UTF_8);
	}

	@Test
	void backsUpAndMergesOldEntriesIntoNewJar() throws IOException {
		ega_win2016_x64_638_1I helper = helper();
		writeJar(dir.resolve(JAR), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImplementation-Version: 6.3.7\n", "a/A.class", "oldA", "a/S.class", "oldS", "a/B_ex.class", "oldB");
		helper.preInstallProcessing();
		helper.filePreProcessing(JAR);
		assertTrue(Files.exists(dir.resolve(JAR + ".old")));
		// Expected merge: S and C come from the new jar, and A is added from the old jar only. For
		// B_ex the old content "oldB" replaces "newB". The manifest, with version 6.3.8, comes
		// from the new jar.
		writeJar(dir.resolve(JAR), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImplementation-Version: 6.3.8\n", "a/S.class", "newS", "a/C.class", "newC", "a/B_ex.class", "newB");
		helper.filePostProcessing(JAR);

		Map<String, String> expected = new TreeMap<>();
		expected.put("a/A.class", "oldA");
		expected.put("a/S.class", "newS");
		expected.put("a/C.class", "newC");
		expected.put("a/B_ex.class", "oldB");
		assertEquals(expected, readJar(dir.resolve(JAR)));
		try (JarFile merged = new JarFile(dir.resolve(JAR).toFile())) {
			assertEquals("6.3.8", merged.getManifest().getMainAttributes().getValue("Implementation-Version"));
		}
		// After a merge, neither the backup nor the intermediate eg_agent_tmp.jar is left behind.
		assertFalse(Files.exists(dir.resolve(JAR + ".old")));
		assertFalse(Files.exists(dir.resolve("lib/eg_agent_tmp.jar")));
		assertTrue(log().contains("Has been renamed to"));
		assertTrue(log().contains("has been renamed to eg_agent.jar"));
	}

	@Test
	void missingJarsAndOtherFilesAreNotMerged() throws IOException {
		ega_win2016_x64_638_1I helper = helper();
		// With no jar to back up, the helper logs an ERROR instead of throwing.
		helper.filePreProcessing(JAR);
		assertTrue(log().contains("ERROR"));
		assertTrue(log().contains("Could not rename existing"));

		writeJar(dir.resolve(JAR), "a/C.class", "newC");
		// Without a backup, the newly copied jar is left untouched.
		helper.filePostProcessing(JAR);
		assertTrue(log().contains("eg_agent.jar.old does not exist"));
		assertEquals(Collections.singletonMap("a/C.class", "newC"), readJar(dir.resolve(JAR)));

		String other = "lib" + File.separator + "other.jar";
		writeJar(dir.resolve(other), "a/O.class", "oldO");
		// Jars other than eg_agent.jar get no backup. A planted eg_agent.jar.old is also not
		// merged when another file is post-processed.
		helper.filePreProcessing(other);
		assertFalse(Files.exists(dir.resolve(other + ".old")));
		writeJar(dir.resolve(JAR + ".old"), "a/A.class", "oldA");
		helper.filePostProcessing(other);
		assertEquals(Collections.singletonMap("a/C.class", "newC"), readJar(dir.resolve(JAR)));
		assertTrue(Files.exists(dir.resolve(JAR + ".old")));
	}
}
