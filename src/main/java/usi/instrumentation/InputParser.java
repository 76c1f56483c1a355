/*
 * Turns the agent argument string into settings: each whitespace-separated option is split at its
 * first '=' into a name and an optional value, and the name picks the field written. A
 * configuration file option parses a file's text the same way, and later options overwrite earlier
 * ones. An unknown name, or a known name given in the form it does not take, throws
 * InvalidInputArgument.
 */
package usi.instrumentation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Parses the agent library arguments: options split by spaces, each /name or /name=value, as
 * Message.help lists them. Values go to Settings and, where the profilers read them there, to
 * EpisodeTracker.
 */
public class InputParser {

	//Read by /useLiLaConfigurationFile when no file name is given
	public static final String DEFAULT_CONFIGURATION_FILE = "LiLaConfiguration.txt";

	public static void parseInput(String agentArgs) throws InvalidInputArgument, IOException {
		if (agentArgs != null) {
			// Trimming keeps leading spaces from making an empty first option; a blank string
			// still splits into one empty string, which the isEmpty check skips.
			for (String option : agentArgs.trim().split("\\s+")) {
				if (!option.isEmpty()) {
					parseOption(option);
				}
			}
		}
		// Runs even for null agentArgs, and again at the end of every nested configuration file
		// parse.
		Settings.parseOutputFileName = Settings.classFile;
	}

	private static void parseOption(String option) throws InvalidInputArgument, IOException {
		// Only the first '=' splits: /text=a=b gives the value a=b, while /help= gives the value
		// "" and so is looked up among the options taking a value, where it is unknown.
		int equals = option.indexOf('=');
		String name = equals < 0 ? option : option.substring(0, equals);
		String value = equals < 0 ? null : option.substring(equals + 1);

		if (name.equals("/useLiLaConfigurationFile")) {
			parseInput(new String(Files.readAllBytes(Paths.get(value == null ? DEFAULT_CONFIGURATION_FILE : value))));
		}
		//Options without a value
		else if (value == null) {
			switch (name) {
			case "/help": Message.help(); break;
			case "/excludeListeners": Settings.excludeListener = true; break;
			case "/excludePaints": Settings.excludePaint = true; break;
			case "/excludeNatives": Settings.excludeNative = true; break;
			case "/excludeDecisionCache": Settings.decisionCache = false; break;
			case "/forceClassCacheRewrite": Settings.forceSelected = true; break;
			case "/classCheck": Settings.classVersionCheckSelected = true; break;
			case "/createRemoteTraceDirectory": EpisodeTracker.createDirectory = 1; break;
			case "/uploadParentship": Settings.uploadParentship = true; break;
			case "/enablePerfmon2": EpisodeTracker.enablePerfmon2 = true; break;
			case "/enablePerfCounter": EpisodeTracker.enablePerfCounter = true; break;
			case "/printLiLaCosts": Settings.printLiLaCosts = true; EpisodeTracker.printLiLaCosts = true; break;
			case "/printLiLaCostsInDetails": Settings.printLiLaCostsInDetails = true; break;
			case "/listCachedClasses": Settings.parseOutputFile = true; break;
			default: throw new InvalidInputArgument(option);
			}
		}
		//Options with a value
		else {
			switch (name) {
			// A non-number here throws NumberFormatException, not InvalidInputArgument.
			case "/filterThreshold": EpisodeTracker.filterThreshold = Long.parseLong(value); break;
			case "/addLongEventDumps":
				// Written to both classes because EpisodeTracker copies
				// Settings.longLatencyThreshold only when it is initialized; the same holds for
				// samplingRatio below.
				Settings.longLatencyThreshold = Long.parseLong(value);
				EpisodeTracker.longLatencyThreshold = Settings.longLatencyThreshold;
				break;
			case "/outputTraceDirectory": EpisodeTracker.outputTraceDirectory = value; break;
			case "/classCache": Settings.classFile = value; break;
			case "/text": Settings.text = value; break;
			case "/samplingMaxStackDepth": EpisodeTracker.stackDepth = Integer.parseInt(value); break;
			case "/samplingRate":
				Settings.samplingRatio = Integer.parseInt(value);
				EpisodeTracker.samplingRatio = Settings.samplingRatio;
				break;
			case "/server": Settings.server = value; EpisodeTracker.server = value; break;
			case "/userName": Settings.userName = value; EpisodeTracker.userName = value; break;
			case "/password": Settings.password = value; EpisodeTracker.password = value; break;
			case "/remoteTraceDirectory": EpisodeTracker.remoteTraceDirectory = value; break;
			case "/setHPCEvent": EpisodeTracker.hpcEvent = Long.parseLong(value); break;
			case "/instrumentClassesOnPath": Settings.instrumentClassesOnPath = true; Settings.CLASSPATH = value; break;
			default: throw new InvalidInputArgument(option);
			}
		}
	}

	//Options that exclude each other, or that need another option
	public static boolean hasInputCollisions() {
		// True for both counter sources at once, for listing, on-path instrumentation or
		// parentship upload without /classCache, or for an FTP server with no local trace
		// directory, where no trace files are opened.
		return (EpisodeTracker.enablePerfmon2 && EpisodeTracker.enablePerfCounter)
				|| ((Settings.parseOutputFile || Settings.instrumentClassesOnPath || Settings.uploadParentship) && Settings.classFile == null)
				|| (EpisodeTracker.server != null && EpisodeTracker.outputTraceDirectory == null);
	}
}
