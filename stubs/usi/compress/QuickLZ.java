package usi.compress;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in for the QuickLZ compression library, which no registry here serves: block compression
 * for the trace and cache files. Its blocks are deflate blocks, not QuickLZ's own format, readable
 * only by this class: the 4-byte big-endian length of the original data followed by the data
 * deflated by java.util.zip, so decompress needs nothing but the block.
 */
public class QuickLZ {

	//Compresses the whole array into one block; level is the deflate level (1 fastest ... 9 best)
	public static byte[] compress(byte[] data, int level) {
		// Any deflate level is taken here; QuickLZ's own Java version accepts only levels 1 and 3.
		Deflater deflater = new Deflater(level);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream block = new ByteArrayOutputStream(data.length / 4 + 64);
		block.write(data.length >>> 24);
		block.write(data.length >>> 16);
		block.write(data.length >>> 8);
		block.write(data.length);
		byte[] chunk = new byte[65536];
		while (!deflater.finished()) {
			block.write(chunk, 0, deflater.deflate(chunk));
		}
		deflater.end();
		return block.toByteArray();
	}

	//Gives back the data of a block written by compress
	public static byte[] decompress(byte[] block) {
		int length = ((block[0] & 0xFF) << 24) | ((block[1] & 0xFF) << 16) | ((block[2] & 0xFF) << 8) | (block[3] & 0xFF);
		byte[] data = new byte[length];
		Inflater inflater = new Inflater();
		inflater.setInput(block, 4, block.length - 4);
		try {
			int done = 0;
			while (done < length && !inflater.finished()) {
				int inflated = inflater.inflate(data, done, length - done);
				if (inflated == 0 && inflater.needsInput()) {
					throw new IllegalArgumentException("QuickLZ block is truncated");
				}
				done += inflated;
			}
		} catch (DataFormatException ex) {
			throw new IllegalArgumentException("Not a QuickLZ block", ex);
		} finally {
			inflater.end();
		}
		return data;
	}
}
