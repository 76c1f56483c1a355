package usi.instrumentation;

import java.io.OutputStream;

import usi.bubbles.FlyBy;
import usi.bubbles.GC;
import usi.bubbles.Sampling;
import usi.compress.QuickLZ;
import usi.hpc.PerfCounter;
import usi.hpc.PerfMon2;

/**
 * Episode profiler. The instrumented EventQueue.dispatchEvent calls episodeStart and episodeEnd;
 * episodes nest, and the outermost one is tracked on the thread that opened it. The calls PrintTime
 * records on that thread are kept with the episode, which is written when it ends and lasted at
 * least the filter threshold.
 */
public class Profiler {

	//Trace, sampling, fly-by and GC output files; null when the output goes to the console
	public static OutputStream outputTraceFileHandler;
	public static OutputStream outputTraceSamplingFileHandler;
	public static OutputStream outputTraceFlybySamplingFileHandler;
	public static OutputStream outputTraceGCFileHandler;

	//The thread of the open outermost episode, null between episodes
	static volatile Thread episodeThread;
	//Set while the agent's own code runs on the episode thread, so its calls are not recorded
	static boolean inAgent = false;
	//The calls and invocations recorded in the open episode, a trace line each
	static StringBuilder records = new StringBuilder();

	private static int depth = 0;
	private static long episodeStartTime;
	private static long counterAtStart;
	private static volatile long instrumentationInEpisode = 0;
	private static int instrumentationDepth = 0;
	private static long instrumentationStartTime;
	/**
	 * Start times of nested invocation events; past 64 levels the depth is counted but not timed.
	 */
	private static long[] invocationStartTimes = new long[64];
	private static int invocationDepth = 0;

	private static PerfCounter perfCounter;
	private static PerfMon2 perfMon2;

	private static String counterColumn = "";
	//The $ lines naming the record columns go before the first episode written
	private static boolean headerPrinted = false;

	//Loads the classes that the transformer and the profiler threads share before either runs:
	//one of them loading a class the other waits for would deadlock on transform's lock
	static void prepare() {
		Class<?>[] shared = {EpisodeTracker.class, PrintTime.class, QuickLZ.class, Sampling.class, FlyBy.class, GC.class};
		for (Class<?> c : shared) {
			try {
				// true runs the static initialisers now rather than at first use.
				Class.forName(c.getName(), true, c.getClassLoader());
			} catch (ClassNotFoundException ex) {
				System.out.println("LiLa: could not load " + c.getName());
			}
		}
		// PerfCounter wins if both are enabled; hasInputCollisions rejects that pairing.
		if (EpisodeTracker.enablePerfCounter) {
			perfCounter = new PerfCounter();
			perfCounter.initalizeCounters();
			perfCounter.setevent(EpisodeTracker.hpcEvent);
			perfCounter.start();
			// Adds a column to the header and to every episode line.
			counterColumn = "\thpcCounterDelta";
		} else if (EpisodeTracker.enablePerfmon2) {
			perfMon2 = new PerfMon2();
			perfMon2.initalizeCounters();
			perfMon2.setevent(EpisodeTracker.hpcEvent);
			perfMon2.start();
			counterColumn = "\thpcCounterDelta";
		}
	}

	private static long readCounter() {
		if (perfCounter != null) return perfCounter.readctr();
		if (perfMon2 != null) return perfMon2.readctr();
		return 0;
	}

	public static void episodeStart() {
		Thread current = Thread.currentThread();
		// The first thread to start while none is open owns the episode; starts and ends on other
		// threads meanwhile are ignored.
		if (episodeThread == null) {
			episodeThread = current;
			depth = 1;
			invocationDepth = 0;
			// Clears what a previous episode left, so the records start empty.
			records.setLength(0);
			PrintTime.reset();
			instrumentationInEpisode = 0;
			counterAtStart = readCounter();
			// Read last so the setup above is not part of the latency.
			episodeStartTime = System.nanoTime();
		} else if (episodeThread == current) {
			depth++;
		}
	}

	//synchronized with closeOpenEpisode: an episode is ended once, by one thread
	public static synchronized void episodeEnd() {
		// The clock is read before the lock, so waiting on closeOpenEpisode is not counted.
		long now = System.nanoTime();
		// Only the owning thread counts down; at 0 the outermost episode ends.
		if (episodeThread == Thread.currentThread() && --depth == 0) {
			endEpisode(now);
		}
	}

	//Called by EpisodeTracker.flushEnd in the shutdown hook; it waits while the episode thread
	//ends the episode, and then finds it closed
	static synchronized void closeOpenEpisode() {
		if (episodeThread != null) {
			// Ended with the time of shutdown, from the shutdown hook's thread.
			endEpisode(System.nanoTime());
		}
	}

	private static void endEpisode(long now) {
		// Read before the printing below, so the agent's own work is not in the delta.
		long counterDelta = readCounter() - counterAtStart;
		// Set so nothing printed or notified here is recorded as a call; the caller's value is
		// restored afterwards.
		boolean wasInAgent = inAgent;
		inAgent = true;
		try {
			long latency = now - episodeStartTime;
			// With the default 3 ms threshold a 2 ms episode is only counted in zeroSkippedEvent
			// and zeroSkippedTime.
			if (latency >= EpisodeTracker.filterThreshold) {
				if (!headerPrinted) {
					headerPrinted = true;
					EpisodeTracker.performPrint("$\tepisode\tstartTimeNs\tlatencyNs\tinstrumentationNs\tthreadName" + counterColumn + "\n"
							+ "$\tlistener|paint|jpaint|native\treceiverClass\tcallerClass\tcallerMethod\tcalledMethod\tstartTimeNs\tlatencyNs\n"
							+ "$\tinvocation\trunnableClass\tstartTimeNs\tlatencyNs\n"
							+ "$\tprint\ttimeNs\ttext\n");
				}
				EpisodeTracker.performPrint("episode\t" + episodeStartTime + "\t" + latency + "\t" + instrumentationInEpisode + "\t"
						+ episodeThread.getName() + (counterColumn.length() > 0 ? "\t" + counterDelta : "") + "\n");
				//A line at a time: performPrint has room for one line past its buffer's threshold
				for (int from = 0, to = records.indexOf("\n"); to >= 0; from = to + 1, to = records.indexOf("\n", from)) {
					EpisodeTracker.performPrint(records.substring(from, to + 1));
				}
			} else {
				EpisodeTracker.zeroSkippedEvent++;
				EpisodeTracker.zeroSkippedTime += latency;
			}
			// Checked for every episode, filtered or not, so a long-latency threshold below
			// filterThreshold also reports unwritten episodes.
			if (EpisodeTracker.longLatencyThreshold > 0 && latency > EpisodeTracker.longLatencyThreshold) {
				FlyBy.dumpStack();
				PrintTime.notifyLongEpisode(latency, episodeStartTime);
			}
		} finally {
			// Runs even if printing or the callback throws, so the next dispatch can open a new
			// episode.
			records.setLength(0);
			depth = 0;
			episodeThread = null;
			inAgent = wasInAgent;
		}
	}

	//Around the Runnable.run of InvocationEvent.dispatch
	public static void invocationEventStart(Object runnable) {
		if (episodeThread == Thread.currentThread()) {
			if (invocationDepth < invocationStartTimes.length) invocationStartTimes[invocationDepth] = System.nanoTime();
			invocationDepth++;
		}
	}

	public static void invocationEventEnd(Object runnable) {
		long now = System.nanoTime();
		if (episodeThread == Thread.currentThread() && invocationDepth > 0) {
			invocationDepth--;
			// Invocations ending inside agent code are dropped.
			if (!inAgent && invocationDepth < invocationStartTimes.length) {
				long start = invocationStartTimes[invocationDepth];
				// Kept with the episode like PrintTime's calls, and written only if the episode
				// passes the filter.
				records.append("invocation\t").append(runnable.getClass().getName()).append('\t')
						.append(start).append('\t').append(now - start).append('\n');
			}
		}
	}

	//Around the agent's transformation of a class; nested class loads count once
	public static void instrumentationStart() {
		// Only the outermost transformation reads the clock; nested loads only change the depth.
		if (instrumentationDepth++ == 0) {
			instrumentationStartTime = System.nanoTime();
		}
	}

	public static void instrumentationEnd() {
		// A transformation ending while any episode is open adds its time, whatever thread it ran
		// on.
		if (--instrumentationDepth == 0 && episodeThread != null) {
			instrumentationInEpisode += System.nanoTime() - instrumentationStartTime;
		}
	}
}
