/*
 * Declares the callbacks a profiler receives for a long event episode and for long listener, paint
 * and native calls, each with latency, invocation frequency and last invocation time.
 */
package usi.instrumentation;

interface LagHunterCallBack {

	void notifyLongEpisode(long latency, long eventEnterTime);
	
	void notifyLongListener(Object caller, String className, String methodName, long latency, long invocationFreq, long lastInvocTime);
	
	void notifyLongPaint(Object caller, String className, String methodName, long latency, long invocationFreq, long lastInvocTime); 
	
	void notifyLongNative(Object caller, String className, String methodName, long latency, long invocationFreq, long lastInvocTime);
	
}
