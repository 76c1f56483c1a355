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

	//Switches to binary transfers
	public void bin() {
		try {
			if (ftp.isConnected() && !ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				System.out.println("FTP: could not switch to binary mode: " + ftp.getReplyString().trim());
			}
		} catch (Exception ex) {
			System.out.println("FTP: could not switch to binary mode: " + ex);
		}
	}

	public void mkdir(String dir) {
		try {
			if (ftp.isConnected() && !ftp.makeDirectory(dir)) {
				System.out.println("FTP: could not create directory " + dir + ": " + ftp.getReplyString().trim());
			}
		} catch (Exception ex) {
			System.out.println("FTP: could not create directory " + dir + ": " + ex);
		}
	}

	public void cwd(String dir) {
		try {
			if (ftp.isConnected() && !ftp.changeWorkingDirectory(dir)) {
				System.out.println("FTP: could not change to directory " + dir + ": " + ftp.getReplyString().trim());
			}
		} catch (Exception ex) {
			System.out.println("FTP: could not change to directory " + dir + ": " + ex);
		}
	}

	//Stores the file under its own name in the current remote directory
	public void upload(File file) {
		if (!ftp.isConnected()) return;
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			if (!ftp.storeFile(file.getName(), in)) {
				System.out.println("FTP: could not upload " + file + ": " + ftp.getReplyString().trim());
			}
		} catch (Exception ex) {
			System.out.println("FTP: could not upload " + file + ": " + ex);
		}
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
