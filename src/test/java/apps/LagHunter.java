/*
 * Stands in for a plug-in in the tests: every notify method adds one string to notifications, in
 * call order, which PluginApp prints.
 */
package apps;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiled program's plug-in class: the agent injects registerCallBack and getTraceFilePrefix.
 * Each holds a virtual call, where the agent's name-based hooks fire.
 */
public class LagHunter {

	public final List<String> notifications = new ArrayList<String>();

	public void registerCallBack(Object callBack) {
		notifications.add("registered".toString());
	}

	public String getTraceFilePrefix() {
		return "none".toString();
	}

	public void notifyLongEpisode(long latency, long eventEnterTime) {
		notifications.add("episode " + latency);
	}

	/**
	 * PrintTime looks these methods up by name and exact public signature, long primitives
	 * included; a changed parameter list leaves the call unmade and prints a console message
	 * instead.
	 */
	public void notifyLongListener(Object caller, String className, String methodName, long latency, long invocationFreq, long lastInvocTime) {
		notifications.add("listener " + className + " " + methodName + " " + invocationFreq);
	}

	public void notifyLongPaint(Object caller, String className, String methodName, long latency, long invocationFreq, long lastInvocTime) {
		notifications.add("paint " + className);
	}

	public void notifyLongNative(Object caller, String className, String methodName, long latency, long invocationFreq, long lastInvocTime) {
		notifications.add("native " + className);
	}
}
