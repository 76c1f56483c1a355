/*
 * Saves and restores the class instrumentation cache and the class parentship map. Each is stored
 * as one Java-serialized object, QuickLZ-compressed, in its own file. The parentship file is
 * always the class file path plus "-parentship", both when writing and when reading. serialize
 * runs at shutdown. It prints agent and profiler statistics through EpisodeTracker, writes both
 * files, waits for the profiler threads and closes their trace handlers, then may upload the
 * traces over FTP. deserialize and deserializeParentship return empty maps when there is no file,
 * and they stop the VM on bad content unless forceSelected is set.
 */
package usi.instrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import usi.bubbles.FlyBy;
import usi.bubbles.GC;
import usi.bubbles.Sampling;
import usi.bubbles.TraceFTPUploader;
import usi.compress.QuickLZ;

/* 
Here we will provide all methods for serializing and deserializing objects used for caching the classes
*/

public class CacheLibrary {
				
	public static void serialize(ConcurrentHashMap<String, InstrumentedClassBytes> classes, HashMap<String, ClassParentship> parentship) {

		try {	
	
			EpisodeTracker.flushEnd();
			
			EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.agentInitalizedTimeStampNs:\t"+Profile.agentStartTimeStamp+"\n");
			EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.agentInitializationTimeNs:\t"+Profile.veryFirstInitializationTime+"\n");
			
			// Each statistics group prints only when its count is positive, which also keeps the
			// average from dividing by zero; a total of 900 over a count of 4 prints an average of
			// 225, because the division is on integers.
			if (Profile.fromCacheCount > 0)
			{
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.fromCache.cummulativeTimeNs:\t"+Profile.fromCacheTotalTime+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.fromCache.cnt:\t"+Profile.fromCacheCount+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.fromCache.avgTimeNs:\t"+(Profile.fromCacheTotalTime/Profile.fromCacheCount)+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.fromCache.maxTimeNs:\t"+Profile.fromCacheMaxTime+"\n");
			}
			if (Profile.createCacheNodeCount > 0)
			{
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.createCacheNode.cummulativeTimeNs:\t"+Profile.createCacheNodeTotalTime+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.createCacheNode.cnt:\t"+Profile.createCacheNodeCount+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.createCacheNode.avgTimeNs:\t"+(Profile.createCacheNodeTotalTime/Profile.createCacheNodeCount)+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.createCacheNode.maxTimeNs:\t"+Profile.createCacheNodeMaxTime+"\n");
			}
			if (Profile.versionCheckCount > 0)
			{
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.verCheck.cummulativeTimeNs:\t"+Profile.versionCheckTotalTime+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.verCheck.cnt:\t"+Profile.versionCheckCount+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.verCheck.avgTimeNs:\t"+(Profile.versionCheckTotalTime/Profile.versionCheckCount)+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.verCheck.maxTimeNs:\t"+Profile.versionCheckMaxTime+"\n");
			}
			if (Profile.withVersionCheckCount > 0)
			{
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withVerCheck.cummulativeTimeNs:\t"+Profile.withVersionCheckTotalTime+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withVerCheck.cnt:\t"+Profile.withVersionCheckCount+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withVerCheck.avgTimeNs:\t"+(Profile.withVersionCheckTotalTime/Profile.withVersionCheckCount)+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withVerCheck.maxTimeNs:\t"+Profile.withVersionCheckMaxTime+"\n");
			}
			if (Profile.withoutVersionCheckCount > 0)
			{
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withoutVerCheck.cummulativeTimeNs:\t"+Profile.withoutVersionCheckTotalTime+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withoutVerCheck.cnt:\t"+Profile.withoutVersionCheckCount+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withoutVerCheck.avgTimeNs:\t"+(Profile.withoutVersionCheckTotalTime/Profile.withoutVersionCheckCount)+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withoutVerCheck.maxTimeNs:\t"+Profile.withoutVersionCheckMaxTime+"\n");
			}
			// The profiler block needs both printLiLaCosts and a positive PrintTime.count.
			if (EpisodeTracker.printLiLaCosts && PrintTime.count > 0)
			{
				EpisodeTracker.performPrint("@LiLa.statistics.profiler.totalTimeNs:\t"+PrintTime.total+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.profiler.cnt:\t"+PrintTime.count+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.profiler.avgTimeNs:\t"+(PrintTime.total/PrintTime.count)+"\n");
				EpisodeTracker.performPrint("@LiLa.statistics.profiler.maxTimeNs:\t"+PrintTime.maxTime+"\n");				
				int j;
				for(int i=0; i<PrintTime.profileLatencyCount.length; i++) {
					// Bucket labels are 1 for index 0 and i*10 after that, so four buckets print
					// as 1, 10, 20 and 30 Ms.
					if (i==0) j=1;
						else j=i*10;
					
					
					EpisodeTracker.performPrint("@LiLa.statistics.profiler.cntBiggerThan."+j+"Ms:\t"+PrintTime.profileLatencyCount[i]+"\n");
					
				} 
			}
			
			EpisodeTracker.performPrint("@LiLa.statistics.profiler.zeroLevelSkippedEpisodes:\t"+EpisodeTracker.zeroSkippedEvent+"\n");	
			EpisodeTracker.performPrint("@LiLa.statistics.profiler.zeroLevelSkippedTimeNs:\t"+EpisodeTracker.zeroSkippedTime+"\n");		
		
			//Without a class cache file there is no cache to write
			if (Settings.classFile != null)
			{
			File fs = new File(Settings.classFile);
			
			ByteArrayOutputStream byteclassout = new ByteArrayOutputStream();
			// The map is first serialized into memory so the whole byte image can be compressed in
			// one QuickLZ call at level 3. The file holds only those compressed bytes, which
			// deserialize reads back in full.
			ObjectOutputStream output = new ObjectOutputStream(byteclassout);
			
			
			output.writeObject(classes);
			
			BufferedOutputStream bufferedclassout = new BufferedOutputStream(new FileOutputStream(fs));
			byte[] compressed = QuickLZ.compress(byteclassout.toByteArray(), 3);
			
			bufferedclassout.write(compressed);
			bufferedclassout.flush();
			bufferedclassout.close();
			output.close();				
					
		
			
			// This path matches the one deserializeParentship reads and the one the upload step
			// renames.
			File pfs = new File(Settings.classFile+"-parentship");
			
			ByteArrayOutputStream byteparentout = new ByteArrayOutputStream();
			ObjectOutputStream parentOutput = new ObjectOutputStream(byteparentout);			
			
			
			parentOutput.writeObject(parentship);						

			byte[] compressedparent = QuickLZ.compress(byteparentout.toByteArray(), 3);						
			BufferedOutputStream bufferedparrentout = new BufferedOutputStream(new FileOutputStream(pfs));
			
			bufferedparrentout.write(compressedparent);
			bufferedparrentout.flush();
			bufferedparrentout.close();
			
			parentOutput.close();
			
			// The reported cache size is the compressed length on disk, not the serialized size.
			EpisodeTracker.performPrint("@LiLa.statistics.profiler.cacheSizeBytes:\t"+fs.length()+"\n");
			EpisodeTracker.performPrint("@LiLa.statistics.profiler.numClassesInCache:\t"+classes.keySet().size()+"\n");
			}
									
			// One cost line is printed for each index below Settings.instr, taken from
			// Settings.buf.
			if (Settings.printLiLaCostsInDetails)
			for (int i=0; i<Settings.instr; i++)
			{
				EpisodeTracker.performPrint("@LiLa.costNs.classNum."+i+":\t"+Settings.buf[i]+"\n");
			}	
			
			
			
			
			/* Wait for exit profilers */
			if (Profiler.outputTraceFileHandler != null)
			{
				// The flag is set before the joins below, and each join blocks until its thread
				// has ended.
				EpisodeTracker.killProfilers = true;
				
				//A prefetch run starts no profiler threads
				if (LiLa.samplingThread != null)
				{
				LiLa.samplingThread.join();
				LiLa.flybyThread.join();
				LiLa.GCThread.join();
				}
				
				// Order here: the threads have ended, shutdownFlag is set, each of the four
				// printers gets an empty performPrint call, and only then are the four handlers
				// closed.
				EpisodeTracker.shutdownFlag = true;
				
				EpisodeTracker.performPrint("");
				Sampling.performPrint("");
				FlyBy.performPrint("");
				GC.performPrint("");
				
				Profiler.outputTraceFileHandler.close();
				Profiler.outputTraceSamplingFileHandler.close();
				Profiler.outputTraceFlybySamplingFileHandler.close();
				Profiler.outputTraceGCFileHandler.close();
			}
			
			//Without a server there is nothing to upload
			if (EpisodeTracker.server != null)
			{
			TraceFTPUploader ftp = new TraceFTPUploader();
			// The connection always uses port 21, with the server and credentials held in
			// EpisodeTracker.
			ftp.connect(EpisodeTracker.server, 21, EpisodeTracker.userName, EpisodeTracker.password);
			
	        // Binary mode is set before any upload, so the trace files are sent byte for byte.
	        ftp.bin();

	        if (EpisodeTracker.createDirectory == 1)
	        ftp.mkdir(EpisodeTracker.remoteTraceDirectory);
	        
	        ftp.cwd(EpisodeTracker.remoteTraceDirectory);
	       
	        ftp.upload(new File(Settings.outputLiLaTraceFile));
	        // The last 10 characters of the trace path are swapped for each sibling name, so
	        // "/t/run-Output.txt" becomes "/t/run-samplingOutput.txt". A path shorter than 10
	        // characters throws here and ends in the halt below.
	        ftp.upload(new File(Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10) + "samplingOutput.txt"));
	        ftp.upload(new File(Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10) + "flybySamplingOutput.txt"));
	        ftp.upload(new File(Settings.outputLiLaTraceFile.substring(0, Settings.outputLiLaTraceFile.length() - 10) + "GCOutput.txt"));	
	        
	        // The parentship file goes up only with /uploadParentship.
	        if (Settings.uploadParentship)
	        {
	        String temp = Settings.outputLiLaTraceFile + "-parentship";	        
	        
	        File one = new File(Settings.classFile+"-parentship");
	        File two = new File(temp);
	        // The file is renamed to the trace name plus "-parentship" so it is uploaded under
	        // that name. It is then renamed back so the next run's deserializeParentship finds it
	        // at the class file path.
	        one.renameTo(two);
	        ftp.upload(new File(temp)); 
	        two.renameTo(new File(Settings.classFile+"-parentship"));
	        }
	        ftp.disconnect();
			}
				
		} catch (Exception ex)
		{
			// Every exception in this method ends here and halts the VM with status -1, including
			// those from the thread joins and the FTP steps.
			System.out.println("Couldn't write output class library file due to file write protection.");			
						
			// halt, as System.exit blocks forever inside the shutdown hook this runs in.
			Runtime.getRuntime().halt(-1);
		}		
		
	}
	
	
	/**
	 * Returns an empty map when no class file is set or when its length is 0; File.length also
	 * gives 0 for a missing file, so a first run starts empty.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static ConcurrentHashMap<String, InstrumentedClassBytes> deserialize()
	{
		ConcurrentHashMap<String, InstrumentedClassBytes> cache=null;
		
		if (Settings.classFile == null || new File(Settings.classFile).length() == 0) return new ConcurrentHashMap<String, InstrumentedClassBytes>();
		try {
			BufferedInputStream reader = new BufferedInputStream(new FileInputStream(new File(Settings.classFile)));								
			
			// The length is cast to int and the whole file is read with a single read call into a
			// buffer of that size.
			int inlength = (int) (new File(Settings.classFile).length());
			
			byte[] inputBytes = new byte[inlength];	
			reader.read(inputBytes);
			reader.close();
			byte[] decompressed = QuickLZ.decompress(inputBytes);
			
			ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(decompressed));					
			
			
			Object temp = input.readObject();
			input.close();			

			// When the object is not a ConcurrentHashMap, forceSelected gives an empty cache to
			// rebuild; otherwise the VM exits with -1.
			if (temp instanceof ConcurrentHashMap)
				cache = (ConcurrentHashMap<String, InstrumentedClassBytes>) temp;
			else if (Settings.forceSelected) return new ConcurrentHashMap<String, InstrumentedClassBytes>();
			else
			{
				System.out.println("The class instrumentation cache is found but with illegal structure. VM will abort.");
				Runtime.getRuntime().exit(-1);
			}
 
			return cache;


		}
		catch (Exception ex)
		{
			// With /forceClassCacheRewrite an unreadable file is written over, starting from an empty cache.
			if (Settings.forceSelected) return new ConcurrentHashMap<String, InstrumentedClassBytes>();
			System.out.println("The class instrumentation cache exists but couldn't be accessed. VM will abort.");
			
			Runtime.getRuntime().exit(-1);
		}
		
		/* Operators should never reach this point */
		return null; 
	}
	
	
	/**
	 * Mirrors deserialize for the parentship file, which lives at the class file path plus
	 * "-parentship".
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, ClassParentship> deserializeParentship()
	{				
		HashMap<String, ClassParentship> cache = null;
		// With a null classFile the concatenation gives the path "null-parentship" instead of
		// throwing, so the null check on the next line still runs.
		File test = new File(Settings.classFile+"-parentship");
		
		/* Cache needs to have proper value and to exist */
		if (Settings.classFile == null ||  (test != null && test.length() == 0)) return new HashMap<String, ClassParentship>();
		if (!new File(Settings.classFile+"-parentship").exists()) return new HashMap<String, ClassParentship>();
		
		try {												
			
			BufferedInputStream reader = new BufferedInputStream(new FileInputStream(new File(Settings.classFile+"-parentship")));								
			
			
			int inlength = (int) (new File(Settings.classFile+"-parentship").length());
			
			byte[] inputBytes = new byte[inlength];	
			reader.read(inputBytes);
			reader.close();
			byte[] decompressed = QuickLZ.decompress(inputBytes);
			
			ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(decompressed));									
						
						
			Object temp = input.readObject();
			input.close();	
			
			// Any object that is not a HashMap is treated as a wrong structure; with forceSelected
			// an empty map is returned instead of stopping the VM.
			if (temp instanceof HashMap)
				cache = (HashMap<String, ClassParentship>) temp;
			else if (Settings.forceSelected) return new HashMap<String, ClassParentship>();
			else
			{	
				System.out.println("The parentship file is found but with illegal structure. VM will abort.");
				Runtime.getRuntime().exit(-1);
			}

		}
		catch (Exception ex)
		{
			if (Settings.forceSelected) return new HashMap<String, ClassParentship>();
			System.out.println("The parentship file exists but couldn't be accessed or has wrong structure. VM will abort.");
			
			Runtime.getRuntime().exit(-1);
		}
		return cache;
	}


}
