/*
 * Holds global timing counters as public static fields, with no behaviour of their own; nothing
 * shown here updates them. Five measured phases each have the same five fields: start, stop,
 * total, max and count. Start, stop and max begin at -1 to mark that no value has been taken yet,
 * and total and count begin at 0 so they can be added to directly.
 */
package usi.instrumentation;

public class Profile {

	/**
	 * Stays -1 until set elsewhere.
	 */
	public static long agentStartTimeStamp = -1;
	public static long veryFirstInitializationTime = 0;

	public static long withVersionCheckStartTime = -1;
	public static long withVersionCheckStopTime = -1;
	public static long withVersionCheckTotalTime = 0;
	public static long withVersionCheckMaxTime = -1;
	public static long withVersionCheckCount = 0;

	public static long withoutVersionCheckStartTime = -1;
	public static long withoutVersionCheckStopTime = -1;
	public static long withoutVersionCheckTotalTime = 0;
	public static long withoutVersionCheckMaxTime = -1;
	public static long withoutVersionCheckCount = 0;

	public static long fromCacheStartTime = -1;
	public static long fromCacheStopTime = -1;
	public static long fromCacheTotalTime = 0;
	public static long fromCacheMaxTime = -1;
	public static long fromCacheCount = 0;

	public static long createCacheNodeStartTime = -1;
	public static long createCacheNodeStopTime = -1;
	public static long createCacheNodeTotalTime = 0;
	public static long createCacheNodeMaxTime = -1;
	public static long createCacheNodeCount = 0;

	public static long versionCheckStartTime = -1;
	public static long versionCheckStopTime = -1;
	public static long versionCheckTotalTime = 0;
	public static long versionCheckMaxTime = -1;
	public static long versionCheckCount = 0;
}
