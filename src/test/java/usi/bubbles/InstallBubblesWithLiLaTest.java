/*
 * Runs the installer as a separate JVM inside a temporary folder that holds installConfig.ini and
 * the archives it unpacks, then checks the files it leaves behind. The first test builds small zip
 * and jar files with known contents and a complete configuration. It then checks the start script,
 * the per-user property files under /home/lilainstall, and that each file's bytes arrived where
 * expected. The second test puts a bracketed placeholder in the configuration and expects the
 * installer to stop before it creates anything.
 */
package usi.bubbles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer, run as its users run it: in a folder holding installConfig.ini and the archives.
 */
class InstallBubblesWithLiLaTest {

	/**
	 * The installer runs with user.name set to this value, and the assertions expect its per-user
	 * files under HOME, so the two must agree.
	 */
	static final String USER = "lilainstall";
	static final File HOME = new File("/home/" + USER);

	@TempDir
	File dir;

	/**
	 * Takes alternating entry names and contents, so namesAndContents must have an even length;
	 * with an odd length the last name has no content and the i + 1 index throws. Contents are
	 * written with the platform charset.
	 */
	static void zip(File zip, String... namesAndContents) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes());
			}
		}
	}

	/**
	 * Each call overwrites installConfig.ini, runs the installer with dir as its working
	 * directory, and sends stdout and stderr together into install.log. The call fails if the
	 * installer runs longer than 60 seconds, and it returns the log text for message checks.
	 */
	String install(String config) throws Exception {
		Files.write(new File(dir, "installConfig.ini").toPath(), config.getBytes());
		File log = new File(dir, "install.log");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.name=" + USER, "-cp",
				new File("target/classes").getAbsolutePath(), "usi.bubbles.InstallBubblesWithLiLa").directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(log.toPath()));
	}

	@Test
	void installsTheBundleFromItsFolder() throws Exception {
		// Clears the fixed home folder first so that files from an earlier run cannot satisfy the
		// per-user assertions below.
		new ProcessBuilder("rm", "-rf", HOME.getPath()).start().waitFor();
		HOME.mkdirs();
		zip(new File(dir, "Props.zip"), "Bubbles.props", "props");
		// The "Lobo/" entry with empty contents stands for a directory; the test later expects
		// lobo.jar at lib/Lobo/lobo.jar under CodeBubblesHome.
		zip(new File(dir, "Lib.zip"), "Lobo/", "", "Lobo/lobo.jar", "lobo", "ivy.jar", "ivy");
		zip(new File(dir, "LagHunter.zip"), "LagHunter-3.8.jar", "agent");
		// The native archive name follows the JVM's architecture, e.g. os.arch "amd64" contains
		// "64" and gives LagHunterNativeLinux64.zip.
		String natives = System.getProperty("os.arch").contains("64") ? "Linux64" : "Linux32";
		zip(new File(dir, "LagHunterNative" + natives + ".zip"), "libsamplingprofiler.so", "native");
		Files.write(new File(dir, "bubbles.jar").toPath(), "bubbles".getBytes());
		Files.write(new File(dir, "edu.brown.cs.bubbles.bedrock_1.0.0.jar").toPath(), "plugin".getBytes());
		File bubbles = new File(dir, "bubbles");
		File eclipse = new File(dir, "eclipse");
		new File(eclipse, "plugins").mkdirs();

		String output = install("CodeBubblesHome=" + bubbles + "\nEclipseHome=" + eclipse + "\nWorkspace=" + dir + "/ws\n"
				+ "Sampling=yes\nGC=no\nFlyBy=yes\nFTPUpload=no\n");
		assertTrue(output.contains("Installation is done successfully!"), output);
		String script = new String(Files.readAllBytes(new File(bubbles, "BubblesStarter/runBubbles.sh").toPath()));
		// The generated script must begin with these heap, agent and native options, followed by a
		// classpath that starts with the installed bubbles.jar.
		assertTrue(script.startsWith("java -Xms128m -Xmx1024m -javaagent:LagHunter-3.8.jar=/useLiLaConfigurationFile "
				+ "-agentpath:./libsamplingprofiler.so -agentpath:./libflybysamplingprofiler.so -classpath " + bubbles + "/bubbles.jar:"), script);
		assertTrue(new String(Files.readAllBytes(new File(HOME, ".bubbles/System.props").toPath()))
				.contains("<entry key=\"edu.brown.cs.bubbles.workspace\">" + dir + "/ws</entry>"));
		assertTrue(new String(Files.readAllBytes(new File(HOME, ".ivy/Props").toPath())).contains(bubbles.getPath()));
		assertArrayEquals("props".getBytes(), Files.readAllBytes(new File(HOME, ".bubbles/Bubbles.props").toPath()));
		assertArrayEquals("lobo".getBytes(), Files.readAllBytes(new File(bubbles, "lib/Lobo/lobo.jar").toPath()));
		assertArrayEquals("ivy".getBytes(), Files.readAllBytes(new File(bubbles, "lib/ivy.jar").toPath()));
		assertArrayEquals("bubbles".getBytes(), Files.readAllBytes(new File(bubbles, "bubbles.jar").toPath()));
		assertArrayEquals("plugin".getBytes(), Files.readAllBytes(new File(eclipse, "plugins/edu.brown.cs.bubbles.bedrock_1.0.0.jar").toPath()));
		assertArrayEquals("agent".getBytes(), Files.readAllBytes(new File(bubbles, "BubblesStarter/LagHunter-3.8.jar").toPath()));
		assertArrayEquals("native".getBytes(), Files.readAllBytes(new File(bubbles, "BubblesStarter/libsamplingprofiler.so").toPath()));
	}

	@Test
	void aPlaceholderInTheConfigurationStopsBeforeWriting() throws Exception {
		// EclipseHome still holds the bracketed placeholder text, which the installer must reject.
		String output = install("CodeBubblesHome=" + dir + "/bubbles\nEclipseHome=[add the eclipse path]\nWorkspace=" + dir + "\n");
		assertTrue(output.contains("There was an error while installing CodeBubbles with LiLa+Flyby!"), output);
		// No "Creating" line and no bubbles folder show that it failed before writing anything.
		assertFalse(output.contains("Creating"));
		assertFalse(new File(dir, "bubbles").exists());
	}
}
