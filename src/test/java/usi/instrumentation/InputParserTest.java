/*
 * Checks that InputParser.parseInput turns an option string, or a file of options, into values on
 * the static fields of EpisodeTracker and Settings, and that hasInputCollisions judges the result.
 * Those fields are shared by every test, so defaults() resets the ones the collision check reads
 * before each test, and the collision loop calls it again before each case.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputParserTest {

	/**
	 * Without this reset, a server or output directory set by one test would carry into the next
	 * and change what hasInputCollisions reports.
	 */
	@BeforeEach
	void defaults() {
		EpisodeTracker.enablePerfmon2 = false;
		EpisodeTracker.enablePerfCounter = false;
		EpisodeTracker.server = null;
		EpisodeTracker.outputTraceDirectory = null;
		Settings.parseOutputFile = false;
		Settings.instrumentClassesOnPath = false;
		Settings.uploadParentship = false;
		Settings.classFile = null;
	}

	@Test
	void optionsSetTheSettingsTheAgentReads() throws Exception {
		// Options are separated by whitespace; the double space after the first option shows that
		// a run of blanks is accepted.
		InputParser.parseInput("/filterThreshold=5000  /addLongEventDumps=9000 /excludePaints /printLiLaCosts /server=h /userName=u"
				+ " /password=p /remoteTraceDirectory=d /createRemoteTraceDirectory /outputTraceDirectory=o /samplingRate=2000"
				+ " /listCachedClasses /classCache=c /instrumentClassesOnPath=a.jar;b /excludeDecisionCache");
		assertEquals(5000, EpisodeTracker.filterThreshold);
		// One option feeds two thresholds: /addLongEventDumps sets the value in both Settings and
		// EpisodeTracker.
		assertEquals(9000, Settings.longLatencyThreshold);
		assertEquals(9000, EpisodeTracker.longLatencyThreshold);
		assertTrue(Settings.excludePaint);
		assertTrue(Settings.printLiLaCosts && EpisodeTracker.printLiLaCosts);
		assertEquals("h", EpisodeTracker.server);
		assertEquals("u", EpisodeTracker.userName);
		assertEquals("p", EpisodeTracker.password);
		assertEquals("d", EpisodeTracker.remoteTraceDirectory);
		// The /createRemoteTraceDirectory flag is stored as the int 1, not as a boolean.
		assertEquals(1, EpisodeTracker.createDirectory);
		assertEquals("o", EpisodeTracker.outputTraceDirectory);
		assertEquals(2000, EpisodeTracker.samplingRatio);
		// /listCachedClasses shows up as Settings.parseOutputFile.
		assertTrue(Settings.parseOutputFile);
		// The listing reads the cache file, whichever order the two options come in
		assertEquals("c", Settings.parseOutputFileName);
		// The class path is kept verbatim, semicolon included, and is not split here.
		assertEquals("a.jar;b", Settings.CLASSPATH);
		// A flag can also switch a setting off: /excludeDecisionCache clears decisionCache.
		assertFalse(Settings.decisionCache);
		// /listCachedClasses and /instrumentClassesOnPath each collide when given alone in
		// collidingOptions, yet here, with a server and the other options set, no collision is
		// reported.
		assertFalse(InputParser.hasInputCollisions());
	}

	@Test
	void aConfigurationFileAddsItsOptions(@TempDir File dir) throws Exception {
		File file = new File(dir, "options");
		Files.write(file.toPath(), "/text=fromFile\n/samplingMaxStackDepth=12\n".getBytes());
		// The file holds one option per line, and its options apply together with those on the
		// command line.
		InputParser.parseInput("/useLiLaConfigurationFile=" + file + " /classCheck");
		assertEquals("fromFile", Settings.text);
		// /samplingMaxStackDepth lands in EpisodeTracker.stackDepth.
		assertEquals(12, EpisodeTracker.stackDepth);
		assertTrue(Settings.classVersionCheckSelected);
	}

	@Test
	void badOptionsThrow() {
		// An unknown name, here a misspelling, is rejected rather than ignored.
		assertThrows(InvalidInputArgument.class, () -> InputParser.parseInput("/filterThreshhold=1"));
		// A flag option must not be given a value.
		assertThrows(InvalidInputArgument.class, () -> InputParser.parseInput("/excludePaints=yes"));
		// An option that needs a value fails when it has none.
		assertThrows(InvalidInputArgument.class, () -> InputParser.parseInput("/classCache"));
		// A hex number is not accepted, and the NumberFormatException is thrown as it is, not
		// wrapped in InvalidInputArgument.
		assertThrows(NumberFormatException.class, () -> InputParser.parseInput("/setHPCEvent=0x10"));
		// A configuration file that cannot be read surfaces as an IOException.
		assertThrows(IOException.class, () -> InputParser.parseInput("/useLiLaConfigurationFile=/no/such/file"));
	}

	@Test
	void collidingOptions() throws Exception {
		// Each string is enough on its own to make hasInputCollisions true.
		String[] collisions = {"/enablePerfmon2 /enablePerfCounter", "/listCachedClasses", "/instrumentClassesOnPath=x",
				"/uploadParentship", "/server=localhost"};
		for (String options : collisions) {
			defaults();
			InputParser.parseInput(options);
			assertTrue(InputParser.hasInputCollisions(), options);
		}
		defaults();
		// A null option string is accepted and, with the defaults, leaves nothing colliding.
		InputParser.parseInput(null);
		assertFalse(InputParser.hasInputCollisions());
	}
}
