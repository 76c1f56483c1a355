/*
 * Runs the agent once with /enablePerfCounter and once with /enablePerfmon2 on counter event 7,
 * each time into its own traces folder. It checks that episode records then carry a sixth field,
 * hpcCounterDelta, with a positive value.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usi.AgentRun;

/**
 * Hardware counter differences in the episode records, read through the JNI stand-in.
 */
class CountersIT {

	@Test
	void episodesCarryTheCounterDifference(@TempDir File dir) throws Exception {
		// Puts the folder named by the native.dir property after the JDK's lib folder on the boot
		// library path of the child JVM.
		String bootLibraries = "-Dsun.boot.library.path=" + System.getProperty("java.home") + "/lib:" + System.getProperty("native.dir");
		for (String counter : new String[] {"/enablePerfCounter", "/enablePerfmon2"}) {
			File traces = Files.createTempDirectory(dir.toPath(), "traces").toFile();
			AgentRun run = AgentRun.run(Arrays.asList(bootLibraries), "/outputTraceDirectory=" + traces + " " + counter
					+ " /setHPCEvent=7 /filterThreshold=50000000", AgentRun.TEST_CLASSES, "apps.SlowClick", "100");
			assertEquals(7, run.exitCode, run.output);
			String trace = AgentRun.text(traces, "Output.lht");
			assertTrue(trace.contains("$\tepisode\tstartTimeNs\tlatencyNs\tinstrumentationNs\tthreadName\thpcCounterDelta\n"));
			// Takes the first episode record, the text after the first "\nepisode\t", up to its
			// line end.
			String episode = trace.substring(trace.indexOf("\nepisode\t") + 1);
			String[] fields = episode.substring(0, episode.indexOf('\n')).split("\t");
			assertEquals(6, fields.length, episode);
			// Field 5 is hpcCounterDelta, which must be positive over an episode of at least 50
			// ms.
			assertTrue(Long.parseLong(fields[5]) > 0, episode);
		}
	}
}
