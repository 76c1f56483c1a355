package usi.instrumentation;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import usi.bubbles.FlyBy;
import usi.bubbles.GC;
import usi.bubbles.Sampling;
import usi.instrumentation.ASMtransformation.InstrumentUSI;

/**
 * Java agent entry point and class transformer. premain either runs a blocking offline mode or
 * registers this transformer.
 */
public class LiLa implements ClassFileTransformer{
	
	//This hash map will hold all of the parentship data
	public static HashMap<String, ClassParentship> parentship = new HashMap<String, ClassParentship>(120000, 0.3f);

	//Holds all information about each cached class.
	private static ConcurrentHashMap<String, InstrumentedClassBytes> cache = 
			new ConcurrentHashMap<String,InstrumentedClassBytes>();

	//Serializer of cache data into a file
	private static FileWritter fw;

	//Shut down hook thread to write cache data at the end of profile session
	private static Thread shutdownHookThread;

	//Instance of USI instrumentation class
	private InstrumentUSI currentInst;

	//Instrumenter class responsible for instrumentation of each particular class based upon filters
	//in the instrumentation module
	private InstrumentClass instrumenter;

	//==--> All the additional profilers threads start here... <--==//
	//A thread responsible for the sampling profiling
	public static Thread samplingThread;
	
	//A thread responsible for the fly by profiling
	public static Thread flybyThread;
	
	//A thread responsible for the GC profiling
	public static Thread GCThread;

	//Premain method is executed once agent is loaded in a profile session
	public static void premain(String agentArgs, Instrumentation inst){
		// Every parse failure exits the JVM with status -1, so the application never starts with
		// partially parsed settings.
		try{
			//Parse the input parameters provided through agent library arguments
			InputParser.parseInput(agentArgs);
		}
		catch (InvalidInputArgument ex){
			System.out.println(ex.toString() + "\n");
			System.exit(-1);
		}
		catch (IOException ex){
			System.out.println("IO exception occurred! Check out paths to each source and destination file you provided through the agent library arguments\n");
			System.exit(-1);
		}
		catch(NumberFormatException ex){
			System.out.println("Number format exception occurred! Check out all the values you provided through the agent library arguments\n");
			System.exit(-1);
		}
		catch(NullPointerException ex){
			System.out.println("Null pointer exception occurred! Check out paths to each source and destination file you provided through the agent library arguments\n");
			System.exit(-1);
		}

		//Check out if there are any collisions as to the agent library options
		if (!InputParser.hasInputCollisions()){
			//In case no class cache file has been provided we turn off the class version check.
			if (Settings.classFile == null){
				// Forced off before the settings are printed or read by transform, so a run
				// without a cache file never takes the version-check branch.
				Settings.classVersionCheckSelected = false;
			}
			//Set proper file names and paths for each file written through the analysis
			FileNames.setProperFileNames();
			
			//Check if the parsing feature is used. If so skip the instrumentation part.
			if (Settings.parseOutputFile){
				//!!This method is blocking!!
				ClassLibraryPrinter.parseObjectFile(Settings.parseOutputFileName);
			}
			//Check was a instrumentation at the beginning option selected through the agent library arguments.               
			else if (Settings.instrumentClassesOnPath){
				//Print settings for the current run of the agent.
				Message.printSetups();
				//!!This method is blocking!!				
				Prefetcher.prefetchObjects(Settings.classFile, Settings.CLASSPATH);
			}
			//... OK so we are going to run the agent. 
			else{
				//Print settings for the current run of the agent
				Message.printSetups();
				//Load the classes the transformer shares with the profiler threads, and start the counters
				Profiler.prepare();
				//Add a new transformer to the JVM to enable all the magic
				inst.addTransformer(new LiLa());
			}
		}
		else{
			// Colliding options also exit with -1 before any transformer is registered.
			System.out.println("Input agruments collision!\n");
			System.exit(-1);
		}
	}

	/**
	 * Runs as the shutdown hook and reads the static cache and parentship maps at that moment. The
	 * flag keeps a repeated run from serializing twice.
	 */
	private static class FileWritter implements Runnable{
		private boolean alreadySerializing = false;
		public void run(){
			Settings.shutdownHookInvoked = true;
			if (!alreadySerializing){
				alreadySerializing = true;
				CacheLibrary.serialize(cache, parentship);
			}
		}
	}

	//This method is entered each time a class is about to be loaded into the virtual machine
	public synchronized byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws IllegalClassFormatException{
		//If shutdown hook has not been invoked and the class is not from a certain package we continue process
		//otherwise we skip it
		if (!Settings.shutdownHookInvoked){
			// transform is synchronized, so the one-time setup, the Profile counters and the
			// Settings.buf index are updated by one class load at a time. Any Throwable below,
			// including one from setup, returns the original bytes, so the class still loads, just
			// uninstrumented.
			try{
				// The agent's own packages, ASM and the core JDK packages its code uses pass
				// through unchanged. They also never trigger the first-call setup.
				if (className.startsWith("java/io/FileNotFoundException") ||
						className.startsWith("org/objectweb/asm") || 
						className.startsWith("usi/instrumentation")||
						className.startsWith("sun/misc/") || 
						className.startsWith("java/lang/")|| 
						className.startsWith("java/util/")|| 
						className.startsWith("java/net/")){ 
					return classfileBuffer;
				}
				//Print out all settings before the execution of the profiled program
				else{
					//Check if it the very first call
					if (!Settings.veryFirst){
						// The flag is set before setup runs, so setup happens once, on the first
						// non-excluded class. That class's name is recorded as InitAppClass.
						Settings.veryFirst = true;

						//Initialize class instrumenter
						this.instrumenter = new InstrumentClass();

						//Take a time stamp of the agent loading time
						Profile.agentStartTimeStamp = System.nanoTime();

						//Print out the header and all the settings
						EpisodeTracker.performPrint("@LiLa.env.Version:\t" + Settings.version + "\n");
						EpisodeTracker.performPrint("@LiLa.env.Text:\t" + Settings.text+ "\n");
						EpisodeTracker.performPrint("@LiLa.env.Date:\t" + Settings.dateandtime + "\n");
						EpisodeTracker.performPrint("@LiLa.env.UserName:\t" + System.getProperty("user.name") + "\n");
						EpisodeTracker.performPrint("@LiLa.env.CurDir:\t" + System.getProperty("user.dir") + "\n");
						EpisodeTracker.performPrint("@LiLa.env.HomeDir:\t" + System.getProperty("user.home")+ "\n");

						EpisodeTracker.performPrint("@LiLa.env.OSName:\t" + System.getProperty("os.name")+ "\n");
						EpisodeTracker.performPrint("@LiLa.env.OSVer:\t" + System.getProperty("os.version")+ "\n");
						EpisodeTracker.performPrint("@LiLa.env.JavaVer:\t" + System.getProperty("java.version")+ "\n");

						// maxMemory and totalMemory return bytes, and they are printed without
						// conversion.
						EpisodeTracker.performPrint("@LiLa.env.MaxHeapMB:\t" + Runtime.getRuntime().maxMemory()+ "\n");
						EpisodeTracker.performPrint("@LiLa.env.StartHeapMB:\t" + Runtime.getRuntime().totalMemory()+ "\n");

						EpisodeTracker.performPrint("@LiLa.env.ProcNum:\t" + Runtime.getRuntime().availableProcessors()+ "\n");

						EpisodeTracker.performPrint("@LiLa.env.OutputDirectory:\t" + EpisodeTracker.outputTraceDirectory + "\n");
						EpisodeTracker.performPrint("@LiLa.sampling.StackDepth:\t" + EpisodeTracker.stackDepth + "\n");
						EpisodeTracker.performPrint("@LiLa.sampling.SamplingRate:\t" + EpisodeTracker.samplingRatio+ "\n");
						EpisodeTracker.performPrint("@LiLa.options.FilterThreshold:\t" + EpisodeTracker.filterThreshold + "\n");

						// A threshold of zero or less disables stack dumps. The test reads
						// Settings.longLatencyThreshold, but the value printed comes from
						// EpisodeTracker.
						if (Settings.longLatencyThreshold <= 0){
							EpisodeTracker.performPrint("@LiLa.options.LiLaStackDumpsOnLongLatency:\t" + "false" + "\n");
						}
						else{
							EpisodeTracker.performPrint("@LiLa.options.LiLaStackDumpsOnLongLatency:\t" + EpisodeTracker.longLatencyThreshold + "\n");
						}

						if (Settings.uploadParentship){
							EpisodeTracker.performPrint("@LiLa.env.UploadParentship:\t" + "true" +"\n");
						}
						else{
							EpisodeTracker.performPrint("@LiLa.env.UploadParentship:\t" + "false" + "\n");
						}
												
						if (Settings.excludeListener){
							EpisodeTracker.performPrint("@LiLa.options.ListenerCalls:\t" + "false" + "\n");
						}
						else{
							EpisodeTracker.performPrint("@LiLa.options.ListenerCalls:\t" + "true" + "\n");
						}
						
						if (Settings.excludeNative){
							EpisodeTracker.performPrint("@LiLa.options.NativeCalls:\t" + "false" + "\n");
						}
						else{
							EpisodeTracker.performPrint("@LiLa.options.NativeCalls:\t" + "true" + "\n");
						}
						
						if (Settings.excludePaint){
							EpisodeTracker.performPrint("@LiLa.options.PaintCalls:\t" + "false" + "\n");
						}
						else{
							EpisodeTracker.performPrint("@LiLa.options.PaintCalls:\t" + "true" + "\n");
						}			
						
						if (Settings.decisionCache){
							EpisodeTracker.performPrint("@LiLa.options.DecisionCache:\t" + "true" + "\n");
						}
						else{
							EpisodeTracker.performPrint("@LiLa.options.DecisionCache:\t" + "false" + "\n");
						}

						//Check if class version check is selected and print it to the trace
						if (Settings.classVersionCheckSelected){
							EpisodeTracker.performPrint("@LiLa.options.ClassVerCheck:\t" + "true" + "\n");
						}
						else{
							EpisodeTracker.performPrint("@LiLa.options.ClassVerCheck:\t" + "false" + "\n");							
						}

						//Check if cache file has been provided and print it to the trace
						if (Settings.classFile != null){
							EpisodeTracker.performPrint("@LiLa.options.InstrCache:\t" + "true" + "\n");
						}
						else{
							EpisodeTracker.performPrint("@LiLa.options.InstrCache:\t" + "false" + "\n");
						}

						//Print out the cache file name
						EpisodeTracker.performPrint("@LiLa.options.CacheFileName:\t" + Settings.classFile + "\n");

						//Write down the initial class name
						EpisodeTracker.performPrint("@LiLa.info.InitAppClass:\t" + className + "\n");

						//deserialize cache and parentship files
						cache = CacheLibrary.deserialize();
						// Both maps are replaced before the shutdown hook is added. The hook
						// therefore writes the loaded data plus whatever this run adds.
						parentship = CacheLibrary.deserializeParentship();

						//Create a new file writer hook
						fw = new FileWritter();
						//Create a new shutdown hook thread
						shutdownHookThread = new Thread(fw);
						//Add a shutdown hook
						Runtime.getRuntime().addShutdownHook(shutdownHookThread);

						//Initialize the USI software instrumenter class
						currentInst = new InstrumentUSI();

						//Start AGENT PROFILERS
						//SAMPLING
						//Start the sampling profiling thread 
						samplingThread = new Thread(new Sampling());
						// The profiler threads start once, from inside the first transform call,
						// after the shutdown hook is in place.
						samplingThread.start();
						
						//FLY BY
						//Start the fly by profiling thread 
						flybyThread = new Thread(new FlyBy());
						flybyThread.start();

						//GC
						//Start the GC profiling thread						
						GCThread = new Thread(new GC());
						GCThread.start();

						//Take the snapshot of the very first call of the agent
						Profile.veryFirstInitializationTime = System.nanoTime() - Profile.agentStartTimeStamp;																	
					}
				}

				//the starting point of the transformation of the class
				Profiler.instrumentationStart();

				//Check if version checking are enabled and proceed accordingly.
				byte[] instrumentedClass;
				try{
					if (Settings.classVersionCheckSelected){
						//INVOKE INSTRUMENTING WITH VERSION CHECK
						//Increment the total number of classes we have processed with class version check
						Profile.withVersionCheckCount++;
						//Take the appropriate time stamp of version checking
						Profile.withVersionCheckStartTime = System.nanoTime();

						// Per-call time is stopTime minus startTime; e.g. a start of 1,000 and a
						// stop of 251,000 gives 250,000 ns. That delta is added to the total,
						// compared with the max and stored in Settings.buf.
						instrumentedClass = instrumenter.instrumentClassWithVersionCheck(classfileBuffer, className, loader, cache, currentInst);

						Profile.withVersionCheckStopTime = System.nanoTime();
						//Check if we have a maximum time period and assign latest time to it
						if (Profile.withVersionCheckStopTime - Profile.withVersionCheckStartTime > Profile.withVersionCheckMaxTime){
							Profile.withVersionCheckMaxTime = Profile.withVersionCheckStopTime - Profile.withVersionCheckStartTime;
						}
						//STOP WITH COUNTING OF THE TIME
						//Count for the time with the class version check
						Profile.withVersionCheckTotalTime +=  Profile.withVersionCheckStopTime - Profile.withVersionCheckStartTime;
						// instr grows by one per instrumented class. An index past the end of buf
						// throws, and the outer catch then returns the original bytes even though
						// instrumentation succeeded.
						Settings.buf[Settings.instr++] = Profile.withVersionCheckStopTime - Profile.withVersionCheckStartTime;
					}
					else{
						//Increment the total number of classes we have processed without class version check
						Profile.withoutVersionCheckCount++;
						//START COUNTING OF THE TIME
						Profile.withoutVersionCheckStartTime = System.nanoTime();
						//INVOKE THE INSTRUMENT WITHOUT THE CLASS VERSION CHECK
						instrumentedClass = instrumenter.instrumentClassWithoutVersionCheck(classfileBuffer, className, loader, cache, currentInst);

						Profile.withoutVersionCheckStopTime = System.nanoTime();

						//STOP WITH COUNTING OF THE TIME
						//Check if we have a maximum time period and assign latest time to it
						if (Profile.withoutVersionCheckStopTime - Profile.withoutVersionCheckStartTime > Profile.withoutVersionCheckMaxTime){
							Profile.withoutVersionCheckMaxTime = Profile.withoutVersionCheckStopTime - Profile.withoutVersionCheckStartTime;
						}
						//Count for the time without the class version check
						Profile.withoutVersionCheckTotalTime +=  Profile.withoutVersionCheckStopTime - Profile.withoutVersionCheckStartTime;
						// Same buffer rule as the version-check branch: overflowing buf discards
						// the instrumented result.
						Settings.buf[Settings.instr++] = Profile.withoutVersionCheckStopTime - Profile.withoutVersionCheckStartTime;
					}
				}
				finally{
					//the ending point of the transformation of the class
					Profiler.instrumentationEnd();
				}
				// The finally block has already called instrumentationEnd, whether instrumenting
				// returned or threw.
				return instrumentedClass;
			}
			catch (Throwable th){
				// If any exception occurs the class will not be instrumented
				return classfileBuffer;
			}
		}
		// Once Settings.shutdownHookInvoked is set, every class loads unchanged, including classes
		// first loaded by the serializer in the hook.
		return classfileBuffer;
	}
}
