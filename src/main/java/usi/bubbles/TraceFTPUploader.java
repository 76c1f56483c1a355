package usi.bubbles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Uploads the trace files to an FTP server at the end of a profile session. It runs inside the
 * shutdown hook, so a step that fails prints one line and returns; after a failed connection or
 * login the remaining steps do nothing.
 */
public class TraceFTPUploader {

	private FTPClient ftp = new FTPClient();

	//Connects and logs in
	public void connect(String server, int port, String user, String password) {
		try {
			ftp.connect(server, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				System.out.println("FTP: server " + server + " refused the connection: " + ftp.getReplyString().trim());
				ftp.disconnect();
				return;
			}
			if (!ftp.login(user, password)) {
				System.out.println("FTP: login as " + user + " to " + server + " failed: " + ftp.getReplyString().trim());
				ftp.disconnect();
				return;
			}
			ftp.enterLocalPassiveMode();
		} catch (Exception ex) {
			System.out.println("FTP: could not connect to " + server + ":" + port + ": " + ex);
		}
	}

	//One FTP command: after a failed connection or login it does nothing, and a failure prints one line
	private interface Step {
		boolean run() throws Exception;
	}

	private void step(String what, Step command) {
		try {
			if (ftp.isConnected() && !command.run()) {
				System.out.println("FTP: could not " + what + ": " + ftp.getReplyString().trim());
			}
		} catch (Exception ex) {
			System.out.println("FTP: could not " + what + ": " + ex);
		}
	}

	//Switches to binary transfers
	public void bin() {
		step("switch to binary mode", () -> ftp.setFileType(FTP.BINARY_FILE_TYPE));
	}

	public void mkdir(String dir) {
		step("create directory " + dir, () -> ftp.makeDirectory(dir));
	}

	public void cwd(String dir) {
		step("change to directory " + dir, () -> ftp.changeWorkingDirectory(dir));
	}

	//Stores the file under its own name in the current remote directory
	public void upload(File file) {
		step("upload " + file, () -> {
			try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
				return ftp.storeFile(file.getName(), in);
			}
		});
	}

	public void disconnect() {
		try {
			if (ftp.isConnected()) {
				ftp.logout();
				ftp.disconnect();
			}
		} catch (Exception ex) {
			System.out.println("FTP: could not disconnect: " + ex);
		}
	}
}
