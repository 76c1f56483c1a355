/*
 * Returns the bytes a class loads with: a cache hit gives the stored instrumented version, and a
 * miss runs InstrumentUSI with the Settings exclusion flags and stores the result under the class
 * name. The version-checked path also compares the stored original bytes with the loaded ones and
 * instruments again when they differ. Each step adds its count, total and maximum time in
 * nanoseconds to Profile.
 */
package usi.instrumentation;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import usi.instrumentation.ASMtransformation.InstrumentUSI;

/**
 * Instruments a class being loaded, or takes it from the class instrumentation cache, and keeps
 * the Profile timings of each step.
 */
public class InstrumentClass {

	public byte[] instrumentClassWithoutVersionCheck(byte[] classfileBuffer, String className, ClassLoader loader,
			ConcurrentHashMap<String, InstrumentedClassBytes> cache, InstrumentUSI currentInst) {
		InstrumentedClassBytes cached = cache.get(className);
		// The original bytes are not compared here, so a class whose file changed still gets the
		// instrumented bytes stored for its old version.
		if (cached != null) {
			return fromCache(cached);
		}
		return createCacheNode(classfileBuffer, className, loader, cache, currentInst);
	}

	//A cached class counts only if its original bytes are the bytes being loaded; otherwise the
	//class is instrumented again and its entry replaced
	public byte[] instrumentClassWithVersionCheck(byte[] classfileBuffer, String className, ClassLoader loader,
			ConcurrentHashMap<String, InstrumentedClassBytes> cache, InstrumentUSI currentInst) {
		InstrumentedClassBytes cached = cache.get(className);
		if (cached != null) {
			Profile.versionCheckCount++;
			Profile.versionCheckStartTime = System.nanoTime();
			// Only hits are compared and timed; for example, a stored 1200-byte original that
			// differs from the loaded bytes in one byte fails the check and falls through to
			// createCacheNode, whose put replaces the entry.
			boolean sameVersion = Arrays.equals(cached.getOriginal(), classfileBuffer);
			Profile.versionCheckStopTime = System.nanoTime();
			long time = Profile.versionCheckStopTime - Profile.versionCheckStartTime;
			Profile.versionCheckTotalTime += time;
			if (time > Profile.versionCheckMaxTime) Profile.versionCheckMaxTime = time;
			if (sameVersion) {
				return fromCache(cached);
			}
		}
		return createCacheNode(classfileBuffer, className, loader, cache, currentInst);
	}

	private byte[] fromCache(InstrumentedClassBytes cached) {
		Profile.fromCacheCount++;
		Profile.fromCacheStartTime = System.nanoTime();
		byte[] instrumented = cached.getInstrumented();
		Profile.fromCacheStopTime = System.nanoTime();
		long time = Profile.fromCacheStopTime - Profile.fromCacheStartTime;
		Profile.fromCacheTotalTime += time;
		if (time > Profile.fromCacheMaxTime) Profile.fromCacheMaxTime = time;
		return instrumented;
	}

	private byte[] createCacheNode(byte[] classfileBuffer, String className, ClassLoader loader,
			ConcurrentHashMap<String, InstrumentedClassBytes> cache, InstrumentUSI currentInst) {
		Profile.createCacheNodeCount++;
		Profile.createCacheNodeStartTime = System.nanoTime();
		byte[] instrumented = currentInst.instrumentClass(classfileBuffer, loader, Settings.excludeListener, Settings.excludePaint,
				Settings.excludeNative);
		// The entry is marked as not prefetched, and the timed span covers both the
		// instrumentation and the put.
		cache.put(className, new InstrumentedClassBytes(instrumented, classfileBuffer, className, false));
		Profile.createCacheNodeStopTime = System.nanoTime();
		long time = Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime;
		Profile.createCacheNodeTotalTime += time;
		if (time > Profile.createCacheNodeMaxTime) Profile.createCacheNodeMaxTime = time;
		return instrumented;
	}
}
