package usi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import usi.compress.Decompress;

/**
 * Runs a test program in a child JVM under the packaged agent (target/lila.jar), headless and with
 * the verifier flags the instrumented classes need, and reads the files the agent writes.
 */
public class AgentRun {

	public static final String AGENT = System.getProperty("agent.jar", "target/lila.jar");
	public static final String TEST_CLASSES = System.getProperty("test.classes", "target/test-classes");

	public final int exitCode;
	public final String output;

	private AgentRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** java [jvmOptions] -javaagent:AGENT=options -cp classPath mainAndArgs... */
	public static AgentRun run(List<String> jvmOptions, String options, String classPath, String... mainAndArgs)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		// Headless lets the Swing test programs run without a display. The flag turns off
		// verification of classes loaded from the class path, which the instrumented classes need.
		command.addAll(Arrays.asList("-Djava.awt.headless=true", "-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote"));
		command.addAll(jvmOptions);
		// Null options give a bare -javaagent with no "=" at all.
		command.add("-javaagent:" + AGENT + (options == null ? "" : "=" + options));
		command.addAll(Arrays.asList("-cp", classPath));
		command.addAll(Arrays.asList(mainAndArgs));
		File log = File.createTempFile("agent", ".log");
		// Both streams go to one file, so their interleaving is kept. Since nothing reads a pipe
		// while waiting, a file also keeps the child from blocking on a full buffer.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// A child still running after 180 s is killed, and its log so far goes into the failure.
		if (!process.waitFor(180, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("the profiled JVM did not end: " + new String(Files.readAllBytes(log.toPath())));
		}
		return new AgentRun(process.exitValue(), new String(Files.readAllBytes(log.toPath())));
	}

	public static AgentRun run(String options, String... mainAndArgs) throws IOException, InterruptedException {
		return run(new ArrayList<String>(), options, TEST_CLASSES, mainAndArgs);
	}

	/** The file the agent wrote in dir whose name ends with suffix. */
	public static File file(File dir, String suffix) {
		// Files starting with "dc-" are the decompressed copies text writes beside the originals.
		// Skipping them lets file be called again after text.
		File[] found = dir.listFiles((d, name) -> name.endsWith(suffix) && !name.startsWith("dc-"));
		// listFiles gives null if dir is not a directory. No match and several matches fail alike.
		if (found == null || found.length != 1) throw new AssertionError("no single *" + suffix + " in " + dir);
		return found[0];
	}

	/** The text of a file the agent wrote as QuickLZ blocks, through Decompress. */
	public static String text(File dir, String suffix) throws IOException {
		File compressed = file(dir, suffix);
		Decompress.decompress(compressed.getPath(), dir.getPath());
		// Decompress writes its result into dir as "dc-" plus the input name.
		return new String(Files.readAllBytes(new File(dir, "dc-" + compressed.getName()).toPath()));
	}
}
