/*
 * Starts apps.SlowClick in a child JVM under the agent through AgentRun and checks the agent's
 * behaviour from outside. It covers the usage text, rejected options, and the trace of a profiled
 * run read back through Decompress. It also checks console output when no folder is given and
 * options read from a file. The profiled test also runs Decompress.traverse and TraceLiLaAdapter
 * on the trace it produced. The value helper extracts "key:\tvalue" statistics lines, and CacheIT
 * also uses it.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usi.AgentRun;
import usi.compress.Decompress;

/**
 * The agent from its command line: usage, option errors, a profiled run and its trace files.
 */
class AgentIT {

	@TempDir
	File dir;

	@Test
	void helpPrintsTheUsageAndEndsTheJvm() throws Exception {
		// "-version" is passed as the main class, so if the JVM went on after the help, java would
		// print its version line; the third assertion checks that it did not.
		AgentRun run = AgentRun.run("/help", "-version");
		assertEquals(255, run.exitCode);
		assertTrue(run.output.contains("LagHunter usage:"));
		assertTrue(run.output.contains("/instrumentClassesOnPath=path"));
		assertFalse(run.output.contains("version \""), "no program may run after the help");
	}

	@Test
	void optionErrorsEndTheJvmBeforeTheProgram() throws Exception {
		// Each row holds an agent option string and the message the agent must print for it,
		// spelled as the agent prints it.
		String[][] cases = {
				{"/bogus", "Invalid agrument /bogus"},
				{"/filterThreshold=3ms", "Number format exception occurred!"},
				{"/enablePerfmon2 /enablePerfCounter", "Input agruments collision!"},
				{"/useLiLaConfigurationFile=" + new File(dir, "missing"), "IO exception occurred!"}};
		for (String[] c : cases) {
			AgentRun run = AgentRun.run(c[0], "apps.SlowClick", "0");
			assertEquals(255, run.exitCode, c[0]);
			assertTrue(run.output.contains(c[1]), run.output);
		}
	}

	@Test
	void aProfiledRunWritesItsEpisodesCallsAndStatistics() throws Exception {
		// 50000000 ns is a 50 ms filter, and SlowClick is given 200 as its argument; the
		// assertions below expect an episode and a listener call of at least 200,000,000 ns (200
		// ms).
		AgentRun run = AgentRun.run("/outputTraceDirectory=" + dir + " /filterThreshold=50000000 /text=itrun /printLiLaCosts",
				"apps.SlowClick", "200");
		// Under the agent, SlowClick runs end with exit code 7, as every profiled run in these
		// tests expects.
		assertEquals(7, run.exitCode, run.output);
		assertTrue(run.output.contains("Event filter threshold: 50000000 nanoseconds"), run.output);

		String trace = AgentRun.text(dir, "Output.lht");
		assertTrue(trace.contains("@LiLa.env.Text:\titrun\n"));
		List<String> lines = Arrays.asList(trace.split("\n"));
		String episode = lines.stream().filter(l -> l.startsWith("episode\t")).findFirst().get();
		// Episode fields are episode, startTimeNs and latencyNs, so index 2 is the latency.
		assertTrue(Long.parseLong(episode.split("\t")[2]) >= 200000000L, episode);
		String listener = lines.stream().filter(l -> l.startsWith("listener\tapps.SlowClick$1\t")).findFirst().get();
		String[] fields = listener.split("\t");
		// Listener fields: 1 is the listener class, 2 the class it was registered on, 4 the
		// method, and 6 the duration that must cover the 200 ms.
		assertEquals("javax/swing/AbstractButton", fields[2]);
		assertEquals("actionPerformed", fields[4]);
		assertTrue(Long.parseLong(fields[6]) >= 200000000L, listener);
		// The listener line must come after the episode line it belongs to.
		assertTrue(lines.indexOf(listener) > lines.indexOf(episode));
		// Episodes shorter than the 50 ms filter, the empty one among them, are only counted
		assertTrue(lines.stream().filter(l -> l.startsWith("episode\t")).allMatch(l -> Long.parseLong(l.split("\t")[2]) >= 50000000L));
		assertTrue(Long.parseLong(value(trace, "@LiLa.statistics.profiler.zeroLevelSkippedEpisodes")) >= 1);
		assertTrue(Long.parseLong(value(trace, "@LiLa.statistics.profiler.cnt")) >= 2);
		assertTrue(trace.contains("@LiLa.statistics.profiler.cntBiggerThan.100Ms:\t"));
		// The statistics block is written after the records.
		assertTrue(trace.indexOf("@LiLa.statistics") > trace.indexOf(listener));

		// The sampling, GC and flyby outputs are read and decompressed the same way, each checked
		// only by its first characters.
		assertTrue(AgentRun.text(dir, "samplingOutput.txt").startsWith("$\t#\tnumberOfThreads"));
		assertTrue(AgentRun.text(dir, "GCOutput.txt").startsWith("GCStart\t"));
		assertTrue(AgentRun.text(dir, "flybySamplingOutput.txt").startsWith("$\t#"));

		// Decompress.traverse decompresses the traces of a folder
		File folder = new File(dir, "traverse");
		folder.mkdir();
		File compressed = AgentRun.file(dir, "Output.lht");
		Files.copy(compressed.toPath(), new File(folder, compressed.getName()).toPath());
		// traverse works on a whole folder and must produce the same dc- output that the
		// single-file decompress gave.
		Decompress.traverse(folder.getPath());
		assertEquals(trace, new String(Files.readAllBytes(new File(folder, "dc-" + compressed.getName()).toPath())));

		// TraceLiLaAdapter keeps the episode and listener lines, fields reordered
		File decompressed = new File(dir, "dc-" + AgentRun.file(dir, "Output.lht").getName());
		// adapt writes its result next to its input, under the input path with "new" appended.
		new TraceLiLaAdapter().adapt(decompressed.getPath());
		List<String> adapted = Files.readAllLines(new File(decompressed.getPath() + "new").toPath());
		assertTrue(adapted.contains(String.join("\t", "episode", episode.split("\t")[1], episode.split("\t")[2])));
		// Adapted listener lines keep fields 0, 1, 4, 2, 5 and 6 in that order, so the method name
		// moves before the registering class.
		assertTrue(adapted.contains(String.join("\t", fields[0], fields[1], fields[4], fields[2], fields[5], fields[6])));
		assertTrue(adapted.stream().allMatch(l -> l.startsWith("episode\t") || l.startsWith("listener\t")));
		// Adapting again over a longer earlier output leaves exactly the new lines
		Files.write(new File(decompressed.getPath() + "new").toPath(), (String.join("\n", adapted) + "\nlistener\told\n").getBytes());
		new TraceLiLaAdapter().adapt(decompressed.getPath());
		assertEquals(adapted, Files.readAllLines(new File(decompressed.getPath() + "new").toPath()));
	}

	@Test
	void withoutAnOutputDirectoryTheTraceGoesToTheConsole() throws Exception {
		// With null options the agent argument has no "=" part at all.
		AgentRun run = AgentRun.run((String) null, "apps.SlowClick", "20");
		assertEquals(7, run.exitCode, run.output);
		assertTrue(run.output.contains("@LiLa.env.OutputDirectory:\tnull"));
		assertTrue(run.output.contains("listener\tapps.SlowClick$1\t"), run.output);
		assertTrue(run.output.contains("GCStart\t"));
		assertTrue(run.output.contains("@LiLa.statistics.profiler.zeroLevelSkippedEpisodes"));
	}

	@Test
	void optionsFromAFileExcludeListenersAndDumpLongEpisodes() throws Exception {
		File options = new File(dir, "options.txt");
		// Options in the file are split over several lines and also share a line, so both newlines
		// and spaces act as separators.
		Files.write(options.toPath(), ("/outputTraceDirectory=" + dir + "\n/excludeListeners /addLongEventDumps=100000000\n"
				+ "/printLiLaCostsInDetails\n").getBytes());
		AgentRun run = AgentRun.run("/useLiLaConfigurationFile=" + options, "apps.SlowClick", "200");
		assertEquals(7, run.exitCode, run.output);
		assertTrue(run.output.contains("LagHunter will not instrument listener calls"));

		String trace = AgentRun.text(dir, "Output.lht");
		// The long-episode dump threshold of 100000000 ns (100 ms) is echoed in the trace options.
		assertTrue(trace.contains("@LiLa.options.LiLaStackDumpsOnLongLatency:\t100000000"));
		assertTrue(trace.contains("\nepisode\t"));
		assertFalse(trace.contains("\nlistener\t"), "listener calls are not instrumented");
		assertTrue(trace.contains("@LiLa.costNs.classNum.0:\t"));
		String flyby = AgentRun.text(dir, "flybySamplingOutput.txt");
		assertTrue(flyby.contains("REPORT STARTS\t"));
		assertTrue(flyby.contains("REPORT ENDS\n"));
	}

	static String value(String trace, String key) {
		int at = trace.indexOf(key + ":\t");
		assertTrue(at >= 0, key);
		return trace.substring(at + key.length() + 2, trace.indexOf('\n', at));
	}
}
