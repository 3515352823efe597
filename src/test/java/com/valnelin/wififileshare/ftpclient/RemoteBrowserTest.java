/*
 * Integration tests of the remote browser against FtpTestServer on a temporary home holding a.txt
 * (5 bytes), docs/b.txt (2) and docs/sub/c.txt (3). Each test builds ClientTabs and acts through
 * the static helpers below, which LocalBrowserTest also uses. After every step that talks to the
 * server, the test calls ClientTabs.settle so pool tasks and their UI messages finish before it
 * checks the browser, the server's files or Taskqueue.taskList.
 */
package com.valnelin.wififileshare.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnelin.wififileshare.FtpTestServer;
import com.valnelin.wififileshare.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Connect, browse, change and queue downloads against an FTP server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteBrowserTest {

	/**
	 * Gives each test a fresh folder, which the rule deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FtpTestServer server;
	private ClientTabs tabs;

	@Before
	public void setUp() throws Exception {
		File home = tmp.newFolder("home");
		new File(home, "docs/sub").mkdirs();
		Files.write(new File(home, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(home, "docs/b.txt").toPath(), "bb".getBytes());
		Files.write(new File(home, "docs/sub/c.txt").toPath(), "ccc".getBytes());
		server = new FtpTestServer(home, 0);
	}

	@After
	public void tearDown() throws Exception {
		// tabs stays null if a test fails before connecting. The client is closed before the
		// server it uses is stopped.
		if (tabs != null) {
			tabs.close();
		}
		server.stop();
	}

	/**
	 * Reads names from the adapter rather than the row views, so rows out of sight still count.
	 * The list is empty while no adapter is set.
	 */
	static List<String> names(FileBrowserActivity browser) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = browser.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add((String) adapter.getItem(i));
		}
		return names;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling before and after lets pending list updates land and lets the click's posted work run.
	 * performItemClick goes through the list's item click listener, as a tap does.
	 */
	static void click(FileBrowserActivity browser, String name) {
		idle();
		ListView list = browser.getListView();
		int position = names(browser).indexOf(name);
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	/** Long-presses the row and picks an item of the options dialog. */
	static void longClick(FileBrowserActivity browser, String name, int item) {
		idle();
		ListView list = browser.getListView();
		int position = names(browser).indexOf(name);
		// Calls the long-click listener directly, with no touch timing. The options dialog is then
		// the latest alert, and item picks its row by index.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position),
				position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** A finger held on the row past the long-press time, then lifted. */
	static void pressAndHold(FileBrowserActivity browser, String name) {
		idle();
		ListView list = browser.getListView();
		View row = list.getChildAt(names(browser).indexOf(name));
		// A point 5 px inside the row's top-left corner, in list coordinates.
		float x = row.getLeft() + 5, y = row.getTop() + 5;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves the looper clock past three long-press timeouts so the pending long-press check
		// fires while the finger is still down. The UP that follows must not then count as a tap
		// as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * ViewConfiguration.getLongPressTimeout()));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Presses and releases Back as the phone's key does. */
	static void back(FileBrowserActivity browser) {
		// Both key events go through dispatch, so the activity's default Back handling runs,
		// unlike a direct onKeyDown call.
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Types into the name dialog and presses OK. */
	static void answer(String text) {
		// The dialog's custom view must hold the new_dir_name field; new folder and rename both
		// use it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.new_dir_name)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static RoboMenu menu(FileBrowserActivity browser) {
		// The activity fills the fake menu, so each item's title and enabled state show what the
		// activity last set.
		RoboMenu menu = new RoboMenu(browser);
		browser.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void connectListsLoginFolder() throws Exception {
		tabs = new ClientTabs(server.port, "secret");
		// The test user's login folder is reported as /.
		assertEquals("/", FileBrowserActivityRemote.remoteDir);
		// Sorted so the test does not depend on the server's listing order.
		assertEquals(Arrays.asList("a.txt", "docs"), sorted(names(tabs.remote)));
	}

	@Test
	public void profileAdvancedSettingsChooseActiveModeAndAscii() throws Exception {
		// Written before ClientTabs, which adds its keys to the same file without removing these.
		RuntimeEnvironment.getApplication().getSharedPreferences("test", 0).edit()
				.putBoolean("isPassive", false).putBoolean("isBinary", false).commit();
		tabs = new ClientTabs(server.port, "secret");
		assertEquals(Arrays.asList("a.txt", "docs"), sorted(names(tabs.remote)));
		// The message prints the whole command log on failure. Active mode means no PASV is sent,
		// and ASCII means TYPE A with no TYPE I.
		assertTrue(server.commands.toString(), server.commands.contains("TYPE A"));
		for (String command : server.commands) {
			assertFalse(command, command.startsWith("PASV") || command.startsWith("TYPE I"));
		}
	}

	@Test
	public void wrongPasswordAlertsConnectFailed() throws Exception {
		tabs = new ClientTabs(server.port, "wrong");
		List<String> messages = new ArrayList<String>();
		// ProgressDialog is an AlertDialog subclass, so progress dialogs are skipped; exactly one
		// real alert must have been shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		assertEquals(Arrays.asList(tabs.remote.getString(R.string.connect_failed)), messages);
		assertFalse(FtpTransferActivity.ftp.isConnected());
	}

	@Test
	public void openFolderBackRefreshAndDisconnectAtRoot() throws Exception {
		tabs = new ClientTabs(server.port, "secret");
		click(tabs.remote, "docs");
		ClientTabs.settle();
		assertEquals("/docs", FileBrowserActivityRemote.remoteDir);
		assertEquals("/docs", ((TextView) tabs.remote.findViewById(R.id.renotePath)).getText().toString());
		assertEquals(Arrays.asList("b.txt", "sub"), sorted(names(tabs.remote)));
		// pd_ll is the static progress layout, and its pdView holds the protocol log.
		String log = ((TextView) FileBrowserActivityRemote.pd_ll.findViewById(R.id.pdView)).getText().toString();
		// The log keeps the last nine SENT/REPLY lines.
		assertTrue(log, log.contains("SENT:PWD\nREPLY:257 \"/docs\"") && log.endsWith("REPLY:226 Closing data connection.\n"));
		// The log ends with the 226 reply of the listing, so the listing was the last exchange
		// recorded.
		assertEquals(9, log.split("\n").length);

		// Back below / opens the parent folder and reports the key as handled.
		assertTrue(tabs.remote.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		ClientTabs.settle();
		assertEquals("/", FileBrowserActivityRemote.remoteDir);
		assertEquals(Arrays.asList("a.txt", "docs"), sorted(names(tabs.remote)));

		// Written straight into the server folder; only Refresh makes the client list it.
		Files.write(new File(server.home, "new.txt").toPath(), "n".getBytes());
		RoboMenu menu = menu(tabs.remote);
		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.refresh));
		ClientTabs.settle();
		assertTrue(names(tabs.remote).contains("new.txt"));

		// A long press on a folder shows the options only; the folder does not open as well.
		pressAndHold(tabs.remote, "docs");
		ClientTabs.settle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("/", FileBrowserActivityRemote.remoteDir);

		// Back at / disconnects and finishes the activity.
		back(tabs.remote);
		ClientTabs.settle();
		assertFalse(FtpTransferActivity.ftp.isConnected());
		assertTrue(tabs.remote.isFinishing());
	}

	@Test
	public void newFolderRenameDeleteTreeAndMultiDelete() throws Exception {
		tabs = new ClientTabs(server.port, "secret");
		// Remote option indices: 0 queues a download, 1 deletes, 2 makes a folder and 3 renames.
		// New folder chosen from a file row still creates the folder in the shown folder.
		longClick(tabs.remote, "a.txt", 2);
		answer("made");
		ClientTabs.settle();
		assertTrue(new File(server.home, "made").isDirectory());
		assertTrue(names(tabs.remote).contains("made"));

		longClick(tabs.remote, "a.txt", 3);
		answer("renamed.txt");
		ClientTabs.settle();
		assertTrue(new File(server.home, "renamed.txt").isFile());
		assertFalse(new File(server.home, "a.txt").exists());

		// Deleting a folder removes its whole tree, including sub and the files in it.
		longClick(tabs.remote, "docs", 1);
		ClientTabs.settle();
		assertFalse(new File(server.home, "docs").exists());
		assertEquals(Arrays.asList("made", "renamed.txt"), sorted(names(tabs.remote)));

		RoboMenu menu = menu(tabs.remote);
		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.multi_select));
		click(tabs.remote, "renamed.txt");
		// A new listing drops the selection, which no longer fits its rows.
		new File(server.home, "renamed.txt").renameTo(new File(server.home, "kept.txt"));
		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.refresh));
		ClientTabs.settle();
		// With the selection dropped, mass delete removes nothing, so kept.txt survives.
		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.mass_delete));
		ClientTabs.settle();
		assertEquals(Arrays.asList("kept.txt", "made"), sorted(names(tabs.remote)));

		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.multi_select));
		click(tabs.remote, "made");
		click(tabs.remote, "kept.txt");
		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.mass_delete));
		ClientTabs.settle();
		// A folder and a file deleted together leave home empty.
		assertEquals(0, server.home.list().length);
		assertMultiSelectOff(menu);
	}

	@Test
	public void fileTapAndFolderLongPressQueueDownloads() throws Exception {
		// a.txt appears twice: once from the tap and once from multi-select. more holds six
		// subfolders with one 4-byte file each, so walking it takes many listings.
		List<String> expected = new ArrayList<String>(Arrays.asList("/a.txt:5", "/a.txt:5", "/docs/b.txt:2", "/docs/sub/c.txt:3"));
		for (int i = 0; i < 6; i++) {
			new File(server.home, "more/" + i).mkdirs();
			Files.write(new File(server.home, "more/" + i + "/d.txt").toPath(), "dddd".getBytes());
			expected.add("/more/" + i + "/d.txt:4");
		}
		tabs = new ClientTabs(server.port, "secret");
		// Downloads target the local browser's current folder as it was when they were queued.
		String localDir = FileBrowserActivityLocal.curdir;
		click(tabs.remote, "a.txt");
		// Accepts the offer to queue a.txt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two folders in quick succession: each file is queued once.
		longClick(tabs.remote, "more", 0);
		longClick(tabs.remote, "docs", 0);
		ClientTabs.settle();
		RoboMenu menu = menu(tabs.remote);
		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.multi_select));
		click(tabs.remote, "a.txt");
		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.mass_add));
		ClientTabs.settle();
		assertMultiSelectOff(menu);
		ListView list = tabs.remote.getListView();
		View row = list.getChildAt(names(tabs.remote).indexOf("a.txt"));
		// The mass action also clears the row's check mark, not only the menu state.
		assertFalse(row.findViewById(R.id.checkview).getVisibility() == View.VISIBLE);
		List<String> queued = new ArrayList<String>();
		for (Task task : Taskqueue.taskList) {
			assertEquals(Direction.DOWN, task.direction);
			assertEquals(localDir, task.localDir);
			// Every task keeps / as its working folder, the one shown when queueing, and holds a
			// full path in ftpFile.
			assertEquals("/", task.ftpWorkingDir);
			queued.add(task.ftpFile + ":" + task.size);
		}
		// The sizes are the byte counts written in setUp: hello 5, bb 2, ccc 3, dddd 4.
		assertEquals(expected, sorted(queued));
		// The folder walk leaves the client where the browser is.
		tabs.remote.onOptionsItemSelected(menu.findItem(R.id.refresh));
		ClientTabs.settle();
		assertEquals(Arrays.asList("a.txt", "docs", "more"), sorted(names(tabs.remote)));
	}

	/** After a mass action the menu offers multi-select again, with the mass actions off. */
	private void assertMultiSelectOff(RoboMenu menu) {
		assertEquals(tabs.remote.getString(R.string.multi_select), menu.findItem(R.id.multi_select).getTitle());
		assertFalse(menu.findItem(R.id.mass_add).isEnabled());
	}

	/**
	 * Sorts a copy, leaving the caller's list untouched.
	 */
	static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		java.util.Collections.sort(copy);
		return copy;
	}
}
