package usi.instrumentation.ASMtransformation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import usi.instrumentation.CustomClassLoader;
import usi.instrumentation.Prefetcher;

/**
 * Instruments the classes the Prefetcher collected, as the agent does when they load. The
 * listener, paint and native analyses read the other collected classes through the loader below.
 */
public class PrefetchInstrumenatator {

	private InstrumentUSI instrumenter = new InstrumentUSI();

	//Serves the prefetched class files first, then whatever the system class path holds
	private ClassLoader prefetchedClasses = new CustomClassLoader(new URL[0]) {
		@Override
		public InputStream getResourceAsStream(String name) {
			// Only class files are looked up among the prefetched bytes; other resources go
			// straight to the loader.
			if (name.endsWith(".class")) {
				// Cuts the 6-character ".class" ending: "a/B.class" is looked up as "a/B".
				byte[] clazz = Prefetcher.getResourceAsStream(name.substring(0, name.length() - 6));
				if (clazz != null) return new ByteArrayInputStream(clazz);
			}
			return super.getResourceAsStream(name);
		}
	};

	public byte[] instrumentClass(byte[] clazz, boolean excludeListener, boolean excludePaint, boolean excludeNative) {
		return instrumenter.instrumentClass(clazz, prefetchedClasses, excludeListener, excludePaint, excludeNative);
	}
}
