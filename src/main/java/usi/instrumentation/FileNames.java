package usi.instrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Names the trace files of a run and opens them. With no trace directory the names stay empty and
 * the streams null, so every profiler prints to the console.
 */
public class FileNames {

	public static void setProperFileNames() {
		if (EpisodeTracker.outputTraceDirectory == null) return;

		//Unique to the run: the start time and the process id
		Settings.outputOnlyFileName = Settings.dateandtime + "-" + ProcessHandle.current().pid() + "-";
		String prefix = new File(EpisodeTracker.outputTraceDirectory, Settings.outputOnlyFileName).getPath();
		// "Output.lht" is 10 characters; PrintTime.getPrefix cuts exactly 10 off to get the prefix
		// back.
		Settings.outputLiLaTraceFile = prefix + "Output.lht";
		try {
			// The result is ignored; a directory that cannot be made shows when the first stream
			// fails to open.
			new File(EpisodeTracker.outputTraceDirectory).mkdirs();
			Profiler.outputTraceFileHandler = new FileOutputStream(Settings.outputLiLaTraceFile);
			Profiler.outputTraceSamplingFileHandler = new FileOutputStream(prefix + "samplingOutput.txt");
			Profiler.outputTraceFlybySamplingFileHandler = new FileOutputStream(prefix + "flybySamplingOutput.txt");
			Profiler.outputTraceGCFileHandler = new FileOutputStream(prefix + "GCOutput.txt");
		} catch (IOException ex) {
			System.out.println("IO exception occurred! Check out paths to each source and destination file you provided through the agent library arguments\n");
			// Any file that fails to open ends the JVM with status -1.
			System.exit(-1);
		}
	}
}
