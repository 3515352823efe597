/*
 * Runs the two FTP server services from the server tab (FtpsvrActivity) and edits settings in
 * SettingsActivity under Robolectric. A button click only queues a service start. The start helper
 * takes that intent, builds and starts the service with it, and idles the main looper so the tab
 * updates its button, address and notification. Real logins through Apache Commons Net's FTPClient
 * then check the served folder on a port found free beforehand. The Apache server's settings go
 * through the settings screen into ftpsrv3_settings, while the busybox test writes
 * ftpsrv2_settings directly.
 */
package com.valnelin.wififileshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.Button;
import android.widget.TextView;

import com.valnelin.wififileshare.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The server tab starts and stops both servers, and the settings tab edits the Apache
 * server's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTabTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static int freePort() throws Exception {
		// Port 0 lets the system choose an unused port, which is read and released for the server
		// to bind.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Logs in to the server on this machine, retrying while it starts; null when it never answers. */
	private static FTPClient login(int port, String user, String password) throws Exception {
		FTPClient ftp = new FTPClient();
		// Up to 100 tries, 100 ms apart, so about ten seconds. Only ConnectException, meaning
		// nothing is listening yet, is retried. A refused login fails the assertion at once.
		// Passive mode makes the client open the data connections for later listings and uploads.
		for (int i = 0; i < 100; i++) {
			try {
				ftp.connect("127.0.0.1", port);
				assertTrue(ftp.login(user, password));
				ftp.enterLocalPassiveMode();
				return ftp;
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		return null;
	}

	/** Clicks the button and runs the service that it started. */
	private static <T extends Service> ServiceController<T> start(FtpsvrActivity tab, int button,
			Class<T> service) {
		tab.findViewById(button).performClick();
		// Takes the intent queued by the click and checks that it names the expected service class
		// before building that service with it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		ServiceController<T> controller = Robolectric.buildService(service, intent).create()
				.startCommand(0, 1);
		// Runs what the started service posted to the main looper, such as the tab's button and
		// address updates.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String text(FtpsvrActivity tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void apacheServerServesSettingsFolderAndStops() throws Exception {
		File chroot = tmp.newFolder("share");
		Files.write(new File(chroot, "hello.txt").toPath(), "hi".getBytes());
		int port = freePort();
		// The settings are edited through the preference objects before the tab starts the
		// service, which reads them when it starts.
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		((EditTextPreference) settings.findPreference("port")).setText(String.valueOf(port));
		((EditTextPreference) settings.findPreference("username")).setText("alice");
		((EditTextPreference) settings.findPreference("password")).setText("pw");
		((EditTextPreference) settings.findPreference("chroot")).setText(chroot.getAbsolutePath());

		FtpsvrActivity tab = Robolectric.setupActivity(FtpsvrActivity.class);
		ServiceController<ApacheFtpService> service = start(tab, R.id.AppacheFtp, ApacheFtpService.class);
		assertEquals("Stop", text(tab, R.id.AppacheFtp));
		assertTrue(text(tab, R.id.urlTextview3), text(tab, R.id.urlTextview3).matches("ftp://[0-9.]+:" + port));
		// The Apache server's notification has id 3 (the busybox server uses 2). It carries the
		// ongoing flag, so the user cannot swipe it away while the server runs.
		Notification shown = shadowOf(notifications()).getNotification(3);
		assertNotNull(shown);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		FTPClient ftp = login(port, "alice", "pw");
		// Listing only hello.txt shows that the chroot setting is the served root, and the upload
		// then lands in that same folder.
		assertEquals(Arrays.asList("hello.txt"), Arrays.asList(ftp.listNames()));
		assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("up".getBytes())));
		assertEquals("up", new String(Files.readAllBytes(new File(chroot, "up.txt").toPath())));
		ftp.disconnect();

		// The second click only records a stop request, which the test checks. It then destroys
		// the service itself and idles, and after that the server, the notification, the button
		// and the label must all be back to the stopped state.
		tab.findViewById(R.id.AppacheFtp).performClick();
		assertEquals(ApacheFtpService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ApacheFtpService.server.isStopped());
		assertEquals(0, shadowOf(notifications()).size());
		assertEquals("Start", text(tab, R.id.AppacheFtp));
		assertEquals(tab.getString(R.string.ftpsrv3_stopped), text(tab, R.id.urlTextview3));

		// With write off, an upload is refused.
		((CheckBoxPreference) settings.findPreference("write")).setChecked(false);
		// A restart after the write checkbox is cleared shows that the service reads that setting
		// on each start; storeFile returns false when the server refuses.
		service = start(tab, R.id.AppacheFtp, ApacheFtpService.class);
		ftp = login(port, "alice", "pw");
		assertFalse(ftp.storeFile("no.txt", new ByteArrayInputStream("no".getBytes())));
		ftp.disconnect();
		service.destroy();
	}

	@Test
	public void busyboxServerStartsThroughRootShellAndStops() throws Exception {
		File chroot = tmp.newFolder("busybox");
		Files.write(new File(chroot, "pub.txt").toPath(), "pub".getBytes());
		int port = freePort();
		// commit writes the busybox server's port and folder synchronously, before the tab starts
		// the service.
		RuntimeEnvironment.getApplication().getSharedPreferences("ftpsrv2_settings", Context.MODE_PRIVATE)
				.edit().putString("port", String.valueOf(port))
				.putString("chroot", chroot.getAbsolutePath()).commit();

		FtpsvrActivity tab = Robolectric.setupActivity(FtpsvrActivity.class);
		ServiceController<BusyboxFtpService> service = start(tab, R.id.busyboxftp, BusyboxFtpService.class);
		assertTrue(BusyboxFtpService.running);
		assertEquals("Stop", text(tab, R.id.busyboxftp));
		assertNotNull(shadowOf(notifications()).getNotification(2));
		// An anonymous login must reach the busybox server, and the assertNotNull message
		// separates a server that never answered from a wrong listing.
		FTPClient ftp = login(port, "anonymous", "a@b");
		assertNotNull("the root shell's server never answered", ftp);
		assertEquals(Arrays.asList("pub.txt"), Arrays.asList(ftp.listNames()));
		ftp.disconnect();

		service.destroy();
		// The running flag may stay set for a while after destroy, so it is polled for up to about
		// ten seconds before the tab and notification are checked.
		for (int i = 0; i < 100 && BusyboxFtpService.running; i++) {
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BusyboxFtpService.running);
		assertEquals("Start", text(tab, R.id.busyboxftp));
		assertEquals(0, shadowOf(notifications()).size());
		// Connecting must be refused: the failing assertion runs only when the socket did connect.
		try {
			new java.net.Socket("127.0.0.1", port).close();
			assertTrue("the server still answers", false);
		} catch (java.net.ConnectException expected) {
		}

		// A server that exits at once, here because its port is taken, is not shown as running.
		try (ServerSocket taken = new ServerSocket(port)) {
			start(tab, R.id.busyboxftp, BusyboxFtpService.class);
			assertFalse(BusyboxFtpService.running);
			assertEquals("Start", text(tab, R.id.busyboxftp));
			assertNull(shadowOf(notifications()).getNotification(2));
		}
	}

	@Test
	public void settingsTabWritesWhatIsTyped() {
		// Types into the port dialog and confirms with OK, clicks the write checkbox, then reads
		// the stored preferences. write is read with a default of true, so false can only come
		// from a stored value.
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		EditTextPreference port = (EditTextPreference) settings.findPreference("port");
		port.performClick(settings.getPreferenceScreen());
		port.getEditText().setText("4321");
		((AlertDialog) port.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settings.findPreference("write").performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences stored = settings.getSharedPreferences("ftpsrv3_settings", Context.MODE_PRIVATE);
		assertEquals("4321", stored.getString("port", null));
		assertFalse(stored.getBoolean("write", true));
	}
}
