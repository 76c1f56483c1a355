/*
 * Runs apps.PluginApp under the agent through AgentRun, with the trace directory set to a
 * temporary folder, then checks both what the program printed and the Output.lht trace it left
 * there.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usi.AgentRun;

/**
 * The hooks a profiled program's plug-in classes get: LagHunter's callback and trace prefix, and
 * LiLaAsynchronousPrinter's print.
 */
class PluginIT {

	@Test
	void thePluginIsToldAboutLongEpisodesAndCallsAndPrintsIntoTheTrace(@TempDir File dir) throws Exception {
		// /addLongEventDumps sets the long-episode threshold; the episode line matched below needs
		// at least nine digits, as the threshold 100000000 has.
		AgentRun run = AgentRun.run("/outputTraceDirectory=" + dir + " /addLongEventDumps=100000000", "apps.PluginApp");
		assertEquals(0, run.exitCode, run.output);
		String trace = AgentRun.file(dir, "Output.lht").getPath();
		// The prefix the plug-in receives is the trace path with the file name cut off, so it ends
		// at the directory separator; the trailing newline makes it match the whole printed value.
		assertTrue(run.output.contains("prefix=" + trace.substring(0, trace.length() - "Output.lht".length()) + "\n"), run.output);
		assertTrue(run.output.contains("notifications=[registered, "), run.output);
		assertTrue(run.output.contains("listener apps.PluginApp$1 actionPerformed 1"), run.output);
		// (?s) lets .* run across lines, so the episode line may appear anywhere in the output.
		assertTrue(run.output.matches("(?s).*episode \\d{9,}.*"), run.output);
		String text = AgentRun.text(dir, "Output.lht");
		// Each print reaches the trace as a tab-separated line: the word print, a number, then the
		// text.
		assertTrue(text.matches("(?s).*\nprint\t\\d+\tprinted-by-the-program\n.*"));
		assertTrue(text.matches("(?s).*\nprint\t\\d+\tprinted-in-a-short-episode\n.*"), text);
	}
}
