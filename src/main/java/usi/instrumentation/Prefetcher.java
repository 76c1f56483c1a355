/*
 * Runs an offline pass that turns a classpath into a cache of instrumented classes, then exits the
 * VM. prefetchObjects splits the classpath and walks each entry. traverse hands every .jar, .zip
 * or .class file to fillClassLocationHash, which fills two static maps keyed by internal class
 * name. unJARAndInstrument then instruments every collected class with PrefetchInstrumenatator and
 * passes the results to CacheLibrary.serialize. Where a class name appears more than once, the
 * first source read wins.
 */
package usi.instrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import usi.asm.util.DateUtils;
import usi.instrumentation.ASMtransformation.PrefetchInstrumenatator;

public class Prefetcher {

	// used as a temporal hash map for handling JARs
	private static HashMap<String, String> classLocation = new HashMap<String, String>();
	/**
	 * Raw class bytes, under the same slash-separated keys as classLocation.
	 */
	private static HashMap<String, byte[]> classContent = new HashMap<String, byte[]>();
	/**
	 * Handles a single archive or a single class file; any exception is printed and swallowed, so
	 * classes read before the failure stay recorded.
	 */
	public static void fillClassLocationHash(String source) {

		try {
			if (source.endsWith(".zip") || source.endsWith(".jar")) {
				// source is an archive.
				ZipFile zipFile = new ZipFile(source);
				for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e
						.hasMoreElements();) {
					ZipEntry currentEntry = e.nextElement();
					if (currentEntry.getName().endsWith(".class")) {
						InputStream currentEntryBytes = zipFile
								.getInputStream(currentEntry);

						ClassReader cr = new ClassReader(currentEntryBytes);
						String className = cr.getClassName();
						// First-seen wins: the same class in a later classpath entry is ignored,
						// so classpath order decides which copy gets instrumented.
						if (Prefetcher.classLocation.get(className) == null) {
							Prefetcher.classLocation.put(className, source);
							// cr.b is the buffer the ClassReader read the whole class into, stored
							// as the class's bytes.
							Prefetcher.classContent.put(className, cr.b);
						}
					}
				}
				zipFile.close();

				return;
			} else {
				// source is not an an archive. It is a simple .class file
				InputStream currentEntryBytes = new FileInputStream(source);

				ClassReader cr = new ClassReader(currentEntryBytes);
				currentEntryBytes.close();
				String className = cr.getClassName();
				if (Prefetcher.classLocation.get(className) == null) {
					Prefetcher.classLocation.put(className, source);
					Prefetcher.classContent.put(className, cr.b);
				}
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static byte[] getResourceAsStream(String className) {
		// Keys come from ClassReader.getClassName, so dotted names are converted, for example
		// java.lang.String to java/lang/String; an unknown class yields null.
		className = className.replace('.', '/');
		
		return classContent.get(className);
	}

	/**
	 * Maps internal class name to its instrumented and original bytes; filled only by
	 * unJARAndInstrument and written out by CacheLibrary.serialize.
	 */
	private static ConcurrentHashMap<String, InstrumentedClassBytes> finalCache = new ConcurrentHashMap<String, InstrumentedClassBytes>();

	private static PrefetchInstrumenatator pInstrumentator = new PrefetchInstrumenatator();

	public static void unJARAndInstrument() {

		 System.out.println("Start time: "+DateUtils.now());
		byte[] instrumentedClass = null;
		// now we iterate through the HashMap and process all entries.
		Iterator<String> it = Prefetcher.classLocation.keySet().iterator();
		while (it.hasNext()) {
			String currentClassName = it.next();
			byte[] clazz = classContent.get(currentClassName);

			// The three exclusion flags from Settings decide what the instrumentor skips; original
			// bytes are kept beside the instrumented ones.
			instrumentedClass = pInstrumentator
					.instrumentClass(clazz, Settings.excludeListener, Settings.excludePaint, Settings.excludeNative);
			finalCache.put(currentClassName, new InstrumentedClassBytes(
					instrumentedClass, clazz, currentClassName, true));
			
			// The leading carriage return redraws one progress line, and the trailing tabs pad
			// over text left from a longer previous entry.
			System.out.print("\rInstrumenting : " + currentClassName + "\t"
					+ Prefetcher.classLocation.get(currentClassName)
					+ "\t\t\t\t\t\t\t\t\t\t\t\t");
		}
		System.out.println("\nEnd time: "+DateUtils.now()+"\n");
		CacheLibrary.serialize(finalCache, LiLa.parentship);
	}

	/**
	 * Depth-first walk: directories recurse and only .jar, .zip and .class files are loaded; other
	 * files are ignored.
	 */
	private static void traverse(File file) {
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				traverse(f);
			}
		} else {
			// It is a file.
			if (file.getName().endsWith(".jar")
					|| file.getName().endsWith(".zip")|| file.getName().endsWith(".class")) {
				fillClassLocationHash(file.getAbsolutePath());
			}
		}

	}

	public static void prefetchObjects(String destinationFile, String CLASSPATH) {

		String[] classpath = parseClasspath(CLASSPATH);

		for (int i = 0; i < classpath.length; i++) {
			traverse(new File(classpath[i]));
		}

		// now we need to so the unJar, instrumentation, and caching.
		unJARAndInstrument();
		// Always exits with status -1 after caching, so this mode never goes on to run the
		// application.
		System.exit(-1);

	}

	/**
	 * Splits on semicolons, sizing the array by counting them first: "a.jar;lib;b.class" has two
	 * semicolons, so three entries. Empty segments are kept.
	 */
	private static String[] parseClasspath(String CLASSPATH) {
		// we already know that CLASSPATH is separated by semicolons.
		// first we find out how many paths there will be.
		int possiblePaths = 0;
		for (int i = 0; i < CLASSPATH.length(); i++) {
			if (CLASSPATH.charAt(i) == ';')
				possiblePaths++;
		}
		String[] path = new String[possiblePaths + 1];

		int count = 0;
		while (CLASSPATH.indexOf(';') >= 0) {
			// while we have semicolons.

			path[count++] = CLASSPATH.substring(0, CLASSPATH.indexOf(';'));
			CLASSPATH = CLASSPATH
					.substring(CLASSPATH.indexOf(';') + 1);
		}
		path[count++] = CLASSPATH; // the last token

		boolean[] exist = new boolean[count];

		boolean stop = false;

		// Every path is checked before anything is loaded; if even one is missing, all are listed
		// with their status and the VM exits.
		for (int i = 0; i < count; i++) {
			File f = new File(path[i]);
			if (f.exists()) {
				exist[i] = true;
			} else {
				stop = true;
				exist[i] = false;
			}
		}

		if (stop) {
			System.out.println("\nClasspaths overview:\n"
					+ "**********************************");

			for (int i = 0; i < count; i++) {
				if (exist[i]) {
					System.out.println("Exists" + "\t\t" + path[i]);
				} else {
					System.out.println("Doesn't exist" + "\t" + path[i]);
				}
			}

			System.out
					.println("**********************************\n"
							+ "Please check that you provide all the classpaths correctly");
			System.exit(-1);
		}
		return path;
	}

}
