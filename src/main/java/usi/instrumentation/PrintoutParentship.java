/*
 * Reads a parentship file, prints each class followed by its parents, and returns the map. The
 * file is decompressed with QuickLZ and deserialized. Any read failure or unexpected content
 * prints a message and exits the VM instead of returning.
 */
package usi.instrumentation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import usi.compress.QuickLZ;

public class PrintoutParentship {

	@SuppressWarnings("unchecked")
	public static HashMap<String, ClassParentship> deserializeParentship(
			String source) {

		HashMap<String, ClassParentship> cache = null;

		try {
			// The file is QuickLZ-compressed, as CacheLibrary.serialize writes it.
			ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(
					QuickLZ.decompress(Files.readAllBytes(new File(source).toPath()))));
			Object temp = input.readObject();
			input.close();
			// I) Carefull cast
			if (temp instanceof HashMap) {
				cache = (HashMap<String, ClassParentship>) temp;

				Iterator<String> classes = cache.keySet().iterator();
				while (classes.hasNext()) {
					String cur = classes.next();
					ClassParentship s = cache.get(cur);
					System.out.print(s.getClassName() + ": ");
					ArrayList<String> p = s.getParents();
					// Each parent is followed by a comma and space, including the last one.
					for (String listEl : p) {
						System.out.print(listEl + ", ");
					}
					System.out.println();
				}

			} else {
				System.out
						.println("The parentship file is found but with illegal structure. VM will abort.");
				Runtime.getRuntime().exit(-1);
			}

		} catch (Exception ex) {
			System.out
					.println("The parentship file exists but couldn't be accessed or has wrong structure. VM will abort.");
			Runtime.getRuntime().exit(-1);
			return null;
		}
		return cache;
	}

	public static void main(String[] args) {
		// Runs the dump on a fixed local file path.
		deserializeParentship("/Users/user/Desktop/objects.lic-parentship");
	}
}
