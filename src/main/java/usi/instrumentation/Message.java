/*
 * Writes the agent's console text. help prints the usage and every option grouped by area, then
 * ends the JVM with status -1. printSetups reports the current run's configuration, read from
 * static fields of Settings and EpisodeTracker. Both print straight to System.out and keep no
 * state of their own. printSetups only reads those fields, so it must run after the input has been
 * parsed and the settings fixed; otherwise it reports whatever values the fields held before.
 */
package usi.instrumentation;

public class Message {

        //Show up message about LiLa agent usage
        public static void help(){

                //Main documentation sources
                System.out.println("LagHunter usage:");

                //Usage
                System.out.println("\tjava -javaagent:[path/]LagHunter_version.jar=\"[options]\" [-agentlib:samplingprofiler] [-agentlib:gcprofiler] [-agentlib:writer] mainClass");
                System.out.print("\n");
                
                System.out.print("LagHunter options:\n\n");

                System.out.print("LagHunter values configuration\n");                
                // Both latency thresholds are given in nanoseconds, so the quoted 3 ms default for
                // the filter equals 3,000,000 ns.
                System.out.print("\t/filterThreshold=time\t\t - Sets the minimum event latency (ns) to be shown in a trace. Default latency is 3ms\n");
                System.out.print("\t/addLongEventDumps=time\t\t - Sets the long latency episode threshold value (ns) and enables stack dumps in a trace\n");
                System.out.print("\t/outputTraceDirectory=path\t - A directory name for all trace files\n");
                System.out.print("\t/classCache=path\t\t - Path and name of a class instrumentation cache file to be used\n");

                System.out.print("\nLagHunter setup\n");
                System.out.print("\t/useLiLaConfigurationFile=name\t - Will use a complete LagHunter option set from a file\n");                
                System.out.print("\t/excludeListeners\t\t - Excludes the instrumentation of all listener calls\n");
                System.out.print("\t/excludePaints\t\t\t - Excludes the instrumentation of all paint calls\n");
                System.out.print("\t/excludeNatives\t\t\t - Excludes the instrumentation of all native calls\n");
                System.out.print("\t/text=text\t\t\t - Prints out the particular text at the beginning of a trace. Use this to add more information about the run\n");
                System.out.print("\t/excludeDecisionCache\t\t - Turns off a decision cache feature. Deafult state is on\n");
                System.out.print("\t/forceClassCacheRewrite\t\t - Forces the use and writing over a file specified with /classCache option if it exists\n");
                System.out.print("\t/classCheck\t\t\t - Enables correct class identification if a class cache is used. Use this to avoid taking a wrong class with the same name\n");

                System.out.print("\nLagHunter sampling configuration\n");
                System.out.print("\t/samplingMaxStackDepth=value\t - Sets maximum stack depth for each thread in a trace file produced by the sampling profiler\n");
                // The rate is an upper bound in microseconds, and printSetups below shows half of
                // it as the average: a rate of 1000 is reported as 500.
                System.out.print("\t/samplingRate=time\t\t - Sets random sampling rate upper boundary in microseconds (will sample in avarage once every half of given time)\n");


                System.out.print("\nLagHunter GC configuration\n");
                System.out.print("\t\t\t\t\t - Has no settings. Just include GC profiler in the command line\n");

                
                System.out.print("\nLagHunter FTP configuration\n");
                System.out.print("\t/server=name\t\t\t - Sets the FTP server name where the trace files will be uploaded\n");
                System.out.print("\t/userName=name\t\t\t - Sets the user FTP server login name\n");
                System.out.print("\t/password=password\t\t - Sets the user password to be used to log in the server\n");
                System.out.print("\t/remoteTraceDirectory=name\t - Sets a directory name on the server where the trace files will be uplaoded\n");
                System.out.print("\t/createRemoteTraceDirectory\t - Creates a directory in case when directory doesn't exist\n");
                System.out.print("\t/uploadParentship\t\t - Enables a class parentship file upload on the server\n");
                
                System.out.print("\nLagHunter Hardware Performance Counters configuration (only under Linux)\n");
                // This text only describes the exclusivity between the two counter libraries;
                // nothing here checks it.
                System.out.print("\t/enablePerfmon2\t\t\t - Enables Perfmon2 library to be used (exlusive with PerfCounter)\n");
                System.out.print("\t/enablePerfCounter\t\t - Enables PerfCounter library to be used (exclusive with PerfMon2)\n");
                System.out.print("\t/setHPCEvent=event code\t\t - Sets the event(s) to be measured\n");
                
                System.out.print("\nLagHunter debugging, info, and extras\n");
                System.out.print("\t/help\t\t\t\t - Prints out this help\n");
                System.out.print("\t/printLiLaCosts\t\t\t - Enables LagHunter costs to be included in the profiler info at the end of trace\n");
                System.out.print("\t/printLiLaCostsInDetails\t - Enables LagHunter detailed costs for each class to take a place at the end of a trace\n");
                System.out.print("\t/listCachedClasses\t\t - Prints out information about each class in the specified cache file\n");
                System.out.print("\t/instrumentClassesOnPath=path\t - Creates a cache of all the classes on the given path. The classes will be instrumented as well\n");
                
                // Users are told to pass all options as one quoted string because the options are
                // split at the space character.
                System.out.print("\nNote: LagHunter options are splitted by the space character and are a single string between quote marks (\"\")\n\n");                
                // Exiting here means help never returns, so any code after a call to help does not
                // run and a caller cannot print the usage and then continue.
                System.exit(-1);
        }

        //Print out the settings for the current run of the agent
        public static void printSetups(){
                System.out.println("\n<----- LagHunter info and settings list  ----->\n");
                System.out.println("Version: " + Settings.version);
                // classFile is null when no cache file was given, and string concatenation then
                // prints the word null.
                System.out.println("Class instrumentation cache: " + Settings.classFile);
                System.out.println("Trace output directory: " + EpisodeTracker.outputTraceDirectory);
                // The threshold is printed as stored, in nanoseconds, with no unit conversion.
                System.out.println("Event filter threshold: " + EpisodeTracker.filterThreshold + " nanoseconds");
                System.out.println();
                // When no cache file was given, premain has already forced this flag to false
                // before it calls printSetups, so the check is reported as disabled.
                if (Settings.classVersionCheckSelected){
                        System.out.println("Class identity check is enabled!");
                }
                else{
                        System.out.println("Class identity check is disabled");
                }

                if (Settings.decisionCache){
                        System.out.println("Decision cache will be used");
                }
                else{
                        System.out.println("Decision cache will not be used");
                }

                // A threshold of zero or less means no stack dumps. The test reads
                // Settings.longLatencyThreshold, while the value printed comes from
                // EpisodeTracker.longLatencyThreshold. The same test decides the
                // LiLaStackDumpsOnLongLatency line written to the trace.
                if (Settings.longLatencyThreshold <= 0){
                        System.out.println("LagHunter will not take the stack dumps on long latencies");
                }
                else{
                        System.out.println("LagHunter will take the stack dumps on Latencies longer than: " + EpisodeTracker.longLatencyThreshold);
                }
                System.out.println();
                if (Settings.excludeListener){
                        System.out.println("LagHunter will not instrument listener calls");
                }
                else{
                        System.out.println("LagHunter will instrument listener calls");
                }
                
                if (Settings.excludeNative){
                        System.out.println("LagHunter will not instrument native calls");
                }
                else{
                        System.out.println("LagHunter will instrument native calls");
                }
                
                if (Settings.excludePaint){
                        System.out.println("LagHunter will not instrument paint calls");
                }
                else{
                        System.out.println("LagHunter will instrument paint calls");
                }
                System.out.println();
                System.out.println("Sampling settings to be used if sampling agent is enabled:");
                // The stored rate is halved to match the help text's average of once every half of
                // the given time: a rate of 2000 prints 1000.
                System.out.println(" * Average sampling rate: " + EpisodeTracker.samplingRatio/2 + " microseconds");
                // A depth of Integer.MAX_VALUE stands for no depth limit and is shown as ALL.
                if (EpisodeTracker.stackDepth == Integer.MAX_VALUE){
                        System.out.println(" * Max sampling stack depth: ALL");
                }
                else{
                        System.out.println(" * Max sampling stack depth: " + EpisodeTracker.stackDepth);                        
                }

                
                System.out.println();
                System.out.println("FlyBy settings to be used if FlyBy agent is enabled");
                // The FlyBy delay and buffer size are printed as stored, with no unit attached.
                System.out.println(" * FlyBy delay between samples: " + Settings.flybyDelay);
                System.out.println(" * FlyBy ring buffer size: " + Settings.flybyBufferSize);
                
                System.out.println();
                if (Settings.uploadParentship){
                        System.out.println("LagHunter will upload to FTP server a class parentship file");
                }
                else{
                        System.out.println("LagHunter will not upload to FTP server a class parentship file");
                }
                System.out.println("\n<----- End of LagHunter info and settings list ----->\n");
                
                // This message comes after the closing banner, so it appears below the settings
                // list rather than inside it.
                if (Settings.printLiLaCosts){
                        System.out.println("Debugging info during the class instrumentation process will be printed.");
                }
                        
        }
}
