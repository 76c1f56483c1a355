package usi.instrumentation;

import java.io.IOException;

import usi.compress.QuickLZ;

/**
 * Settings of the episode profiler and the writer of the main trace file. The trace is buffered
 * and written as compressed blocks, each framed by its 4-byte big-endian length, as the sampling
 * profiler writes its own file.
 */
public class EpisodeTracker {

	//Minimum latency (ns) of an outermost episode to be written into the trace: 3 ms
	public static long filterThreshold = 3000000;
	//Episodes (and calls) longer than this (ns) take stack dumps and notify the plug-in; off when <= 0
	public static long longLatencyThreshold = Settings.longLatencyThreshold;
	public static String outputTraceDirectory;

	//Sampling profiler: stack depth (Integer.MAX_VALUE for all) and random sampling rate upper bound
	public static int stackDepth = Integer.MAX_VALUE;
	public static int samplingRatio = Settings.samplingRatio;

	//FlyBy profiler: ring buffer size and delay between samples (ms)
	public static long bufferSize = Settings.flybyBufferSize;
	public static long delayMs = Settings.flybyDelay;

	public static boolean printLiLaCosts = false;

	//FTP upload
	public static String server;
	public static String userName;
	public static String password;
	public static String remoteTraceDirectory;
	public static int createDirectory = 0;

	//Hardware performance counters
	public static boolean enablePerfmon2 = false;
	public static boolean enablePerfCounter = false;
	public static long hpcEvent = 0;

	//Outermost episodes dropped for lasting less than filterThreshold, and their time (ns)
	public static long zeroSkippedEvent = 0;
	public static long zeroSkippedTime = 0;

	//Set at shutdown: the profiler threads stop, then every print writes its buffer out
	public static volatile boolean killProfilers = false;
	public static volatile boolean shutdownFlag = false;

	/**
	 * 2000 bytes of room past BUF_SIZE: after each print the buffer holds at most BUF_SIZE bytes,
	 * so one line may be at most 2000 bytes long.
	 */
	private static int MAX_ALLOWED_BUF_SIZE = 10002000;
	private static int BUF_SIZE = 10000000;
	private static int currentBufSize = 0;
	private static byte[] currentBuf = new byte[MAX_ALLOWED_BUF_SIZE];

	//synchronized: the episode thread, the transformer and the shutdown hook all print here
	public static synchronized void performPrint(String line) {
		// With no trace file each line goes to the console at once, unbuffered.
		if (Profiler.outputTraceFileHandler == null) {
			System.out.print(line);
		} else {
			try {
				// Encoded in the platform's default charset; the buffer sizes count bytes, not
				// characters.
				byte[] lineByte = line.getBytes();
				for (int i = 0; i < lineByte.length; i++) {
					currentBuf[currentBufSize++] = lineByte[i];
				}
				// Below the threshold the line just waits in the buffer; after shutdownFlag is set
				// nothing waits.
				if (currentBufSize <= BUF_SIZE && !shutdownFlag) {
					return;
				} else {
					byte[] tempBuf = new byte[currentBufSize];
					System.arraycopy(currentBuf, 0, tempBuf, 0, currentBufSize);
					// Only the filled part of the buffer is compressed.
					byte[] compressed = QuickLZ.compress(tempBuf, 3);
					// Length prefix, most significant byte first: a 70000-byte block is preceded
					// by 00 01 11 70.
					Profiler.outputTraceFileHandler.write((compressed.length >> 24) & 0xFF);
					Profiler.outputTraceFileHandler.write((compressed.length >> 16) & 0xFF);
					Profiler.outputTraceFileHandler.write((compressed.length >> 8) & 0xFF);
					Profiler.outputTraceFileHandler.write(compressed.length & 0xFF);
					Profiler.outputTraceFileHandler.write(compressed);
					Profiler.outputTraceFileHandler.flush();
					// The buffer is refilled from the start once its block is written.
					currentBufSize = 0;
				}
			} catch (IOException ex) {
				System.out.println("LiLa: Could not write into the output file. Fatal error.");
			}
		}
	}

	//Closes an episode still open at shutdown and writes it
	public static void flushEnd() {
		Profiler.closeOpenEpisode();
	}
}
