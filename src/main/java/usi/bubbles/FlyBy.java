/*
 * Samples the stack traces of every live thread at a fixed delay into a ring buffer and later
 * writes them out as a tab-separated text report. run fills the parallel static arrays time and
 * stack at slot counter and sets filledOnce when counter wraps. dumpStack walks the stored slots
 * in order, prints one record group per sample and then resets counter and filledOnce. All output
 * goes through performPrint, which prints to stdout when no trace file handle exists and otherwise
 * collects bytes into a static buffer that it writes as length-prefixed QuickLZ blocks.
 */
package usi.bubbles;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import usi.compress.QuickLZ;
import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.Profiler;

public class FlyBy implements Runnable{
	/**
	 * The 2000 bytes above BUF_SIZE give room for the line that pushes the byte count past the
	 * flush threshold.
	 */
	private static int MAX_ALLOWED_BUF_SIZE=10002000;
	private static int currentBufSize=0;
	private static byte[] currentBuf=new byte[MAX_ALLOWED_BUF_SIZE];
	private static int BUF_SIZE=10000000;
	public static java.util.Random tick=new java.util.Random();	
	/**
	 * Bit values written for thread states; each Thread.State matches exactly one of these, so
	 * convertState yields a single bit, e.g. TIMED_WAITING gives 32 and convertStateHex gives
	 * "20".
	 */
	private static long RUNNABLE=0x4;
	private static long BLOCKED=0x400;
	private static long WAIT_INDEFINITELY=0x10;
	private static long WAIT_WITH_TIME=0x20;
	private static long TERMINATED=0x2;
	private static long NEW=0x1;
	/**
	 * The slot at index counter is the next one run writes, and filledOnce records that counter
	 * has wrapped to 0 at least once.
	 */
	static long[] time = new long[(int) (EpisodeTracker.bufferSize)];
	static int counter = 0;
	@SuppressWarnings("unchecked")
	static Map<Thread, StackTraceElement[]>[] stack = new HashMap[(int) (EpisodeTracker.bufferSize)];
	private static boolean filledOnce = false;
	@SuppressWarnings("deprecation")
	//synchronized: to prevent multiple threads clobbering each others' output
	public static synchronized void performPrint(String line){
		if (Profiler.outputTraceFlybySamplingFileHandler==null){
			System.out.print(line);
		}
		else{
			try {
				byte[] lineByte=line.getBytes();
				for (int i=0;i<lineByte.length;i++){
					currentBuf[currentBufSize++]=lineByte[i];
				}
				// A block is also flushed whenever the shutdown flag is set, so lines written
				// during shutdown reach the file without waiting for BUF_SIZE.
				if (currentBufSize>BUF_SIZE || EpisodeTracker.shutdownFlag){
					byte[] tempBuf=new byte[currentBufSize];
					System.arraycopy(currentBuf, 0, tempBuf, 0, currentBufSize);
					byte[] compressed=QuickLZ.compress(tempBuf, 3);
					// Each block starts with its compressed length as four big-endian bytes, e.g.
					// 300 is written as 0, 0, 1, 44.
					Profiler.outputTraceFlybySamplingFileHandler.write((compressed.length>>24) & 0xFF);
					Profiler.outputTraceFlybySamplingFileHandler.write((compressed.length>>16) & 0xFF);
					Profiler.outputTraceFlybySamplingFileHandler.write((compressed.length>>8) & 0xFF);
					Profiler.outputTraceFlybySamplingFileHandler.write((compressed.length) & 0xFF);
					Profiler.outputTraceFlybySamplingFileHandler.write(compressed);
					Profiler.outputTraceFlybySamplingFileHandler.flush();
					currentBufSize=0;
				}
			} catch (IOException ex) {
				System.out.println("FlyBy: Could not write into the output file. Fatal error.");
				// The block is lost; the buffer starts over so later lines still fit in it.
				currentBufSize=0;
			}
		}
	}
	public static long convertState (Thread.State t){
		long intValue=0;
		if (t.equals(Thread.State.BLOCKED)) intValue+=BLOCKED;
		if (t.equals(Thread.State.WAITING)) intValue+=WAIT_INDEFINITELY;
		if (t.equals(Thread.State.TIMED_WAITING)) intValue+=WAIT_WITH_TIME;
		if (t.equals(Thread.State.RUNNABLE)) intValue+=RUNNABLE;
		if (t.equals(Thread.State.NEW)) intValue+=NEW;
		if (t.equals(Thread.State.TERMINATED)) intValue+=TERMINATED;
		return intValue;
	}
	public static String convertStateHex (Thread.State t){
		long intValue=0;
		if (t.equals(Thread.State.BLOCKED)) intValue+=BLOCKED;
		if (t.equals(Thread.State.WAITING)) intValue+=WAIT_INDEFINITELY;
		if (t.equals(Thread.State.TIMED_WAITING)) intValue+=WAIT_WITH_TIME;
		if (t.equals(Thread.State.RUNNABLE)) intValue+=RUNNABLE;
		if (t.equals(Thread.State.NEW)) intValue+=NEW;
		if (t.equals(Thread.State.TERMINATED)) intValue+=TERMINATED;
		return Long.toHexString(intValue);
	}	
	@SuppressWarnings("deprecation")
	public static void dumpStack() {
		performPrint("REPORT STARTS\t" + System.nanoTime() + "\n");
		String lookup = "usi.instrumentation";
		int index;
		// After a wrap the walk starts one past counter and goes round until it reaches counter,
		// e.g. bufferSize 4 and counter 2 visit slots 3, 0, 1. Without a wrap it visits 0 up to
		// counter-1, and nothing when counter is 0.
		if (filledOnce) {
			index = (counter + 1) % (int) (EpisodeTracker.bufferSize);
		} else {
			index = 0;
		}
		Set<Thread> keys;
		String overall;
		String stackLine;
		String threadLine;
		boolean inLiLa;
		Thread current;
		StackTraceElement[] stackDump;
		while (index != counter) {
			keys = stack[index].keySet();
			// The id and name in this line are those of the thread running dumpStack, and the
			// episode column is always 0.
			overall = "#\t" + keys.size()
					+ "\t" + Thread.currentThread().getId()
					+ "\t" + Thread.currentThread().getName()
					+ "\t0" + "\t" + time[index] + "\n";
			performPrint(overall);
			for (Iterator<Thread> iterator = keys.iterator(); iterator
					.hasNext();) {
				current = iterator.next();
				inLiLa = false;
				stackDump = stack[index].get(current);
				// The state is read when the report is printed, not when the stack was sampled.
				threadLine = "@\t"
						+ stackDump.length + "\t"
						+ convertStateHex(current.getState()) + "h\t"
						+ convertState(current.getState()) + "\t"
						+ current.getName() + "\t"
						+ current.getId() + "\n";
				performPrint(threadLine);
				for (int i = 0; i < stackDump.length; i++) {
					stackLine = "%\t"
							+ stackDump[i].getMethodName() + "\tL"
							+ stackDump[i].getClassName().replace('.', '/')
							+ ";\n";
					// The & line after the frames is true if any frame's class name contains the
					// instrumentation package name.
					if (stackDump[i].getClassName().contains(lookup))
						inLiLa = true;
					performPrint(stackLine);
				}
				if (inLiLa)
					performPrint("&\ttrue\n");
				else
					performPrint("&\tfalse\n");
			}
			index = (index + 1) % (int) (EpisodeTracker.bufferSize);
            performPrint("!\t" + System.nanoTime() + "\n");
		}
		// Resetting here makes the next report cover only samples taken after this one.
		counter = 0;
		filledOnce = false;
		performPrint("REPORT ENDS\n");
	}
	public void run() {
		// These $ legend lines name the columns of the #, @ and % records.
		performPrint("$\t#\tnumberOfThreads\tthreadID\tthreadName\tcurrentEpisode\tcurrentTime\n");
		performPrint("$\t@\tthreadStackSize\tthreadStateInHex\tthreadStateInDec\tthreadName\tthreadID\n");
		performPrint("$\t%\tmethodName\tdeclaringClassName\n");
		while (!EpisodeTracker.killProfilers) {
			try {
				Thread.sleep(EpisodeTracker.delayMs);
				time[counter] = System.nanoTime();
				stack[counter] = Thread.getAllStackTraces();
				// When counter wraps to 0, later samples overwrite the oldest slots.
				counter = (counter + 1) % (int) (EpisodeTracker.bufferSize);
				if (counter == 0)
					filledOnce = true;
			} 
			catch (Exception e) {}
		}
	}
}
