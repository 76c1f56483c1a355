/*
 * Installs a code-bubbles setup with profiler agents on Linux or macOS from archives and files in
 * the working directory. main reads key=value settings from ./installConfig.ini, picks the
 * home-folder root and the native-library archive from the OS name and architecture, then runs the
 * install steps in a fixed order: launch script, property files and libraries, Eclipse plugin,
 * profiler archive, native libraries. Each step catches its own exceptions and sets the shared
 * static crash flag instead of stopping, so later steps still run and success or failure is
 * reported only at the end. The instance methods read static fields that only main sets, so main
 * must run first.
 */
package usi.bubbles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InstallBubblesWithLiLa {

	/**
	 * Shared by every step even though each runs on a separate instance; it is never reset, so one
	 * failure anywhere makes main print the error text at the end.
	 */
	private static boolean crash = false;
	/**
	 * Either "/Users/" or "/home/"; the user.name value is appended to build paths such as
	 * /home/<user>/.bubbles.
	 */
	private static String OS_Users_Default_Folder;

	/**
	 * Copies until read returns -1 and then closes both streams, also when the copy fails, so
	 * callers must not reuse either stream afterwards.
	 */
	public void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;

		// Both existing variables are resources here, so they are closed in reverse order (out,
		// then in) even when read or write throws.
		try (in; out) {
			// Only -1 ends the loop; a read of zero bytes just writes nothing and reads again.
			while ((len = in.read(buffer)) >= 0)
				out.write(buffer, 0, len);
		}
	}

	/**
	 * System1 through System3 are fragments of a Java properties XML document; setupBubbles
	 * inserts the workspace path, bubbles home, os.arch and Eclipse path between them, so with
	 * os.arch "amd64" the last key becomes edu.brown.cs.bubbles.eclipse.amd64.
	 */
	private String System1 = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n<entry key=\"edu.brown.cs.bubbles.log_level\">WARNING</entry>\n<entry key=\"edu.brown.cs.bubbles.foreground\">true</entry>\n<entry key=\"edu.brown.cs.bubbles.ask_workspace\">true</entry>\n<entry key=\"edu.brown.cs.bubbles.auto_update\">false</entry>\n<entry key=\"edu.brown.cs.bubbles.eclipse.vm.options\">-Xmx512m</entry>\n<entry key=\"edu.brown.cs.bubbles.workspace\">";
	private String System2 = "</entry>\n<entry key=\"edu.brown.cs.bubbles.jar\">";
	private String System22 = "</entry>\n<entry key=\"edu.brown.cs.bubbles.eclipse.";
	private String System222 = "\">";
	private String System3 = "</entry>\n</properties>\n";

	/**
	 * Writes .bubbles/System.props, extracts ./Props.zip into .bubbles, writes .ivy/Props,
	 * extracts ./Lib.zip under bubbles/lib and copies ./bubbles.jar into bubbles. The first
	 * exception skips every remaining step of this method, sets crash and prints the stack trace.
	 */
	public void setupBubbles(String bubbles, String eclipsePath, String workspacePath) {
		try {
			String user = System.getProperty("user.name");

			System.out.print("Setting up System.props at: " + OS_Users_Default_Folder + user + "/.bubbles/System.props... ");

			// mkdir creates only the last level, so the user's home folder itself must already
			// exist.
			if (!new File(OS_Users_Default_Folder + user + "/.bubbles").exists())
				new File(OS_Users_Default_Folder + user + "/.bubbles").mkdir();

			BufferedWriter fw = new BufferedWriter(new FileWriter(new File(OS_Users_Default_Folder + user + "/.bubbles/System.props")));
			fw.write(System1 + workspacePath + System2 + bubbles + System22 + System.getProperty("os.arch") + System222 + eclipsePath + System3);

			fw.close();
			System.out.println("Done");

			System.out.println("Creating (unzipping) all other property files");
			ZipFile zf = new ZipFile("./Props.zip");
			Enumeration<? extends ZipEntry> en = zf.entries();

			// Each entry name is appended to the .bubbles path and written as a file; this loop
			// does not handle directory entries.
			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				System.out.print("     " + OS_Users_Default_Folder + user + "/.bubbles/" + e.getName() + "... ");

				// copyInputStream closes both the entry stream and the file stream after each
				// entry.
				copyInputStream(zf.getInputStream(e),
						new BufferedOutputStream(new FileOutputStream(OS_Users_Default_Folder + user + "/.bubbles/" + e.getName())));
				System.out.println("Done");
			}
			zf.close();

			System.out.print("Setting up Ivy property file at: " + OS_Users_Default_Folder + user + "/.ivy/Props... ");

			if (!new File(OS_Users_Default_Folder + user + "/.ivy").exists())
				new File(OS_Users_Default_Folder + user + "/.ivy").mkdir();

			fw = new BufferedWriter(new FileWriter(new File(OS_Users_Default_Folder + user + "/.ivy/Props")));
			// The bubbles home is written into both entries, IVY and BROWN_IVY_IVY.
			fw.write(ivy1 + bubbles + ivy2 + bubbles + ivy3);

			fw.close();
			System.out.println("Done");

			System.out.println("Creating (unzipping) libraries");
			zf = new ZipFile("./Lib.zip");
			en = zf.entries();

			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				// Directory entries become folders via mkdirs; a file entry needs its parent
				// folder to exist already, which here comes from an earlier directory entry.
				if (e.isDirectory())
					new File(bubbles + "/lib/" + e.getName()).mkdirs();
				else {
					System.out.print("     " + bubbles + "/lib/" + e.getName() + "... ");

					copyInputStream(zf.getInputStream(e), new BufferedOutputStream(new FileOutputStream(bubbles + "/lib/" + e.getName())));
					System.out.println("Done");
				}
			}
			zf.close();

			System.out.println("Creating bubbles.jar at: " + bubbles + "/bubbles.jar");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(bubbles + "/bubbles.jar")));
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File("./bubbles.jar")));

			// copyInputStream closes both streams, so no close is needed here.
			copyInputStream(bis, bos);

		} catch (Exception e) {
			crash = true;
			e.printStackTrace();
		}
	}

	/**
	 * Writes runBubbles.sh into output as a single java command line whose agent options follow
	 * the four settings, then marks it executable. Each setting must equal "yes" exactly; "Yes",
	 * "no" or an empty value leaves that agent out.
	 */
	public void createBubblesScript(String bubblesDestination, String output, String samplingYesNO, String GC_yesNo, String flyBy_yesNo,
			String FTPUpload_yesNo) {
		try {
			System.out.println("Creating the CodeBubbles starting script at: " + output);

			if (!new File(output).exists())
				new File(output).mkdirs();

			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(output + "/runBubbles.sh")));

			bw.write("java -Xms128m -Xmx1024m -javaagent:LagHunter-3.8.jar=/useLiLaConfigurationFile ");

			if (samplingYesNO.equals("yes")) {
				// On macOS -agentlib looks the library up by name on the library path; elsewhere
				// -agentpath loads a .so relative to the directory the script is started from.
				if (isMac) {
					bw.write("-agentlib:samplingprofiler ");
				} else {
					bw.write("-agentpath:./libsamplingprofiler.so ");
				}
			}

			if (GC_yesNo.equals("yes")) {
				if (isMac) {
					bw.write("-agentlib:gcprofiler ");
				} else {
					bw.write("-agentpath:./libgcprofiler.so ");
				}
			}

			if (flyBy_yesNo.equals("yes")) {
				if (isMac) {
					bw.write("-agentlib:flybysamplingprofiler ");
				} else {
					bw.write("-agentpath:./libflybysamplingprofiler.so ");
				}
			}

			if (FTPUpload_yesNo.equals("yes")) {
				if (isMac) {
					bw.write("-agentlib:writer ");
				} else {
					bw.write("-agentpath:./libwriter.so ");
				}
			}

			// Entries are ':'-separated as on Unix; -Xbootclasspath/p prepends smack.jar and
			// FlyByExtension.jar to the boot class path, and the words after -jar bubbles.jar are
			// passed to the program.
			bw.write("-classpath " + bubblesDestination + "/bubbles.jar:" + bubblesDestination + "/lib/ivy.jar:" + bubblesDestination
					+ "/lib/mail.jar:" + bubblesDestination + "/lib/iText.jar:" + bubblesDestination + "/lib/jsyntaxpane.jar:"
					+ bubblesDestination + "/lib/Lobo/lobo-pub.jar:" + bubblesDestination + "/lib/Lobo/lobo.jar:" + bubblesDestination
					+ "/lib/Lobo/ext/Scenario.jar:" + bubblesDestination + "/lib/Lobo/ext/cobra-no-commons.jar:" + bubblesDestination
					+ "/lib/Lobo/ext/javafx-swing.jar:" + bubblesDestination + "/lib/Lobo/ext/javafxc.jar:" + bubblesDestination
					+ "/lib/Lobo/ext/javafxgui.jar:" + bubblesDestination + "/lib/Lobo/ext/javafxrt.jar:" + bubblesDestination
					+ "/lib/Lobo/ext/jlfgr-1_0.jar:" + bubblesDestination + "/lib/Lobo/ext/jmc.jar:" + bubblesDestination
					+ "/lib/Lobo/ext/js.jar:" + bubblesDestination + "/lib/Lobo/ext/jweb-ext.jar:" + bubblesDestination
					+ "/lib/Lobo/ext/primary.jar:" + bubblesDestination + "/lib/Lobo/ext/websvc.jar:" + bubblesDestination
					+ "/lib/smack.jar:" + bubblesDestination + "/lib/smackx-debug.jar:" + bubblesDestination + "/lib/smackx-jingle.jar:"
					+ bubblesDestination + "/lib/smackx.jar:" + bubblesDestination + "/lib/jung/collections-generic-4.01.jar:"
					+ bubblesDestination + "/lib/jung/jung-algorithms-2.0.1.jar:" + bubblesDestination + "/lib/jung/jung-api-2.0.1.jar:"
					+ bubblesDestination + "/lib/jung/jung-graph-impl-2.0.1.jar:" + bubblesDestination
					+ "/lib/jung/jung-visualization-2.0.1.jar:" + bubblesDestination + "/lib/asm.jar" + " -Xbootclasspath/p:"
					+ bubblesDestination + "/lib/smack.jar:" + bubblesDestination + "/BubblesStarter/FlyByExtension.jar" + " -jar "
					+ bubblesDestination + "/bubbles.jar edu.brown.cs.bubbles.bema.BemaMain -nosetup\n");

			bw.close();

			// exec starts chmod without waiting for it, so the file may not be executable yet when
			// the method returns.
			Runtime.getRuntime().exec(new String[] {"chmod", "a+x", output + "/runBubbles.sh"});

		} catch (Exception e) {
			crash = true;
			e.printStackTrace();
		}
	}

	/**
	 * Copies the bedrock plugin jar from the working directory into destination/plugins, which
	 * must already exist; failures print a message rather than a stack trace.
	 */
	public void installEclipse(String destination) {
		System.out.print("Installing Eclipse plugin... ");
		try {
			this.copyInputStream(new FileInputStream(new File("./edu.brown.cs.bubbles.bedrock_1.0.0.jar")),
					new FileOutputStream(new File(destination + "/plugins/edu.brown.cs.bubbles.bedrock_1.0.0.jar")));
			System.out.println("Successfully installed");
		} catch (Exception e) {
			crash = true;
			System.out.println("Couldn't install CodeBubbles plugin at: " + destination);
		}
	}

	/**
	 * appendix picks the archive, for example "Linux64" opens ./LagHunterNativeLinux64.zip.
	 */
	public void installLagHunterNative(String destination, String appendix) {
		System.out.println("Installing LagHunter Native Libraries... ");
		// try-with-resources closes the archive on every path; the first failing entry ends the
		// loop, leaving earlier entries extracted.
		try (ZipFile zf = new ZipFile("./LagHunterNative" + appendix + ".zip")) {
			Enumeration<? extends ZipEntry> en = zf.entries();

			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if (e.isDirectory())
					new File(destination + "/" + e.getName()).mkdirs();
				else {
					System.out.print("     " + destination + "/" + e.getName() + "... ");

					copyInputStream(zf.getInputStream(e), new BufferedOutputStream(new FileOutputStream(destination + "/" + e.getName())));
					System.out.println("Done");
				}
			}
		} catch (Exception e) {
			crash = true;
			System.out.println("Couldn't install LagHunter to " + destination);
		}
	}

	/**
	 * Same extraction as installLagHunterNative but from the fixed ./LagHunter.zip; main passes
	 * the BubblesStarter folder that also receives runBubbles.sh.
	 */
	public void installLagHunter(String destination) {
		System.out.println("Installing LagHunter Essential Profiler... ");
		try (ZipFile zf = new ZipFile("./LagHunter.zip")) {
			Enumeration<? extends ZipEntry> en = zf.entries();

			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if (e.isDirectory())
					new File(destination + "/" + e.getName()).mkdirs();
				else {
					System.out.print("     " + destination + "/" + e.getName() + "... ");

					copyInputStream(zf.getInputStream(e), new BufferedOutputStream(new FileOutputStream(destination + "/" + e.getName())));
					System.out.println("Done");
				}
			}
		} catch (Exception e) {
			crash = true;
			System.out.println("Couldn't install LagHunter to " + destination);
		}
	}

	/**
	 * Read by createBubblesScript; declared after the methods that use it, but as a static field
	 * it is set in main before any of them run.
	 */
	private static boolean isMac = false;

	public static void main(String[] args) {

		// On Windows the program exits with -1 before any file is read or written.
		if (System.getProperty("os.name").contains("Windows")) {
			System.out.println("Unfortunatelly the installation still doesn't support Windows platform");
			System.exit(-1);
		}
		if (System.getProperty("os.name").contains("Mac OS X")) {
			isMac = true;
			OS_Users_Default_Folder = "/Users/";
		} else {
			isMac = false;
			OS_Users_Default_Folder = "/home/";
		}

		// Each value keeps its empty default when its key is missing from the file.
		String CodeBubblesHome = "";
		String StartScript = "";
		String sampling = "";
		String GC = "";
		String flyby = "";
		String upload = "";
		String eclipseHome = "";
		String workspace = "";
		String line;

		try (BufferedReader br = new BufferedReader(new FileReader(new File("./installConfig.ini")))) {
			while ((line = br.readLine()) != null) {
				// "GC=yes" splits into [GC, yes]; a value containing '=' is cut at it, and "GC="
				// yields one part, so parts[1] throws, the catch sets crash and the remaining
				// lines go unread.
				String[] parts = line.split("=");
				if (parts[0].equals("CodeBubblesHome")) {
					// A value starting with "[a" marks the run as failed, but it is still stored.
					if (parts[1].startsWith("[a")) {
						crash = true;
					}
					CodeBubblesHome = parts[1];
					// For CodeBubblesHome=/opt/cb this gives /opt/cb/BubblesStarter, used for the
					// script and both profiler archives.
					StartScript = (CodeBubblesHome + "/BubblesStarter");
				}
				if (parts[0].equals("Sampling")) {
					sampling = parts[1];
				}
				if (parts[0].equals("GC")) {
					GC = parts[1];
				}
				if (parts[0].equals("FlyBy")) {
					flyby = parts[1];
				}
				if (parts[0].equals("FTPUpload")) {
					upload = parts[1];
				}
				if (parts[0].equals("EclipseHome")) {
					if (parts[1].startsWith("[a")) {
						crash = true;
					}
					eclipseHome = parts[1];
				}
				if (parts[0].equals("Workspace")) {
					if (parts[1].startsWith("[a")) {
						crash = true;
					}
					workspace = parts[1];
				}
			}
		} catch (Exception e) {
			crash = true;
			System.out.println("Error opening install configuration file");
		}

		// Configuration errors end the run here, before any install step writes a file.
		if (crash) {
			System.out
					.println("\nThere was an error while installing CodeBubbles with LiLa+Flyby!\n\n"
							+ "Please check if:\n " + "- all installation files are in the same folder and none of them is missing\n "
							+ "- your \"installConfig.ini\" file is set up correctly and indicated paths are valid\n "
							+ "- eclipse is already installed for your platform, which is indicated in installConfig.ini file\n "
							+ "- the workspace stated in the installConfig.ini exists\n "
							+ "- CodeBubbles installation folder indicated in \"installConfig.ini\" exists\n "
							+ "- Answers to other settings in \"installConfig.ini\" are either \"yes\" or \"no\"\n\n"
							+ "After making the corresponding corrections please start the installation again!\n"
							+ "You may contact me at support@installer.example\n");
			System.exit(-1);
		}

		// Each step gets a fresh instance and they share only static state; no step checks crash,
		// so a failed step does not stop the next one.
		new InstallBubblesWithLiLa().createBubblesScript(CodeBubblesHome, StartScript, sampling, GC, flyby, upload);

		new InstallBubblesWithLiLa().setupBubbles(CodeBubblesHome, eclipseHome, workspace);

		new InstallBubblesWithLiLa().installEclipse(eclipseHome);

		new InstallBubblesWithLiLa().installLagHunter(StartScript);

		if (isMac) {
			new InstallBubblesWithLiLa().installLagHunterNative(StartScript, "MacOSX");
		} else {
			// An os.arch containing "64", such as amd64, picks the Linux64 archive; others, such
			// as i386, pick Linux32.
			if (System.getProperty("os.arch").contains("64")) {
				new InstallBubblesWithLiLa().installLagHunterNative(StartScript, "Linux64");
			} else {
				new InstallBubblesWithLiLa().installLagHunterNative(StartScript, "Linux32");
			}
		}

		// crash may have been set by any of the steps above, each of which already printed its own
		// message.
		if (!crash) {
			System.out.println("\nInstallation is done successfully!\n");
			System.out.println("To run CodeBubbles with LiLa+FlyBy go to " + CodeBubblesHome + "/BubblesStarter and run the following script: ./runBubbles.sh\n");
		} else {
			System.out
					.println("\nThere was an error while installing CodeBubbles with LiLa+Flyby!\n\n"
							+ "Please check if:\n " + "- all installation files are in the same folder and none of them is missing\n "
							+ "- your \"installConfig.ini\" file is set up correctly and indicated paths are valid\n "
							+ "- eclipse is already installed for your platform, which is indicated in installConfig.ini file\n "
							+ "- the workspace stated in the installConfig.ini exists\n "
							+ "- CodeBubbles installation folder indicated in \"installConfig.ini\" exists\n "
							+ "- Answers to other settings in \"installConfig.ini\" are either \"yes\" or \"no\"\n\n"
							+ "After making the corresponding corrections please start the installation again!\n"
							+ "You may contact me at support@installer.example\n");
		}
	}

	/**
	 * Fragments of the Ivy properties document; setupBubbles inserts the bubbles home between ivy1
	 * and ivy2 and again between ivy2 and ivy3.
	 */
	private String ivy1 = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
			+ "<properties>\n" + "<comment>SETUP on Tue Nov 23 21:43:50 CET 2010 by devuser</comment>\n"
			+ "<entry key=\"edu.brown.cs.ivy.IVY\">";
	private String ivy2 = "</entry>\n<entry key=\"BROWN_IVY_IVY\">";
	private String ivy3 = "</entry>\n</properties>\n";
}
