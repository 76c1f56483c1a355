package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usi.AgentRun;

/**
 * Traces uploaded at exit to an FTP server on this machine, port 21 as CacheLibrary names it.
 */
class FtpUploadIT {

	@TempDir
	File dir;

	FtpServer server;

	@BeforeEach
	void startServer() throws Exception {
		new File(dir, "home").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("lila");
		user.setPassword("secret");
		user.setHomeDirectory(new File(dir, "home").getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	/**
	 * Every run names the server and the user; options adds the password and remote folder
	 * settings. The returned run lets a test check its output after the exit code has been
	 * checked.
	 */
	AgentRun profile(File traces, String options, int exitCode) throws Exception {
		AgentRun run = AgentRun.run("/outputTraceDirectory=" + traces + " /server=localhost /userName=lila " + options, "apps.SlowClick", "0");
		assertEquals(exitCode, run.exitCode, run.output);
		return run;
	}

	@Test
	void theTraceFilesArriveAndTheParentshipFileOnlyWhenAsked() throws Exception {
		File cache = new File(dir, "classes.lic");
		File traces = new File(dir, "traces");
		// /createRemoteTraceDirectory lets the agent create "up" under the user's home on the
		// server.
		profile(traces, "/password=secret /remoteTraceDirectory=up /createRemoteTraceDirectory /classCache=" + cache, 7);
		File remote = new File(dir, "home/up");
		String[] local = traces.list();
		Arrays.sort(local);
		String[] uploaded = remote.list();
		Arrays.sort(uploaded);
		// The names are sorted because File.list gives no fixed order.
		assertArrayEquals(local, uploaded);
		// A profiled run leaves four trace files, and each is uploaded unchanged.
		assertEquals(4, uploaded.length);
		for (String name : local) {
			assertArrayEquals(Files.readAllBytes(new File(traces, name).toPath()), Files.readAllBytes(new File(remote, name).toPath()), name);
		}

		File more = new File(dir, "more");
		profile(more, "/password=secret /remoteTraceDirectory=up /createRemoteTraceDirectory /classCache=" + cache + " /uploadParentship", 7);
		// The remote parentship file takes the trace name plus "-parentship" and must match the
		// cache's local parentship file byte for byte.
		File parentship = new File(remote, AgentRun.file(more, "Output.lht").getName() + "-parentship");
		assertTrue(parentship.length() > 0);
		assertArrayEquals(Files.readAllBytes(new File(cache.getPath() + "-parentship").toPath()), Files.readAllBytes(parentship.toPath()));
		// Nine files is the first run's four, plus the second run's four, plus its parentship
		// file.
		assertEquals(9, remote.list().length);
	}

	@Test
	void aRefusedLoginEndsInSerializesCatchWithTheTraceWhole() throws Exception {
		File traces = new File(dir, "traces");
		// The server refuses the login with this password, and the run must end with 255.
		AgentRun run = profile(traces, "/password=wrong /remoteTraceDirectory=up", 255);
		assertTrue(run.output.contains("Couldn't write output class library file due to file write protection."), run.output);
		assertTrue(AgentRun.text(traces, "Output.lht").contains("@LiLa.statistics.profiler.zeroLevelSkippedTimeNs"));
		// Nothing may reach the user's home on the server after the refused login.
		assertEquals(0, new File(dir, "home").list().length);
	}
}
