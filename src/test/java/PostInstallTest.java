/*
 * Checks what postInstallProcessing does with a bundled JRE in jre_new1.8. The install method
 * builds an install dir whose current JRE is version 1.8.0_99 on amd64, reached through the JRE
 * link. It also writes a JreUpgrade.bat that records its first argument in a file named ran, then
 * runs the helper. The tests expect the script to run only when the new JRE is newer and has the
 * same architecture. Otherwise the script and jre_new1.8 are deleted.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostInstallTest {

	@TempDir
	Path dir;

	/**
	 * COPY_ATTRIBUTES keeps the permissions of stubs/jre-java on bin/java. The release file
	 * carries the JAVA_VERSION and OS_ARCH keys used to compare the two JREs.
	 */
	static void jre(Path jreDir, String version, String arch) throws IOException {
		Files.createDirectories(jreDir.resolve("bin"));
		Files.copy(Paths.get("stubs/jre-java"), jreDir.resolve("bin/java"), StandardCopyOption.COPY_ATTRIBUTES);
		Files.write(jreDir.resolve("release"),
				("JAVA_VERSION=\"" + version + "\"\nOS_ARCH=\"" + arch + "\"\n").getBytes(StandardCharsets.UTF_8));
	}

	/** An install dir after the package's copy: current JRE 1.8.0_99 amd64, jre_new1.8 if newVersion is given. */
	Path install(String name, String newVersion, String newArch) throws IOException {
		Path install = dir.resolve(name);
		Files.createDirectories(install.resolve("agent/logs"));
		Files.createDirectories(install.resolve("bin"));
		jre(install.resolve("jre"), "1.8.0_99", "amd64");
		Files.createSymbolicLink(install.resolve("JRE"), Paths.get("jre"));
		if (newVersion != null)
			jre(install.resolve("jre_new1.8"), newVersion, newArch);
		// The script writes ran.tmp and then renames it, so ran appears only once its content is
		// complete.
		Files.write(install.resolve("bin/JreUpgrade.bat"),
				("printf %s \"$1\" > '" + install.resolve("ran.tmp") + "' && mv '" + install.resolve("ran.tmp") + "' '"
						+ install.resolve("ran") + "'\n").getBytes(StandardCharsets.UTF_8));
		new ega_win2016_x64_638_1I(install + File.separator).postInstallProcessing();
		return install;
	}

	@Test
	void runsJreUpgradeForNewerJreOfSameArchitecture() throws Exception {
		// The folder name contains a space, so the assertion shows the path reaches the script as
		// a single argument. The helper's class file is placed here for the helper to delete.
		Files.createDirectories(dir.resolve("eg agent"));
		Files.createFile(dir.resolve("eg agent/ega_win2016_x64_638_1I.class"));
		Path install = install("eg agent", "1.8.0_171", "amd64");
		Path ran = install.resolve("ran");
		// The script may finish after postInstallProcessing returns, so this polls for up to 100 ×
		// 50 ms = 5 s.
		for (int i = 0; i < 100 && !Files.exists(ran); i++)
			Thread.sleep(50);
		assertEquals(install.toString(), new String(Files.readAllBytes(ran), StandardCharsets.UTF_8));
		assertTrue(Files.exists(install.resolve("jre_new1.8/bin/java")));
		assertFalse(Files.exists(install.resolve("ega_win2016_x64_638_1I.class")));
		assertTrue(new String(Files.readAllBytes(install.resolve("agent/logs/autoupgrade.log")),
				StandardCharsets.UTF_8).contains("Deleted helper class"));
	}

	@Test
	void deletesShippedJreAndScriptWhenNotNewerOtherArchitectureOrMissing() throws IOException {
		// The three installs cover: 1.8.0_92, which is older than 1.8.0_99; an i586 JRE, which
		// differs from amd64; and no new JRE at all.
		for (Path install : new Path[] { install("older", "1.8.0_92", "amd64"),
				install("i586", "1.8.0_171", "i586"), install("none", null, null) }) {
			assertFalse(Files.exists(install.resolve("bin/JreUpgrade.bat")), install.toString());
			assertFalse(Files.exists(install.resolve("jre_new1.8")), install.toString());
			assertFalse(Files.exists(install.resolve("ran")), install.toString());
		}
	}
}
