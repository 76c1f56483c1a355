/*
 * Checks that Decompress reads a length-prefixed QuickLZ block from a named pipe when the block
 * arrives in two writes with a pause between them, and that the output it writes under the dc-
 * name matches the original text.
 */
package usi.compress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecompressTest {

	@TempDir
	File dir;

	@Test
	void aBlockThatArrivesInTwoPiecesIsReadWhole() throws Exception {
		File pipe = new File(dir, "pipeOutput.lht");
		// Requires the mkfifo command; exit code 0 means the pipe was created.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		String text = "episode\t1\t2\n".repeat(100);
		byte[] block = QuickLZ.compress(text.getBytes(), 1);
		// Opening a FIFO for writing blocks until a reader opens it, so the writer must run on its
		// own thread while decompress opens the read side.
		Thread writer = new Thread(() -> {
			try (OutputStream out = new FileOutputStream(pipe)) {
				// ByteBuffer is big-endian by default, so this writes the block length as a 4-byte
				// big-endian prefix.
				out.write(ByteBuffer.allocate(4).putInt(block.length).array());
				out.write(block, 0, block.length / 2);
				out.flush();
				Thread.sleep(300);
				// The second write sends the remaining bytes; for a block of 101 bytes that is 51
				// bytes after the first 50.
				out.write(block, block.length / 2, block.length - block.length / 2);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		writer.start();
		Decompress.decompress(pipe.getPath(), dir.getPath());
		writer.join();
		assertEquals(text, Files.readString(new File(dir, "dc-pipeOutput.lht").toPath()));
	}
}
