/*
 * Robolectric tests of FileBrowserActivityLocal on files in the external storage folder. The list
 * is driven through helpers shared with RemoteBrowserTest, with long-press options picked by
 * index. The tests then check the files on disk, the listed names, toasts, started intents and
 * Taskqueue.taskList.
 */
package com.valnelin.wififileshare.ftpclient;

import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.answer;
import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.back;
import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.click;
import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.idle;
import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.longClick;
import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.menu;
import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.names;
import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.pressAndHold;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.valnelin.wififileshare.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The local browser on files in the external storage folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowserTest {

	private File sd;
	private FileBrowserActivityLocal local;

	/**
	 * Writes size zero bytes, creating any missing parent folders first.
	 */
	private static void write(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
	}

	@Before
	public void setUp() throws Exception {
		// taskList is static, so uploads queued by an earlier test would otherwise be counted
		// here.
		Taskqueue.taskList.clear();
		sd = Environment.getExternalStorageDirectory();
		// music holds 100 + 60 = 160 bytes across two files, which is the size its queued upload
		// reports below.
		write(new File(sd, "music/song.mp3"), 100);
		write(new File(sd, "music/live/take.mp3"), 60);
		write(new File(sd, "note.txt"), 10);
		new File(sd, "dest").mkdirs();
		new File(sd, "empty").mkdirs();
		// setup runs create, start, resume and visible, so the root listing is present when each
		// test begins.
		local = Robolectric.buildActivity(FileBrowserActivityLocal.class).setup().get();
	}

	/**
	 * While a move is pending, the move buttons are the layout's first child; pressing Move here
	 * must remove them.
	 */
	private void moveHere() {
		LinearLayout layout = (LinearLayout) local.findViewById(R.id.local_file_browser_layout);
		assertEquals(R.id.filemovebtns, layout.getChildAt(0).getId());
		layout.findViewById(R.id.move2herebtn).performClick();
		assertTrue(layout.getChildAt(0).getId() != R.id.filemovebtns);
	}

	@Test
	public void openBackEmptyFolderAndOpenFile() {
		// Folders and files come back in one alphabetical list.
		assertEquals(Arrays.asList("dest", "empty", "music", "note.txt"), names(local));
		click(local, "music");
		assertEquals(new File(sd, "music").getAbsolutePath(), FileBrowserActivityLocal.curdir);
		assertEquals(Arrays.asList("live", "song.mp3"), names(local));
		// onKeyDown returns true when Back goes up a folder instead of leaving the screen.
		assertTrue(local.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(Arrays.asList("dest", "empty", "music", "note.txt"), names(local));

		click(local, "empty");
		// An empty folder lists a single "." row and shows a toast.
		assertEquals(Arrays.asList("."), names(local));
		assertEquals(local.getString(R.string.empty_folder), ShadowToast.getTextOfLatestToast());
		// The "." row touches nothing of the folder shown before; New folder acts on this one.
		click(local, ".");
		assertEquals(new File(sd, "empty").getAbsolutePath(), FileBrowserActivityLocal.curdir);
		// Local option indices: 0 queues an upload, 1 opens, 2 deletes, 3 makes a folder, 4
		// renames and 6 moves. Row 0 of the previous listing was dest, so a stale row lookup would
		// delete or queue dest; neither may happen.
		longClick(local, ".", 0);
		longClick(local, ".", 2);
		assertTrue(new File(sd, "dest").exists());
		assertEquals(0, Taskqueue.taskList.size());
		longClick(local, ".", 3);
		answer("made");
		assertTrue(new File(sd, "empty/made").isDirectory());
		assertTrue(local.onKeyDown(KeyEvent.KEYCODE_BACK, null));

		// Option 1 opens note.txt, and the txt extension maps to text/plain.
		longClick(local, "note.txt", 1);
		Intent view = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(sd, "note.txt")), view.getData());
		assertEquals("text/plain", view.getType());

		// A long press on a folder shows the options only; the folder does not open as well.
		pressAndHold(local, "music");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(sd.getAbsolutePath(), FileBrowserActivityLocal.curdir);
		// At the storage root Back goes on to the default handling, which leaves the screen.
		back(local);
		assertTrue(local.isFinishing());
	}

	@Test
	public void newFolderRenameDeleteAndMove() {
		// New folder chosen from a file row creates the folder in the folder being shown.
		longClick(local, "note.txt", 3);
		answer("made");
		assertTrue(new File(sd, "made").isDirectory());

		longClick(local, "note.txt", 4);
		answer("renamed.txt");
		assertTrue(new File(sd, "renamed.txt").isFile());

		// Delete removes a folder together with its contents, including the live subfolder.
		longClick(local, "music", 2);
		assertFalse(new File(sd, "music").exists());
		assertEquals(Arrays.asList("dest", "empty", "made", "renamed.txt"), names(local));

		// Option 6 only marks the file; the target is picked by browsing to it.
		longClick(local, "renamed.txt", 6);
		click(local, "dest");
		moveHere();
		assertTrue(new File(sd, "dest/renamed.txt").isFile());
		// After the move the browser shows dest, the folder the file went into.
		assertEquals(Arrays.asList("renamed.txt"), names(local));
	}

	@Test
	public void multiSelectMoveAndDelete() {
		// onCreateOptionsMenu fills a RoboMenu, and its items are then passed to
		// onOptionsItemSelected directly.
		RoboMenu menu = menu(local);
		// In multi-select a tap toggles a check instead of opening the folder, so empty stays
		// closed here.
		local.onOptionsItemSelected(menu.findItem(R.id.multi_select));
		click(local, "empty");
		click(local, "note.txt");
		local.onOptionsItemSelected(menu.findItem(R.id.mass_move));
		click(local, "dest");
		moveHere();
		// Both checked rows land in dest, and the browser now shows dest.
		assertEquals(Arrays.asList("empty", "note.txt"), names(local));
		assertFalse(new File(sd, "note.txt").exists());

		// Multi-select starts afresh: the earlier check on note.txt is not carried over, so only
		// empty is deleted.
		local.onOptionsItemSelected(menu.findItem(R.id.multi_select));
		click(local, "empty");
		local.onOptionsItemSelected(menu.findItem(R.id.mass_delete));
		assertEquals(Arrays.asList("note.txt"), names(local));
		assertFalse(new File(sd, "dest/empty").exists());
	}

	@Test
	public void fileTapFolderLongPressAndSelectionQueueUploads() {
		// A plain tap on a file asks before queuing it.
		click(local, "note.txt");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add \"note.txt\" to the task list?", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work triggered by the positive button run before the next step.
		idle();
		// A folder is queued as one upload carrying its total size, 160.
		longClick(local, "music", 0);
		RoboMenu menu = menu(local);
		local.onOptionsItemSelected(menu.findItem(R.id.multi_select));
		click(local, "dest");
		click(local, "note.txt");
		// Mass add queues each checked row; dest holds no files, so it is queued with size 0.
		local.onOptionsItemSelected(menu.findItem(R.id.mass_add));

		List<String> queued = new ArrayList<String>();
		for (Task task : Taskqueue.taskList) {
			assertEquals(Direction.UP, task.direction);
			queued.add(task.file.getName() + ":" + task.size);
		}
		// The order follows the taps, and note.txt queued twice stays in the list twice.
		assertEquals(Arrays.asList("note.txt:10", "music:160", "dest:0", "note.txt:10"), queued);
	}
}
