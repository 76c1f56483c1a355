/*
 * Prints the contents of a class cache file that CacheLibrary.serialize wrote. parseObjectFile
 * reads and QuickLZ-decompresses the whole file, then deserializes a ConcurrentHashMap of
 * InstrumentedClassBytes. It prints a header row and then each entry's toString through
 * printObjectFile. Output goes to the trace file handler when outputLiLaTraceFile is non-empty,
 * and to the console otherwise. The VM then exits with 0, or with -1 and a message chosen by the
 * kind of failure.
 */
package usi.instrumentation;

import java.io.OptionalDataException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import usi.compress.QuickLZ;

/*
 This is a class whose purpose is to get serialized object of class instrumentation cache and print this information on the console
*/

public class ClassLibraryPrinter {


   /**
    * A non-empty header is printed in place of the object, which is why the header row passes
    * null; an empty header prints currentObj.toString(). A failed write to the trace file exits
    * the VM with -1.
    */
   private static void printObjectFile(InstrumentedClassBytes currentObj, String header) {			
		if (!Settings.outputLiLaTraceFile.equals(""))
			try {
				if (header.equals("")) Profiler.outputTraceFileHandler.write((currentObj.toString()+"\n").getBytes()); 
					else Profiler.outputTraceFileHandler.write((header+"\n").getBytes());
			}
			catch (IOException ex) { System.out.println("Could not write into the output file. Fatal error."); Runtime.getRuntime().exit(-1);}
		else
		if (header.equals("")) System.out.println(currentObj.toString());
			else System.out.println(header);
	}
   @SuppressWarnings({ "unchecked", "unused" })
	public static void parseObjectFile(String outputFile) {
	   
	   
	   try {
		   ConcurrentHashMap<String, InstrumentedClassBytes> cache=null;				
		   // The file is QuickLZ-compressed, as CacheLibrary.serialize writes it.
		   ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(QuickLZ.decompress(Files.readAllBytes(new File(outputFile).toPath()))));							
		   Object temp = input.readObject();
		   input.close();			
	
		   // Any other object type exits the VM with -1 before printing anything.
		   if (temp instanceof ConcurrentHashMap)
			{
				cache = (ConcurrentHashMap<String, InstrumentedClassBytes>) temp;
				
			}
			else
			{	cache = new ConcurrentHashMap<String, InstrumentedClassBytes>();
				System.out.println("The class instrumentation cache is found but with illegal structure. VM will abort.");
				Runtime.getRuntime().exit(-1);
			}
			
	   
			printObjectFile(null, "ClassName"+"\t"+"InstrumentedVersionSize"+"\t"+"OriginalVersionSize");
			// Rows follow the map's key iteration order, which ConcurrentHashMap does not define.
			for (Iterator<String> keys = cache.keySet().iterator(); keys.hasNext() ;) {		 		
		
					String currentKey = keys.next();
					InstrumentedClassBytes currentObj = cache.get(currentKey);
							
					printObjectFile(currentObj, "");
		
			}
		
		// Reaching this exit after printing means parseObjectFile never returns to its caller.
		Runtime.getRuntime().exit(0);
		
	   }
	   
	   catch (InvalidClassException ex)
	   {
		   // The catches go from the specific serialization exceptions to Exception, because Java
		   // rejects a catch of a subclass placed after a catch of its superclass.
		   System.out.println("Something is wrong with a class used by serialization. VM will abort.");
		   Runtime.getRuntime().exit(-1);		   
	   }
	   
	   catch (StreamCorruptedException ex)
	   {
		   System.out.println("Control information in the stream is inconsistent. VM will abort.");
		   Runtime.getRuntime().exit(-1);
	   }
	   
	   catch (OptionalDataException ex)
	   {
		   System.out.println("Primitive data was found in the stream instead of object. VM will abort.");
		   Runtime.getRuntime().exit(-1);
	   }
	   
	   catch (Exception ex)
	   {	System.out.println("Any of the usual Input/Output related exceptions. Does file exist? VM will abort.");
		   Runtime.getRuntime().exit(-1);
	   }
	   
	   
	   
	   
   }

}
