/*
 * Samples the stack of every live thread in a loop and writes the result as tab-separated text
 * records, either to standard output or, compressed in blocks, to the profiler's sampling output
 * stream. run first emits three header lines describing the record layouts, then for each sample a
 * '#' summary line, an '@' line per thread, a '%' line per frame, an '&' flag per thread and a
 * closing '!' timestamp. performPrint fills one static buffer without synchronization, so lines
 * are appended in call order.
 */
package usi.bubbles;

import java.io.IOException;
import java.lang.Thread.State;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import usi.compress.QuickLZ;
import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.Profiler;

public class Sampling implements Runnable {
	/**
	 * Headroom above BUF_SIZE: the flush happens only after a line pushes the fill past BUF_SIZE,
	 * and 10002000 - 10000000 leaves 2000 bytes for that line.
	 */
	private static int MAX_ALLOWED_BUF_SIZE = 10002000;
	private static int currentBufSize;
	private static byte[] currentBuf;

	private static int BUF_SIZE = 10000000;

	/**
	 * Without a file handler each line goes straight to stdout. Otherwise bytes accumulate until
	 * the fill exceeds BUF_SIZE or EpisodeTracker.shutdownFlag is set; then the filled part is
	 * passed to QuickLZ.compress with argument 3 and written as one length-prefixed block.
	 */
	public static void performPrint(String line) {
		if (Profiler.outputTraceSamplingFileHandler == null) {
			System.out.print(line);
		} else {
			try {
				// getBytes uses the platform default charset, so the buffered byte count can
				// exceed the character count.
				byte[] lineByte = line.getBytes();
				for (int i = 0; i < lineByte.length; i++) {
					currentBuf[currentBufSize++] = lineByte[i];
				}

				if (currentBufSize <= BUF_SIZE && !EpisodeTracker.shutdownFlag) {
					return;
				} else {
					// Only the filled part is copied, so compress never sees stale bytes from
					// earlier blocks.
					byte[] tempBuf = new byte[currentBufSize];
					System.arraycopy(currentBuf, 0, tempBuf, 0, currentBufSize);

					byte[] compressed = QuickLZ.compress(tempBuf, 3);

					// 4-byte big-endian length prefix, then the compressed block
					Profiler.outputTraceSamplingFileHandler.write((compressed.length >> 24) & 0xFF);
					// A 70000-byte block (0x00011170) is prefixed with the bytes 00 01 11 70.
					Profiler.outputTraceSamplingFileHandler.write((compressed.length >> 16) & 0xFF);
					Profiler.outputTraceSamplingFileHandler.write((compressed.length >> 8) & 0xFF);
					Profiler.outputTraceSamplingFileHandler.write(compressed.length & 0xFF);

					Profiler.outputTraceSamplingFileHandler.write(compressed);
					Profiler.outputTraceSamplingFileHandler.flush();

					currentBufSize = 0;
				}
			} catch (IOException ex) {
				System.out.println("Sampling profiler: Could not write into the output file. Fatal error.");
				// The block is lost; the buffer starts over so later lines still fit in it.
				currentBufSize = 0;
			}
		}
	}

	public Random tick = new Random();

	/**
	 * Each Thread.State has its own bit; the two convert methods map a state to exactly one of
	 * these values.
	 */
	private long RUNNABLE = 0x00000004;
	private long BLOCKED = 0x00000400;
	private long WAIT_INDEFINITELY = 0x00000010;
	private long WAIT_WITH_TIME = 0x00000020;
	private long TERMINATED = 0x00000002;
	private long NEW = 0x00000001;

	public long convertState(java.lang.Thread.State t) {
		long intValue = 0;

		if (t.equals(State.BLOCKED))
			intValue += BLOCKED;

		if (t.equals(State.WAITING))
			intValue += WAIT_INDEFINITELY;

		if (t.equals(State.TIMED_WAITING))
			intValue += WAIT_WITH_TIME;

		if (t.equals(State.RUNNABLE))
			intValue += RUNNABLE;

		if (t.equals(State.NEW))
			intValue += NEW;

		if (t.equals(State.TERMINATED))
			intValue += TERMINATED;

		return intValue;
	}

	/**
	 * Same mapping as convertState but in hex, so BLOCKED gives "400"; run appends "h" to mark it.
	 */
	public String convertStateHex(java.lang.Thread.State t) {
		long intValue = 0;

		if (t.equals(State.BLOCKED))
			intValue += BLOCKED;

		if (t.equals(State.WAITING))
			intValue += WAIT_INDEFINITELY;

		if (t.equals(State.TIMED_WAITING))
			intValue += WAIT_WITH_TIME;

		if (t.equals(State.RUNNABLE))
			intValue += RUNNABLE;

		if (t.equals(State.NEW))
			intValue += NEW;

		if (t.equals(State.TERMINATED))
			intValue += TERMINATED;

		return Long.toHexString(intValue);
	}

	@Override
	public void run() {
		performPrint("$\t#\tnumberOfThreads\tthreadID\tthreadName\tcurrentEpisode\tcurrentTime\n");
		performPrint("$\t@\tthreadStackSize\tthreadStateInHex\tthreadStateInDec\tthreadName\tthreadID\n");
		performPrint("$\t%\tmethodName\tdeclaringClassName\n");

		String lookup = "usi.instrumentation";
		boolean inLiLa = false;

		while (!EpisodeTracker.killProfilers) {
			try {
				// For a positive draw the pause is under samplingRatio/1000 ms, e.g. under 50 ms
				// for a ratio of 50000; any exception in a round is swallowed and the loop goes
				// on.
				Thread.sleep(tick.nextLong() % EpisodeTracker.samplingRatio / 1000L);

				// One snapshot per sample; threads started after this call appear only in the next
				// sample.
				Map<Thread, StackTraceElement[]> stack = Thread.getAllStackTraces();
				Set<Thread> keys = stack.keySet();

				String overall = "#\t" + keys.size() + "\t" + Thread.currentThread().getId() + "\t" + Thread.currentThread().getName() + "\t0\t"
						+ System.nanoTime() + "\n";
				performPrint(overall);

				for (Thread current : keys) {
					inLiLa = false;

					StackTraceElement[] stackDump = stack.get(current);
					String threadLine = "@\t" + stackDump.length + "\t" + convertStateHex(current.getState()) + "h\t" + convertState(current.getState())
							+ "\t" + current.getName() + "\t" + current.getId() + "\n";
					performPrint(threadLine);

					for (int i = 0; i < stackDump.length; i++) {
						// Class names take JVM descriptor form, so java.lang.Thread is written as
						// Ljava/lang/Thread;.
						String stackLine = "%\t" + stackDump[i].getMethodName() + "\t" + "L" + stackDump[i].getClassName().replace('.', '/') + ";\n";
						// A thread is flagged when any frame's class name contains
						// usi.instrumentation.
						if (stackDump[i].getClassName().contains(lookup)) {
							inLiLa = true;
						}
						performPrint(stackLine);
					}
					if (inLiLa) {
						performPrint("&\ttrue\n");
					} else {
						performPrint("&\tfalse\n");
					}
				}
				performPrint("!\t" + System.nanoTime() + "\n");
			} catch (Exception ex) {
			}
		}

	}

	static {
		// Allocated once when the class loads and reused for every block after each flush.
		currentBuf = new byte[MAX_ALLOWED_BUF_SIZE];
		currentBufSize = 0;
	}

}
