/*
 * Checks StaticInsturmentJAR in three ways. instrumentClass adds PrintTime calls to methods
 * selected by their names. main rewrites every jar and class file in the fixed FOLDER while
 * leaving unreadable ones untouched. fullClassInstrument, from both StaticInsturmentJAR and
 * InstrumentUSI, turns a class with native methods into one that still loads. The helpers read
 * test classes already compiled under target/test-classes and list the PrintTime calls a method
 * makes.
 */
package usi.instrumentation.lila.statical;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import usi.instrumentation.ASMtransformation.InstrumentUSI;

class StaticInsturmentJARTest {

	/**
	 * The folder that StaticInsturmentJAR.main processes; the test wipes and rebuilds it.
	 */
	static final File FOLDER = new File("/Users/sampleuser/Desktop/bubblesX");

	static byte[] testClass(String name) throws Exception {
		return Files.readAllBytes(new File("target/test-classes/apps/" + name + ".class").toPath());
	}

	/** The PrintTime methods the given method of the class calls. */
	static List<String> printTimeCalls(byte[] clazz, String method) {
		// Calls are listed in instruction order and repeats are kept, so a hook injected twice
		// would show up twice.
		ClassNode node = new ClassNode();
		new ClassReader(clazz).accept(node, 0);
		List<String> calls = new ArrayList<String>();
		// Every overload with the given name is scanned, in the order the class declares them.
		for (MethodNode mn : node.methods) {
			if (mn.name.equals(method)) {
				for (AbstractInsnNode insn : mn.instructions) {
					if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals("usi/instrumentation/PrintTime")) {
						calls.add(((MethodInsnNode) insn).name);
					}
				}
			}
		}
		return calls;
	}

	@Test
	void nameBasedHooksAreInjected() throws Exception {
		StaticInsturmentJAR instrumenter = new StaticInsturmentJAR();
		byte[] printer = instrumenter.instrumentClass(testClass("LiLaAsynchronousPrinter"), null, true, true, true);
		// The list must be exactly one push call; a missing hook or any extra PrintTime call fails
		// the test.
		assertEquals(List.of("push"), printTimeCalls(printer, "print"));
		byte[] plugin = instrumenter.instrumentClass(testClass("LagHunter"), null, true, true, true);
		assertEquals(List.of("registerCallBack"), printTimeCalls(plugin, "registerCallBack"));
		assertEquals(List.of("getPrefix"), printTimeCalls(plugin, "getTraceFilePrefix"));
		// A class without hooks comes back as it was
		byte[] plain = testClass("SlowClick$2");
		// Byte-for-byte equality shows that a class without hooks is returned unchanged.
		assertArrayEquals(plain, instrumenter.instrumentClass(plain, null, true, true, true));
	}

	@Test
	void theMainRewritesEveryJarAndClassInItsFolder() throws Exception {
		// waitFor makes sure the deletion has finished before the folder is created again.
		new ProcessBuilder("rm", "-rf", FOLDER.getPath()).start().waitFor();
		new File(FOLDER, "lib").mkdirs();
		File jar = new File(FOLDER, "lib/app.jar");
		// This jar holds only a text entry, whose content must survive the rewrite.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("readme.txt"));
			out.write("kept".getBytes());
		}
		// A jar that cannot be opened, and one whose class cannot be read, stay as they were
		File junk = new File(FOLDER, "junk.jar");
		Files.write(junk.toPath(), "not a jar".getBytes());
		File corrupt = new File(FOLDER, "corrupt.jar");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(corrupt))) {
			out.putNextEntry(new ZipEntry("apps/LagHunter.class"));
			out.write(testClass("LagHunter"));
		}
		byte[] corrupted = Files.readAllBytes(corrupt.toPath());
		// The entry's data begins after its 30-byte local header and name; 0xFF is no deflate block
		corrupted[30 + "apps/LagHunter.class".length()] = (byte) 0xFF;
		Files.write(corrupt.toPath(), corrupted);
		// A jar whose class is stored, not deflated (the print hook is injected once a run)
		File stored = new File(FOLDER, "stored.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(stored))) {
			byte[] content = testClass("LiLaAsynchronousPrinter");
			JarEntry entry = new JarEntry("apps/LiLaAsynchronousPrinter.class");
			// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
			// rejects it.
			entry.setMethod(JarEntry.STORED);
			entry.setSize(content.length);
			CRC32 crc = new CRC32();
			crc.update(content);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(content);
		}
		File clazz = new File(FOLDER, "LagHunter.class");
		Files.write(clazz.toPath(), testClass("LagHunter"));

		StaticInsturmentJAR.main(new String[0]);

		try (JarFile rewritten = new JarFile(jar)) {
			assertEquals("kept", new String(rewritten.getInputStream(rewritten.getEntry("readme.txt")).readAllBytes()));
		}
		try (JarFile rewritten = new JarFile(stored)) {
			byte[] printer = rewritten.getInputStream(rewritten.getEntry("apps/LiLaAsynchronousPrinter.class")).readAllBytes();
			assertEquals(List.of("push"), printTimeCalls(printer, "print"));
		}
		// With a null parent, only the rewritten jar and target/classes are visible, so the
		// instrumented class and PrintTime come from there; initializing it runs the verifier and
		// its static setup, and newInstance runs its constructor.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { stored.toURI().toURL(), new File("target/classes").toURI().toURL() }, null)) {
			Class.forName("apps.LiLaAsynchronousPrinter", true, loader).getConstructor().newInstance();
		}
		// The loose class file is rewritten in place.
		assertEquals(List.of("registerCallBack"), printTimeCalls(Files.readAllBytes(clazz.toPath()), "registerCallBack"));
		assertArrayEquals("not a jar".getBytes(), Files.readAllBytes(junk.toPath()));
		assertArrayEquals(corrupted, Files.readAllBytes(corrupt.toPath()));
		// The sorted listing shows that main leaves no extra or temporary files in the folder, and
		// the next line checks the same for lib.
		assertEquals(List.of("LagHunter.class", "corrupt.jar", "junk.jar", "lib", "stored.jar"), List.of(FOLDER.list()).stream().sorted().toList());
		assertEquals(List.of("app.jar"), List.of(new File(FOLDER, "lib").list()));
	}

	@Test
	void aFullyInstrumentedClassWithNativeMethodsPassesTheVerifier() throws Exception {
		byte[] counter = Files.readAllBytes(new File("target/classes/usi/hpc/PerfCounter.class").toPath());
		// The same input goes through both full instrumenters.
		for (byte[] full : List.of(new StaticInsturmentJAR().fullClassInstrument(counter, null), new InstrumentUSI().fullClassInstrument(counter, null))) {
			// A differing result shows that instrumentation actually changed the class.
			assertFalse(Arrays.equals(counter, full));
			File dir = Files.createTempDirectory("full").toFile();
			new File(dir, "usi/hpc").mkdirs();
			Files.write(new File(dir, "usi/hpc/PerfCounter.class").toPath(), full);
			// Loading with initialization through an isolated loader forces verification of the
			// rewritten class, native methods included.
			try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), new File("target/classes").toURI().toURL() }, null)) {
				Class.forName("usi.hpc.PerfCounter", true, loader);
			}
		}
	}
}
