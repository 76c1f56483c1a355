package usi.instrumentation;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Records the instrumented listener, paint and native calls. start and stop are injected around
 * each call site; a call made on the thread of the open episode is kept with that episode, with its
 * start time and latency. The plug-in of the profiled program registers a callback object here,
 * which is told about long episodes and long calls through the methods LagHunterCallBack names.
 */
public class PrintTime {

	//Time PrintTime spends recording: total, count and maximum (ns), and how many times it took
	//longer than 1 ms (index 0) and i*10 ms (index i)
	public static long total = 0;
	public static long count = 0;
	public static long maxTime = 0;
	public static long[] profileLatencyCount = new long[11];

	//Instrumentation types of InstrumentUSI: 1 listener, 2 Component paint, 3 JComponent paint, 4 native
	private static String[] kinds = {"", "listener", "paint", "jpaint", "native"};

	/**
	 * Start times of the open calls by depth; past 256 levels the depth is still counted but no
	 * time is kept, and stop skips those levels.
	 */
	private static long[] startTimes = new long[256];
	private static int depth = 0;
	//Per receiver class and called method: how many times it was called and when it last started
	private static HashMap<String, long[]> invocations = new HashMap<String, long[]>();

	private static Object callBack;

	//A new outermost episode starts with no call open
	static void reset() {
		depth = 0;
	}

	public static void start(Object receiver, Object className, Object methodName, Object calledMethod, int type) {
		// Returns before reading the clock, so calls on other threads cost only this check.
		if (Profiler.episodeThread != Thread.currentThread() || Profiler.inAgent) return;
		long begin = System.nanoTime();
		if (depth < startTimes.length) startTimes[depth] = begin;
		depth++;
		cost(begin);
	}

	public static void stop(Object receiver, Object className, Object methodName, Object calledMethod, int type) {
		// The clock is read first so the checks below are not part of the latency.
		long end = System.nanoTime();
		// depth == 0: a stop with no start in this episode, such as a call already open when the
		// episode began, is ignored.
		if (Profiler.episodeThread != Thread.currentThread() || Profiler.inAgent || depth == 0) return;
		depth--;
		if (depth >= startTimes.length) return;
		// While set, start and stop return at once, so calls made from here or from the callback
		// are not recorded and leave depth alone.
		Profiler.inAgent = true;
		try {
			long start = startTimes[depth];
			long latency = end - start;
			String receiverClass = receiver == null ? "null" : receiver.getClass().getName();
			// type indexes kinds, so it must be 1 to 4; 0 would give an empty kind.
			Profiler.records.append(kinds[type]).append('\t').append(receiverClass).append('\t').append(className).append('\t')
					.append(methodName).append('\t').append(calledMethod).append('\t').append(start).append('\t').append(latency).append('\n');

			String key = receiverClass + "." + calledMethod;
			long[] invocation = invocations.get(key);
			if (invocation == null) {
				invocation = new long[2];
				invocations.put(key, invocation);
			}
			// Read before it is overwritten, so the callback gets the start of the previous call,
			// 0 on the first.
			long lastInvocTime = invocation[1];
			invocation[0]++;
			invocation[1] = start;

			if (callBack != null && EpisodeTracker.longLatencyThreshold > 0 && latency > EpisodeTracker.longLatencyThreshold) {
				// Types 2 and 3 both go to notifyLongPaint.
				String name = type == 1 ? "notifyLongListener" : type == 4 ? "notifyLongNative" : "notifyLongPaint";
				notify(name, new Class<?>[] {Object.class, String.class, String.class, long.class, long.class, long.class},
						receiver, receiverClass, String.valueOf(calledMethod), latency, invocation[0], lastInvocTime);
			}
		} finally {
			Profiler.inAgent = false;
		}
		cost(end);
	}

	/**
	 * The agent's cost for one record, from since to now; for stop it includes the callback.
	 */
	private static void cost(long since) {
		long time = System.nanoTime() - since;
		total += time;
		count++;
		if (time > maxTime) maxTime = time;
		if (time > 1000000) profileLatencyCount[0]++;
		// A 25 ms record counts in index 0 (over 1 ms), 1 (over 10 ms) and 2 (over 20 ms).
		for (int i = 1; i < profileLatencyCount.length; i++) {
			if (time > i * 10000000L) profileLatencyCount[i]++;
		}
	}

	//Injected into registerCallBack of the program's LagHunter class
	public static void registerCallBack(Object callBackObject) {
		callBack = callBackObject;
	}

	static void notifyLongEpisode(long latency, long eventEnterTime) {
		if (callBack != null) {
			notify("notifyLongEpisode", new Class<?>[] {long.class, long.class}, latency, eventEnterTime);
		}
	}

	//The program's callback is of its own type, so its methods are found by name and parameters
	private static void notify(String name, Class<?>[] parameterTypes, Object... args) {
		try {
			// getMethod finds public methods only, so the callback's methods must be public with
			// exactly these parameter types.
			Method method = callBack.getClass().getMethod(name, parameterTypes);
			// Lets a public method of a non-public class be invoked.
			method.setAccessible(true);
			method.invoke(callBack, args);
		} catch (Exception ex) {
			// Any failure, including one thrown by the callback, is printed and recording goes on.
			System.out.println("LiLa: could not call " + name + " of the registered callback: " + ex);
		}
	}

	//Injected as the whole body of getTraceFilePrefix of the program's LagHunter class:
	//the path of the trace files without their endings, empty when the trace goes to the console
	public static Object getPrefix() {
		String trace = Settings.outputLiLaTraceFile;
		// Cuts the 10 characters of "Output.lht": dir/X-42-Output.lht gives dir/X-42-. Shorter
		// names give an empty prefix.
		return trace.length() < 10 ? "" : trace.substring(0, trace.length() - 10);
	}

	//Injected into print of the program's LiLaAsynchronousPrinter: the text is written into the
	//trace at once, whichever thread and episode it comes from
	public static void push(Object text) {
		// Bypasses the episode's records, so it is written even from episodes below the filter
		// threshold, ahead of the episode line it falls in.
		EpisodeTracker.performPrint("print\t" + System.nanoTime() + "\t" + text + "\n");
	}
}
