/*
 * Reads files made of blocks, each a 4-byte big-endian length followed by that many
 * QuickLZ-compressed bytes, and writes every decompressed block as text to a file named "dc-" plus
 * the input's name inside dir. traverse lists one directory and calls decompress on each file
 * whose path ends in one of three suffixes, and main runs traverse on a fixed directory.
 */
package usi.compress;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

public class Decompress
{	
	public static int i=0;	
	public static void decompress(String input, String dir) {
		try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(new File(input)));
				BufferedWriter writer = new BufferedWriter(new FileWriter(new File(dir+"/"+"dc-"+input.substring(input.lastIndexOf('/')+1))))) {
		
		byte[] b = new byte[4];
		while(true) {
			// readNBytes gives 0, never -1, at the end of the file
			if (reader.readNBytes(b, 0, 4) == 0) break;
			// Bytes 00 00 01 00 give the block length 256.
			int value = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | ((b[3] & 0xFF));
			
			byte[] tempbuf = new byte[value];
			// Reads until the block is full, as one read may return fewer bytes.
			reader.readNBytes(tempbuf, 0, value);
			byte[] res = QuickLZ.decompress(tempbuf);
			System.out.println(res.length);
			writer.write(new String(res));
		}
		}
		catch (Exception ex)
		{
			// A failure ends only this file; traverse goes on with the next one.
			System.out.print("Error in "+input);
		}
	}
	
	public static void traverse(String dir)
	{
		File[] files = new File(dir).listFiles();
		for (File file : files) {
		    if (file.isFile()) {
		    	String name = file.getAbsolutePath();
		    	
		    	if (name.endsWith("utput.lht"))
		    		decompress(name, dir);
		    	if (name.endsWith("utput.lhs"))
		    		decompress(name, dir);
		    	if (name.endsWith("utput.lhg"))
		    		decompress(name, dir);
		    	
		    }
		}
		
	}
	public static void main(String[] args)
	{				
		
		traverse("/Users/someuser/Desktop/Traces/");

	}
}
