package usi.bubbles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Uploads the trace files to an FTP server at the end of a profile session. A step that fails
 * throws an IOException, which CacheLibrary.serialize reports.
 */
public class TraceFTPUploader {

	private FTPClient ftp = new FTPClient();

	//Connects and logs in
	public void connect(String server, int port, String user, String password) throws IOException {
		ftp.connect(server, port);
		// connect does not fail on a refusing reply, so the reply code is checked; login runs only
		// after a positive one.
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
			throw new IOException("FTP server " + server + " refused: " + ftp.getReplyString());
		}
		// Set after connect, since every connect puts the client back into active mode.
		ftp.enterLocalPassiveMode();
	}

	//Switches to binary transfers
	public void bin() throws IOException {
		if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) throw new IOException("FTP: " + ftp.getReplyString());
	}

	//A folder that is already there is not a failure; one that could not be made fails in cwd
	public void mkdir(String dir) throws IOException {
		ftp.makeDirectory(dir);
	}

	public void cwd(String dir) throws IOException {
		if (!ftp.changeWorkingDirectory(dir)) throw new IOException("FTP: " + ftp.getReplyString());
	}

	//Stores the file under its own name in the current remote directory
	public void upload(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		// storeFile reports a refused transfer by returning false; the stream is closed before
		// that result is acted on.
		boolean stored = ftp.storeFile(file.getName(), in);
		in.close();
		if (!stored) throw new IOException("FTP: " + ftp.getReplyString());
	}

	public void disconnect() throws IOException {
		// logout only ends the session; disconnect closes the control socket.
		ftp.logout();
		ftp.disconnect();
	}
}
