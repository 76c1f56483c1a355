/*
 * Checks the class instrumentation cache the agent writes next to a .lic file and its -parentship
 * companion, by comparing the instrumentation counters in the traces of successive runs. profile
 * runs SlowClick against a given class path with a zero filter threshold and returns the
 * decompressed trace. count reads a statistic and treats a missing one as zero. list prints the
 * cache contents through /listCachedClasses. The tests cover reuse, reinstrumenting a changed
 * class, broken or unwritable caches, forced rewriting, and filling the cache ahead of time from a
 * jar and a folder.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

import usi.AgentRun;

/**
 * The class instrumentation cache: reuse across runs, version check, forced rewrite, listing,
 * building ahead of time, and printing its parentship file.
 */
class CacheIT {

	@TempDir
	File dir;

	/**
	 * The SlowClick class and its three inner classes, the files copyApp copies and the cache must
	 * list.
	 */
	static final String[] APP = {"SlowClick", "SlowClick$1", "SlowClick$2", "SlowClick$3"};

	/**
	 * Copies the app into dir/classes/apps and returns dir/classes, so the result can serve as a
	 * class path and its files can be changed without touching the build output.
	 */
	File copyApp() throws Exception {
		File classes = new File(dir, "classes/apps");
		classes.mkdirs();
		for (String name : APP) {
			Files.copy(new File(AgentRun.TEST_CLASSES, "apps/" + name + ".class").toPath(), new File(classes, name + ".class").toPath());
		}
		return classes.getParentFile();
	}

	String profile(String options, File classes) throws Exception {
		// A fresh traces folder per call keeps AgentRun.file from finding two Output.lht files
		// when one test profiles twice.
		File traces = Files.createTempDirectory(dir.toPath(), "traces").toFile();
		AgentRun run = AgentRun.run(new ArrayList<String>(), "/outputTraceDirectory=" + traces + " /filterThreshold=0 " + options, classes.getPath(),
				"apps.SlowClick", "0");
		assertEquals(7, run.exitCode, run.output);
		return AgentRun.text(traces, "Output.lht");
	}

	/**
	 * Counters that the agent did not write count as 0, e.g. fromCache.cnt on a first run.
	 */
	static long count(String trace, String key) {
		return trace.contains(key + ":\t") ? Long.parseLong(AgentIT.value(trace, key)) : 0;
	}

	static String list(File cache) throws Exception {
		// Listing with "-version" as the main class must end with exit code 0, unlike the 255 of
		// /help.
		AgentRun run = AgentRun.run("/classCache=" + cache + " /listCachedClasses", "-version");
		assertEquals(0, run.exitCode, run.output);
		return run.output;
	}

	@Test
	void aSecondRunTakesItsClassesFromTheCacheWrittenByTheFirst() throws Exception {
		File cache = new File(dir, "classes.lic");
		String first = profile("/classCache=" + cache, new File(AgentRun.TEST_CLASSES));
		long created = count(first, "@LiLa.statistics.instrumentation.createCacheNode.cnt");
		// On the first run every created node must end up in the cache and none can come from it.
		assertEquals(created, count(first, "@LiLa.statistics.profiler.numClassesInCache"));
		assertEquals(0, count(first, "@LiLa.statistics.instrumentation.fromCache.cnt"));
		assertTrue(new File(cache.getPath() + "-parentship").length() > 0);

		String second = profile("/classCache=" + cache, new File(AgentRun.TEST_CLASSES));
		// The second run must reuse much of the first: with 400 nodes created earlier it needs
		// more than 200 loaded from the cache and fewer than 40 newly created.
		assertTrue(count(second, "@LiLa.statistics.instrumentation.fromCache.cnt") > created / 2, second);
		assertTrue(count(second, "@LiLa.statistics.instrumentation.createCacheNode.cnt") < created / 10, second);
		assertTrue(second.contains("\nlistener\tapps.SlowClick$1\t"));

		String listing = list(cache);
		assertTrue(listing.startsWith("ClassName\tInstrumentedVersionSize\tOriginalVersionSize\n"), listing);
		long original = new File(AgentRun.TEST_CLASSES, "apps/SlowClick$1.class").length();
		// Each listing row is name, instrumented size and original size; the original size must
		// equal the class file's length in bytes.
		assertTrue(listing.matches("(?s).*\napps/SlowClick\\$1\t\\d+\t" + original + "\n.*"), listing);

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// deserializeParentship prints to System.out, so stdout is captured here and restored in
		// finally even if the call throws.
		System.setOut(new PrintStream(printed));
		try {
			PrintoutParentship.deserializeParentship(cache.getPath() + "-parentship");
		} finally {
			System.setOut(console);
		}
		// Each printed line names a class followed by its superclasses, each with a trailing ", ".
		assertTrue(printed.toString().contains("javax/swing/JButton: javax/swing/AbstractButton, javax/swing/JComponent, java/awt/Container, java/awt/Component, \n"),
				printed.toString());
	}

	@Test
	void theClassCheckReinstrumentsAChangedClass() throws Exception {
		File classes = copyApp();
		File cache = new File(dir, "check.lic");
		profile("/classCache=" + cache, classes);

		File listener = new File(classes, "apps/SlowClick$1.class");
		ClassNode node = new ClassNode();
		new ClassReader(Files.readAllBytes(listener.toPath())).accept(node, 0);
		// Adding a public int field changes the class bytes and their length without touching any
		// method, which is why the ClassWriter below needs no frame or max recomputation (flag 0).
		node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC, "added", "I", null, null));
		ClassWriter writer = new ClassWriter(0);
		node.accept(writer);
		Files.write(listener.toPath(), writer.toByteArray());

		// With /classCheck the cached copy of the changed class must be compared, found stale and
		// rebuilt.
		String checked = profile("/classCache=" + cache + " /classCheck", classes);
		assertTrue(count(checked, "@LiLa.statistics.instrumentation.verCheck.cnt") > 0);
		assertTrue(count(checked, "@LiLa.statistics.instrumentation.withVerCheck.cnt") > 0);
		assertTrue(count(checked, "@LiLa.statistics.instrumentation.createCacheNode.cnt") >= 1);
		assertTrue(checked.contains("\nlistener\tapps.SlowClick$1\t"));
		// The cache row for the changed class must now record the new, larger original size.
		assertTrue(list(cache).matches("(?s).*\napps/SlowClick\\$1\t\\d+\t" + listener.length() + "\n.*"));
	}

	@Test
	void anUnreadableCacheStopsTheRunUnlessItsRewriteIsForced() throws Exception {
		File cache = new File(dir, "broken.lic");
		Files.write(cache.toPath(), "not a cache".getBytes());
		AgentRun stopped = AgentRun.run("/classCache=" + cache, "apps.SlowClick", "0");
		// A cache file that exists but cannot be read ends the run with 255 before the program
		// starts.
		assertEquals(255, stopped.exitCode);
		assertTrue(stopped.output.contains("The class instrumentation cache exists but couldn't be accessed. VM will abort."));

		// /forceClassCacheRewrite replaces the unreadable file with a real cache that lists the
		// app.
		AgentRun forced = AgentRun.run("/classCache=" + cache + " /forceClassCacheRewrite", "apps.SlowClick", "0");
		assertEquals(7, forced.exitCode, forced.output);
		assertTrue(list(cache).contains("\napps/SlowClick\t"));
	}

	@Test
	void aCacheThatCannotBeWrittenEndsTheRunWithAnError() throws Exception {
		// The cache's parent folder does not exist, so the cache cannot be written and the run
		// ends with 255.
		AgentRun run = AgentRun.run("/classCache=" + dir + "/missing/folder.lic", "apps.SlowClick", "0");
		assertEquals(255, run.exitCode);
		assertTrue(run.output.contains("Couldn't write output class library file due to file write protection."));
	}

	@Test
	void classesInstrumentedAheadOfTimeServeALaterRun() throws Exception {
		File classes = copyApp();
		File jar = new File(dir, "app.jar");
		// The app is split so that SlowClick and SlowClick$1 come from a jar and the other two
		// from a plain folder, and both kinds of path entry get instrumented.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String name : new String[] {"SlowClick", "SlowClick$1"}) {
				out.putNextEntry(new JarEntry("apps/" + name + ".class"));
				out.write(Files.readAllBytes(new File(classes, "apps/" + name + ".class").toPath()));
			}
		}
		File folder = new File(dir, "folder");
		new File(folder, "apps").mkdirs();
		for (String name : new String[] {"SlowClick$2", "SlowClick$3"}) {
			Files.copy(new File(classes, "apps/" + name + ".class").toPath(), new File(folder, "apps/" + name + ".class").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		File cache = new File(dir, "ahead.lic");
		// Paths in /instrumentClassesOnPath are separated by ";"; with "-version" no program runs,
		// so any cache entries here come only from those paths.
		AgentRun prefetch = AgentRun.run("/outputTraceDirectory=" + dir + " /classCache=" + cache + " /instrumentClassesOnPath=" + jar + ";"
				+ folder, "-version");
		assertFalse(prefetch.output.contains("Couldn't write"), prefetch.output);
		assertFalse(prefetch.output.contains("Exception"), prefetch.output);
		assertTrue(new File(cache.getPath() + "-parentship").length() > 0);
		String listing = list(cache);
		for (String name : APP) {
			assertTrue(listing.contains("\napps/" + name + "\t"), listing);
		}

		String trace = profile("/classCache=" + cache, classes);
		// The later run must load at least all four app classes from the cache built ahead of
		// time.
		assertTrue(count(trace, "@LiLa.statistics.instrumentation.fromCache.cnt") >= APP.length);
		assertTrue(trace.contains("\nlistener\tapps.SlowClick$1\t"));
	}
}
