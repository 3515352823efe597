package com.valnelin.wififileshare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A writable FTP server on localhost for the client's tests: user "user", password "secret".
 */
public class FtpTestServer {

	public final File home;
	public final int port;
	/** Each command the server received, with its argument. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private final FtpServer server;

	/** bytesPerSecond 0 leaves transfers unthrottled. */
	public FtpTestServer(File home, int bytesPerSecond) throws Exception {
		this.home = home;
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the real port is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		// Allows up to ten logins at once in total and ten from one address.
		authorities.add(new ConcurrentLoginPermission(10, 10));
		// Applies the same rate limit to downloads and to uploads.
		authorities.add(new TransferRatePermission(bytesPerSecond, bytesPerSecond));
		user.setAuthorities(authorities);
		factory.getUserManager().save(user);
		// FtpletResult.DEFAULT lets the server handle each command normally after it has been
		// recorded.
		factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("log", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				// The request line is the command with its argument as sent, for example "TYPE A",
				// which is what the tests match against.
				commands.add(request.getRequestLine());
				return FtpletResult.DEFAULT;
			}
		})));
		server = factory.createServer();
		server.start();
		// This is only valid after start, once the listener has bound its port.
		port = factory.getListener("default").getPort();
	}

	public void stop() {
		server.stop();
	}

	/**
	 * Runs the main looper until the worker pool has been idle for a while, so that every task
	 * and every message it posted has been handled.
	 */
	public static void settle(ThreadPoolExecutor pool) throws InterruptedException {
		// Counts consecutive rounds with no active task and nothing queued.
		int quiet = 0;
		// Returns after four quiet rounds in a row, about 80 ms of 20 ms sleeps. It gives up after
		// 1500 rounds (about 30 s) without failing, leaving the test to see whatever state was
		// reached.
		for (int i = 0; i < 1500 && quiet < 4; i++) {
			// Idling first delivers messages the tasks posted; these may submit new tasks, which
			// resets the count.
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(20);
		}
		// A final drain for messages posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
