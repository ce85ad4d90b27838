/*
 * Merges a freshly installed eg_agent.jar with entries of the jar it replaces, and decides whether
 * a staged JRE should be swapped in, logging each outcome under the install directory. For a file
 * named eg_agent.jar, filePreProcessing renames the current jar to eg_agent.jar.old, and
 * filePostProcessing then rebuilds lib/eg_agent.jar from that .old copy plus the new jar, so the
 * pre step must run before the new jar is written. postInstallProcessing runs java -version
 * against the current and staged JREs, then either launches JreUpgrade.bat or removes the staged
 * JRE and script. Every path is built by appending to the one install-directory string kept by the
 * constructor.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Upgrade helper which merges the new eg_agent.jar with entries of the previous one, runs the
 * bundled JRE upgrade script when the shipped JRE is newer and of the same architecture, and
 * deletes its own class file once post-install processing is done.
 */
public class ega_win2016_x64_638_1I implements UpgradeHelper {

	/**
	 * Install directory prefix shared by every path built in this class; it is set once in the
	 * constructor.
	 */
	private String egInstallDir = null;
	/**
	 * Full path of the log file that writeToAgentAutoUpgradeLog appends to.
	 */
	private String egAgentAutoUpgradeOut = null;
	public static final String fileSeparator = System.getProperty("file.separator");

	/**
	 * The paths below append names straight onto installDir, so it must end with a file separator.
	 */
	public ega_win2016_x64_638_1I(String installDir) {
		egInstallDir = installDir;
		// With installDir "C:\eg\" this gives "C:\eg\agent\logs\autoupgrade.log".
		egAgentAutoUpgradeOut = new StringBuffer().append(egInstallDir).append(
				"agent").append(fileSeparator).append("logs").append(
				fileSeparator).append("autoupgrade.log").toString();
	}

	/**
	 * No work is needed before files are copied.
	 */
	public void preInstallProcessing() {
	}

	public void filePreProcessing(String fileName) {
		// Only the final name component is compared, so a file named eg_agent.jar in any
		// subdirectory triggers the backup.
		if (new File(new StringBuffer().append(egInstallDir).append(fileName)
				.toString()).getName().equals("eg_agent.jar"))
			backupTheFile(fileName);
	}

	public void filePostProcessing(String fileName) {
		// The merge works on fixed paths under lib, not on fileName itself.
		if (new File(new StringBuffer().append(egInstallDir).append(fileName)
				.toString()).getName().equals("eg_agent.jar"))
			updateEgAgentJar();
	}

	/**
	 * Renames the file to the same path plus ".old"; updateEgAgentJar later needs that copy to
	 * exist.
	 */
	private void backupTheFile(String fileName) {
		File f = new File(new StringBuffer().append(egInstallDir).append(
				fileName).toString());
		File fOld = new File(new StringBuffer().append(egInstallDir).append(
				fileName).append(".old").toString());

		// renameTo reports failure by returning false rather than throwing, so both outcomes are
		// logged here.
		if (f.renameTo(fOld))
			writeToAgentAutoUpgradeLog("", "", new StringBuffer()
					.append("Has been renamed to ").append(fOld.toString())
					.toString());
		else {
			writeToAgentAutoUpgradeLog("ERROR",
					"ega_win2016_x64_638_1I:backupTheFile()",
					new StringBuffer().append("Could not rename existing ")
							.append(f).toString());
			writeToAgentAutoUpgradeLog("ERROR",
					"ega_win2016_x64_638_1I:backupTheFile()",
					new StringBuffer().append("Please manually update the file ")
							.append(f).toString());
		}
	}

	/**
	 * The log is opened in append mode and closed on every call, so nothing stays open between
	 * messages; synchronized keeps lines from concurrent calls on one instance from interleaving.
	 */
	private synchronized void writeToAgentAutoUpgradeLog(String msgLevel,
			String logHeading, String msg) {
		EgDateInfo di = new EgDateInfo();
		String d = di.egetDate();
		EgConfigInfo ci = new EgConfigInfo("agent");
		PrintWriter osa;

		try {
			osa = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		} catch (Exception e) {
			System.err
					.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
			return;
		}
		// Level and heading are joined by a space, but the heading runs straight into the message;
		// with an empty level and heading the line starts with a single space.
		String loc = new StringBuffer().append(msgLevel).append(" ").append(
				logHeading).append(msg).toString();
		osa.println(loc);
		osa.close();
	}

	/**
	 * Builds lib/eg_agent_tmp.jar in three passes: collect the new jar's entry names, copy
	 * selected old entries, then copy the remaining new entries; the temp jar then takes the place
	 * of eg_agent.jar.
	 */
	private void updateEgAgentJar() {
		JarInputStream jist = null;
		JarOutputStream jost = null;
		try {
			File f = new File(new StringBuffer().append(egInstallDir).append(
					"lib").append(fileSeparator).append("eg_agent_tmp.jar")
					.toString());
			// createNewFile only makes sure the file exists; the FileOutputStream opened below
			// truncates it anyway.
			if (!f.exists())
				f.createNewFile();
			File fOld = new File(new StringBuffer().append(egInstallDir)
					.append("lib").append(fileSeparator).append(
							"eg_agent.jar.old").toString());
			// Without the backup there is nothing to merge, so the new jar is left as it is.
			if (!fOld.exists()) {
				writeToAgentAutoUpgradeLog("ERROR",
						"ega_win2016_x64_638_1I:"
								+ "addICTestsToAgentJar()",
						"  eg_agent.jar.old does not exist");
				writeToAgentAutoUpgradeLog("ERROR",
						"ega_win2016_x64_638_1I:"
								+ "addICTestsToAgentJar()",
						"  eg_agent.jar.old does not exist");
				return;
			}
			jist = new JarInputStream(new FileInputStream(
					new StringBuffer().append(egInstallDir).append("lib")
							.append(fileSeparator).append("eg_agent.jar")
							.toString()));
			JarEntry entry = null;
			// Keys and values are both the entry name; only whether a name is present matters.
			Hashtable lookup = new Hashtable();
			while ((entry = jist.getNextJarEntry()) != null) {
				String entryName = entry.getName();
				lookup.put(entryName, entryName);
				jist.closeEntry();
			}
			// JarInputStream returns no manifest as an entry, so the new jar's manifest is
			// written into the output jar here.
			Manifest manifest = jist.getManifest();
			jist.close();
			jist = new JarInputStream(new FileInputStream(new StringBuffer()
					.append(egInstallDir).append("lib").append(fileSeparator)
					.append("eg_agent.jar.old").toString()));
			FileOutputStream tmpJar = new FileOutputStream(
					new StringBuffer().append(egInstallDir).append("lib")
							.append(fileSeparator).append("eg_agent_tmp.jar")
							.toString());
			// If the new jar has no manifest, the output jar gets none either.
			jost = manifest == null ? new JarOutputStream(tmpJar)
					: new JarOutputStream(tmpJar, manifest);

			while ((entry = jist.getNextJarEntry()) != null) {
				String entryName = entry.getName();
				// An old entry is carried over when the new jar lacks that name, or when it ends
				// in "_ex.class"; its name then leaves lookup, so the new jar's entry is skipped.
				if ((entryName.endsWith("_ex.class"))
						|| (lookup.get(entryName) == null)) {
					// Removing the name stops the third pass from writing a second entry with it,
					// which JarOutputStream would reject as a duplicate; e.g. an old Foo_ex.class
					// replaces the new one, while an old Bar.class present in both jars gives way
					// to the new Bar.class.
					lookup.remove(entryName);
					jost.putNextEntry(new JarEntry(entryName));
					// Copies in 1 KB chunks; read returns -1 at the end of the current entry, not
					// at the end of the whole jar.
					byte[] buf = new byte[1024];
					int anum = 0;

					while ((anum = jist.read(buf, 0, buf.length)) != -1)
						jost.write(buf, 0, anum);

					jist.closeEntry();
					jost.closeEntry();
				}
			}
			jist.close();

			// New-jar entries whose names are still in lookup are written after the carried-over
			// old ones, into the same output stream.
			jist = new JarInputStream(new FileInputStream(new StringBuffer()
					.append(egInstallDir).append("lib").append(fileSeparator)
					.append("eg_agent.jar").toString()));
			while ((entry = jist.getNextJarEntry()) != null) {
				String entryName = entry.getName();
				// A name missing from lookup was already written from the old jar in the previous
				// pass.
				if (lookup.get(entryName) == null)
					continue;
				jost.putNextEntry(new JarEntry(entryName));
				byte[] buf = new byte[1024];
				int anum = 0;

				while ((anum = jist.read(buf, 0, buf.length)) != -1)
					jost.write(buf, 0, anum);

				jist.closeEntry();
				jost.closeEntry();
			}
			jist.close();

			// The output must be closed before the rename so the jar's central directory is
			// written and the file is complete.
			jost.close();
			File f1 = new File(new StringBuffer().append(egInstallDir).append(
					"lib").append(fileSeparator).append("eg_agent.jar")
					.toString());
			// eg_agent.jar is deleted before the rename because renaming onto an existing file can
			// fail on Windows; the delete result, true or false, is appended to the log text.
			writeToAgentAutoUpgradeLog("", "", new StringBuffer().append(
					"deleting eg_agent.jar file.....").append(f1.delete())
					.toString());
			// eg_agent.jar.old is deleted only once the merged jar is in place.
			if (f.renameTo(f1)) {
				writeToAgentAutoUpgradeLog("", "",
						"Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar");
				writeToAgentAutoUpgradeLog("", "", new StringBuffer().append(
						"deleting eg_agent_old.jar file.....").append(
						fOld.delete()).toString());
			} else
				writeToAgentAutoUpgradeLog("ERROR",
						"ega_win2016_x64_638_1I:addICTestsToAgentJar()",
						new StringBuffer().append("Could not rename ").append(f)
								.append(" to ").append(f1).append("; ").append(fOld)
								.append(" is kept").toString());
		} catch (InterruptedIOException e) {
			// InterruptedIOException and FileNotFoundException are subclasses of IOException, so
			// they are caught first; each of the three handlers logs the exception text the same
			// way.
			writeToAgentAutoUpgradeLog("ERROR",
					"ega_win2016_x64_638_1I:"
							+ "addICTestsToAgentJar()", e.toString());
		} catch (FileNotFoundException e) {
			writeToAgentAutoUpgradeLog("ERROR",
					"ega_win2016_x64_638_1I:"
							+ "addICTestsToAgentJar()", e.toString());
		} catch (IOException e) {
			writeToAgentAutoUpgradeLog("ERROR",
					"ega_win2016_x64_638_1I:"
							+ "addICTestsToAgentJar()", e.toString());
		} finally {
			// Closing again has no effect on streams already closed in the normal path; this
			// covers exits after an exception, and close errors are ignored.
			try {
				if (jist != null)
					jist.close();
				if (jost != null)
					jost.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Starts the command without waiting for it or reading its output, so the script keeps running
	 * after this method returns.
	 */
	private void executeCommand(String[] cmd) {
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			writeToAgentAutoUpgradeLog("ERROR",
					"ega_win2016_x64_638_1I:executeCommand()",
					e.toString());
		}
	}

	public void postInstallProcessing() {
		boolean deleteUpgraderFiles = false;
		String installDir = egInstallDir;
		// The script gets the install directory without its trailing separator, e.g. "C:\eg\"
		// becomes "C:\eg".
		if (installDir.endsWith(fileSeparator))
			installDir = installDir.substring(0, installDir.length() - 1);
		String jdkNewDir = new StringBuffer().append(egInstallDir).append(
				"jre_new1.8").toString();
		String jdkVer = getJDKVersion(new StringBuffer().append(egInstallDir)
				.append("jre_new1.8").toString());
		// A null or empty version means java -version could not be run or printed no "java
		// version" line.
		if (jdkVer == null || !(jdkVer.length() > 0))
			/* No version could be read from the new JRE */
			deleteUpgraderFiles = true;
		else {
			// This is true only when the staged JRE reports a strictly newer version than the
			// current one.
			if (isValidVersion(jdkNewDir)) {
				if (!isSameJRE(new StringBuffer().append(egInstallDir).append(
						"JRE").toString(), jdkNewDir)) {
					/* new version is newer but the architectures differ */
					deleteUpgraderFiles = true;
				} else {
					/* Proper new version available */
					File shellScript = new File(new StringBuffer().append(
							egInstallDir).append("bin").append(fileSeparator)
							.append("JreUpgrade.bat").toString());
					if (shellScript.exists()) {
						executeCommand(new String[] { "cmd.exe", "/c",
								shellScript.getPath(), installDir });
						// The staged JRE and script are kept here for the launched script to use.
						deleteUpgraderFiles = false;
					}
				}
			} else {
				/* JRE which is given with the upgrader is not valid */
				deleteUpgraderFiles = true;
			}
		}
		if (deleteUpgraderFiles) {
			/* If JRE validation failed JRE upgrade will skip and existing JRE will continue */
			File shellScript = new File(new StringBuffer().append(egInstallDir)
					.append("bin").append(fileSeparator).append(
							"JreUpgrade.bat").toString());
			if (shellScript.exists())
				shellScript.delete();
			File newDir = new File(new StringBuffer().append(egInstallDir)
					.append("jre_new1.8").toString());
			if (newDir.exists())
				deleteDir(newDir);
		}
		// The helper removes its own class file last, whichever JRE branch ran.
		File f = new File(new StringBuffer().append(egInstallDir).append(
				"ega_win2016_x64_638_1I.class")
				.toString());
		if (f.exists())
			f.delete();
		writeToAgentAutoUpgradeLog("", "",
				"Deleted helper class ega_win2016_x64_638_1I.class");
	}

	/**
	 * Returns true only when the JRE in destJdkDir reports a strictly newer version than the one
	 * under egInstallDir plus "jre"; any failure, including a missing java binary, gives false.
	 */
	public boolean isValidVersion(String destJdkDir) {
		String sigVersion = "";
		boolean status = false;
		try {
			String currVersion = getJDKVersion(new StringBuffer().append(
					egInstallDir).append("jre").toString());
			/*
			 * "java -version" prints its version line to stderr, e.g.
			 * java version "1.8.0_162"
			 */
			BufferedReader[] stdErrOut = executeCmd(new String[] {
					new StringBuffer().append(destJdkDir).append(File.separator)
							.append("bin").append(File.separator).append("java")
							.toString(), "-version" });

			String line = "";
			StringTokenizer st = null;
			// Only stderr, index 2, is read; if several lines start with "java version", the last
			// one wins.
			while ((line = stdErrOut[2].readLine()) != null) {
				if (line.startsWith("java version")) {
					int cnt = 0;
					String tmpSigVersion = "";
					// Splitting on quotes turns java version "1.8.0_162" into the tokens [java
					// version , 1.8.0_162]; the first token is skipped and any later tokens are
					// concatenated.
					st = new StringTokenizer(line, "\"");
					cnt = st.countTokens();
					st.nextToken();
					for (int i = 1; i < cnt; i++) {
						tmpSigVersion = new StringBuffer().append(tmpSigVersion)
								.append(st.nextToken()).toString();
					}
					sigVersion = tmpSigVersion;
				}
			}
			stdErrOut[2].close();

			int retVal = 0;
			// The versions are compared number by number, so "1.8.0_171" is newer than
			// "1.8.0_99". A null currVersion or an empty version throws here, and the catch turns
			// that into false.
			String[] sigNums = sigVersion.split("\\D+");
			String[] currNums = currVersion.split("\\D+");
			for (int i = 0; retVal == 0 && i < sigNums.length && i < currNums.length; i++)
				retVal = Long.valueOf(sigNums[i]).compareTo(Long.valueOf(currNums[i]));
			// If one list of numbers is a prefix of the other, the longer one counts as newer,
			// e.g. 1.8.0_162 gives [1,8,0,162] against [1,8,0], so the difference is 1 and status
			// becomes true.
			if (retVal == 0)
				retVal = sigNums.length - currNums.length;
			if (retVal > 0)
				status = true;

		} catch (Exception e) {
			status = false;
		}

		return status;
	}

	/**
	 * Compares only the 32bit or 64bit label from getJreInfo, which never returns null, so the
	 * equalsIgnoreCase call always has a value to work on.
	 */
	public boolean isSameJRE(String dir1, String dir2) {
		boolean status = false;
		String dir1ArchName = null;
		String dir2ArchName = null;

		dir1ArchName = getJreInfo(dir1);
		dir2ArchName = getJreInfo(dir2);
		if (dir1ArchName.equalsIgnoreCase(dir2ArchName))
			status = true;
		return status;
	}

	/**
	 * Defaults to 32bit and switches to 64bit only when a stderr line starts with Java HotSpot and
	 * contains 64-Bit; a failed launch or any other VM banner leaves 32bit.
	 */
	public String getJreInfo(String jreDir) {
		String outLine = "";
		Runtime rt = null;
		Process p = null;
		BufferedReader readErr = null;
		String deviceArchitecture = "32bit";
		try {
			rt = Runtime.getRuntime();
			p = rt.exec(new String[] { "cmd.exe", "/c", new StringBuffer()
					.append(jreDir).append(File.separator).append("bin")
					.append(File.separator).append("java").toString(), "-version" });
			readErr = new BufferedReader(new InputStreamReader(p
					.getErrorStream()));
			outLine = null;
			while ((outLine = readErr.readLine()) != null) {
				if (outLine.startsWith("Java HotSpot")
						&& outLine.indexOf("64-Bit") > -1) {
					deviceArchitecture = "64bit";
					break;
				}
			}
		} catch (Exception e) {
			deviceArchitecture = "32bit";
		} finally {
			try {
				if (readErr != null)
					readErr.close();
			} catch (Exception ioe) {
			}
		}
		return deviceArchitecture;
	}

	/**
	 * Returns the quoted text from the "java version" line on stderr; it is the empty string if
	 * that line has no quotes, and null if no such line appears or anything throws.
	 */
	public String getJDKVersion(String jdkDir) {
		String line = "";
		String version = null;
		BufferedReader[] stdErrOut;
		try {
			stdErrOut = executeCmd(new String[] { new StringBuffer().append(jdkDir)
					.append(File.separator).append("bin").append(File.separator)
					.append("java").toString(), "-version" });
			line = "";
			StringTokenizer st = null;
			while ((line = stdErrOut[2].readLine()) != null) {
				if (line.startsWith("java version")) {
					String tmpVersion = "";
					int cnt = 0;
					st = new StringTokenizer(line, "\"");
					cnt = st.countTokens();
					st.nextToken();
					for (int i = 1; i < cnt; i++) {
						tmpVersion = new StringBuffer().append(tmpVersion)
								.append(st.nextToken()).toString();
					}
					version = tmpVersion;
				}
			}
			stdErrOut[2].close();
		} catch (Exception e) {
			version = null;
		}
		return version;
	}

	/**
	 * Returns readers for the process's stdout at index 1 and stderr at index 2, leaving index 0
	 * null; on a launch failure it returns null, so a caller's indexing throws and is handled by
	 * that caller's catch.
	 */
	public static BufferedReader[] executeCmd(String[] command) {
		Process p;
		BufferedReader[] buffReader;
		Runtime r = Runtime.getRuntime();
		buffReader = new BufferedReader[3];

		try {
			p = r.exec(command);
			buffReader[1] = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			buffReader[2] = new BufferedReader(new InputStreamReader(p
					.getErrorStream()));
			return buffReader;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes depth-first and stops at the first child that fails, leaving the rest in place; the
	 * result says whether dir itself was removed.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

}
