package usi.instrumentation;

import java.io.Serializable;

/**
 * One entry of the class instrumentation cache: the instrumented and the original bytes of a class.
 */
public class InstrumentedClassBytes implements Serializable {

	/**
	 * Changing this makes cache files serialized with the current value unreadable
	 * (InvalidClassException).
	 */
	private static final long serialVersionUID = 4305238212734512791L;

	private byte[] instrumented;
	private byte[] original;
	private String className;
	//true for classes instrumented ahead of time by the Prefetcher
	private boolean prefetched;

	public InstrumentedClassBytes(byte[] instrumented, byte[] original, String className, boolean prefetched) {
		this.instrumented = instrumented;
		this.original = original;
		this.className = className;
		this.prefetched = prefetched;
	}

	/**
	 * The arrays are returned as held, not copied.
	 */
	public byte[] getInstrumented() {
		return instrumented;
	}

	public byte[] getOriginal() {
		return original;
	}

	//The line ClassLibraryPrinter lists: ClassName, InstrumentedVersionSize, OriginalVersionSize
	@Override
	public String toString() {
		// Sizes are in bytes, tab-separated, e.g. a class of 1536 bytes instrumented to 2048 lists
		// 2048 then 1536.
		return className + "\t" + instrumented.length + "\t" + original.length;
	}
}
