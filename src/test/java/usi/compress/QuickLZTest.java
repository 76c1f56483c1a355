package usi.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class QuickLZTest {

	@Test
	void blocksDecompressToTheirData() {
		byte[] repetitive = new byte[100000];
		Arrays.fill(repetitive, (byte) 'a');
		byte[] random = new byte[70000];
		new Random(1).nextBytes(random);
		// Larger than the profilers' 10,000,000-byte buffers
		byte[] large = new byte[10500000];
		for (int i = 0; i < large.length; i++) {
			large[i] = (byte) (i % 251 ^ i >> 13);
		}
		for (byte[] data : new byte[][] {new byte[0], repetitive, random, large}) {
			byte[] block = QuickLZ.compress(data, 3);
			assertArrayEquals(data, QuickLZ.decompress(block));
		}
		assertTrue(QuickLZ.compress(repetitive, 3).length < 1000);
	}
}
