/*
 * Holds run-wide configuration as static fields. Protected fields are reachable only within this
 * package; public ones are read elsewhere, for instance Prefetcher passes the three exclude flags
 * to the instrumentor. Nothing here validates values, so each stays at its default until assigned.
 */
package usi.instrumentation;

import java.util.Date;

public class Settings {

	// external parameters
	protected static String text = "NONE";
	protected static int unique = 0;
	/**
	 * Fixed once, when the class is first initialized, as year-month-day-hour-minute-second joined
	 * by dashes, so every use in a run gets the same stamp.
	 */
	protected static String dateandtime = String.format(
			"%1$tY-%1$tm-%1$td-%1$tH-%1$tM-%1$tS", new Date());
	protected static boolean veryFirst = false;

	// Retrieved from the VM Options
	protected static String classFile;
	protected static String CLASSPATH;
	protected static boolean forceSelected = false;
	protected static boolean classVersionCheckSelected = false;
	protected static boolean printLiLaCosts = false;
	protected static boolean printLiLaCostsInDetails = false;
	protected static boolean parseOutputFile = false;
	protected static String parseOutputFileName;
	protected static boolean instrumentClassesOnPath = false;
	protected static long[] buf = new long[20000];
	protected static int instr = 0;
	
	/**
	 * Passed with excludePaint and excludeListener to PrefetchInstrumenatator.instrumentClass
	 * during prefetching.
	 */
	public static boolean excludeNative = false;
	public static boolean excludePaint = false;
	public static boolean excludeListener = false;

	public static boolean decisionCache = true;
	
	public static boolean shutdownHookInvoked = false;
	
	public static boolean slowDown = false;
	
	//LiLa
	public static String outputLiLaTraceFile = "";
	/**
	 * Both trace names default to empty strings rather than null.
	 */
	public static String outputOnlyFileName = "";
	public static int samplingRatio = 1000000;
	
	public static String server;
	public static String userName;
	public static String password;

	public static String version = "LagHunter 4.0 (build 29/03/2011)";
	

	public static boolean uploadParentship = false;
	
	public static long longLatencyThreshold = -1; 
	
	//configuration parameters for LagHunter sampling approach:
	public static int flybyDelay = 100;
	public static int flybyBufferSize = 1000;

}
