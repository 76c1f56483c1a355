/*
 * Copies a tab-separated trace into a file named by appending "new" to the input path. Listener
 * lines keep six fields in a new order, episode lines keep their first three, and all other lines
 * are dropped.
 */
package usi.instrumentation;

import java.io.RandomAccessFile;

public class TraceLiLaAdapter {
	
	public TraceLiLaAdapter() {
		
	}
	
	public void adapt(String file) {
		try {
			RandomAccessFile rf = new RandomAccessFile(file, "r");
			RandomAccessFile wf = new RandomAccessFile(file+"new", "rw");
			// Truncates any earlier output so a rerun leaves no stale tail.
			wf.setLength(0);
			String line;
			while ((line=rf.readLine())!=null){
				String[] bustedLine = line.split("\t");
				// Listener is tested first, so a first field containing both words counts as a
				// listener line.
				if (bustedLine[0].contains("listener")) {
					// Writes fields 0, 1, 4, 2, 5, 6, dropping field 3. A line with fewer than
					// seven fields throws, and the catch reports it without closing either file.
					wf.writeBytes(bustedLine[0] + "\t" + bustedLine[1] + "\t" + bustedLine[4] + "\t" + bustedLine[2] + "\t" + bustedLine[5] + "\t" + bustedLine[6] +"\n");
				} else if (bustedLine[0].contains("episode")) {
					wf.writeBytes(bustedLine[0] + "\t" + bustedLine[1] + "\t" + bustedLine[2] +"\n");
				}
			}
			rf.close();
			wf.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public static void main(String[] args) {
		TraceLiLaAdapter one = new TraceLiLaAdapter();
		one.adapt("C:\\trace1.txt");
	}

}
