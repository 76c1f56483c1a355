/*
 * Writes one GCStart and one GCEnd line with nanosecond timestamps, then idles until killProfilers
 * is set. Output uses the same scheme as FlyBy: stdout when there is no GC trace handle, otherwise
 * length-prefixed QuickLZ blocks.
 */
package usi.bubbles;

import java.io.IOException;

import usi.compress.QuickLZ;
import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.Profiler;

public class GC implements Runnable{
	private static int MAX_ALLOWED_BUF_SIZE=10002000;
	private static int currentBufSize=0;
	private static byte[] currentBuf=new byte[MAX_ALLOWED_BUF_SIZE];
	private static int BUF_SIZE=10000000;
	@SuppressWarnings("deprecation")
	public static void performPrint(String line){
		if (Profiler.outputTraceGCFileHandler==null){
			System.out.print(line);
		}
		else{
			try {
				byte[] lineByte=line.getBytes();
				for (int i=0;i<lineByte.length;i++){
					currentBuf[currentBufSize++]=lineByte[i];
				}
				// A block goes out once more than BUF_SIZE bytes are held or the shutdown flag is
				// set. Its four-byte big-endian compressed length comes first.
				if (currentBufSize>BUF_SIZE || EpisodeTracker.shutdownFlag){
					byte[] tempBuf=new byte[currentBufSize];
					System.arraycopy(currentBuf, 0, tempBuf, 0, currentBufSize);
					byte[] compressed=QuickLZ.compress(tempBuf, 3);
					Profiler.outputTraceGCFileHandler.write((compressed.length>>24) & 0xFF);
					Profiler.outputTraceGCFileHandler.write((compressed.length>>16) & 0xFF);
					Profiler.outputTraceGCFileHandler.write((compressed.length>>8) & 0xFF);
					Profiler.outputTraceGCFileHandler.write((compressed.length) & 0xFF);
					Profiler.outputTraceGCFileHandler.write(compressed);
					Profiler.outputTraceGCFileHandler.flush();
					currentBufSize=0;
				}
			} catch (IOException ex) {
				System.out.println("Sampling profiler: Could not write into the output file. Fatal error.");
			}
		}
	}
	@SuppressWarnings("deprecation")
	public void run() {
		// The two lines are written one right after the other, so their timestamps differ only by
		// the time one performPrint call takes.
		performPrint("GCStart\t" + System.nanoTime() + "\n");
		performPrint("GCEnd\t" + System.nanoTime() + "\n");
		// The flag is checked once a second, so the thread ends up to about a second after
		// killProfilers is set. An interrupt only starts the next sleep.
		while (!EpisodeTracker.killProfilers) {
			try {
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) {}
		}
	}
}
