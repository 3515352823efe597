/*
 * Runs the FTP client's transfer queue end to end against an FtpTestServer whose home is a
 * temporary folder, with ClientTabs opening the client screens and the queue activity. Each test
 * fills the static Taskqueue.taskList directly with Task entries and clicks the queue's buttons.
 * It then waits with ClientTabs.settle or awaitProgress and checks the files on both sides, the
 * list's size and whether taskList.xml exists. Every test sets both the server and tabs fields,
 * which tearDown closes after it.
 */
package com.valnelin.wififileshare.ftpclient;

import static com.valnelin.wififileshare.ftpclient.RemoteBrowserTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnelin.wififileshare.FtpTestServer;
import com.valnelin.wififileshare.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The task queue uploads and downloads through the connected client, pauses, resumes, clears
 * and is restored from taskList.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskqueueTest {

	/**
	 * Gives each test a fresh folder, used as the server's home, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FtpTestServer server;
	private ClientTabs tabs;

	@After
	public void tearDown() throws Exception {
		tabs.close();
		server.stop();
	}

	/**
	 * Fills the file with size pseudo-random bytes seeded by size, so one size always yields the
	 * same content. It creates missing parent folders and returns the bytes, so the test can
	 * compare them with what arrives on the other side.
	 */
	private static byte[] write(File file, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * The queue saves its pending tasks here, in the queue activity's private files folder; the
	 * tests expect it to be gone once the list is empty.
	 */
	private File queueFile() {
		return new File(tabs.queue.getFilesDir(), "taskList.xml");
	}

	/** Runs the main looper until the head task reports its first bytes. */
	private static void awaitProgress() throws InterruptedException {
		// Polls at most 200 times, 20 ms apart, and idles the main looper each round so progress
		// posted there is applied. It stops early once the head task's transfered count is
		// non-zero, and it does not fail on timeout; the assertions after it do.
		for (int i = 0; i < 200 && Taskqueue.taskList.get(0).transfered == 0; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@Test
	public void startUploadsFileAndTreeAndDownloadsFile() throws Exception {
		File home = tmp.newFolder("home");
		byte[] remote = write(new File(home, "down.bin"), 300000);
		server = new FtpTestServer(home, 0);
		tabs = new ClientTabs(server.port, "secret");
		File sd = Environment.getExternalStorageDirectory();
		byte[] up = write(new File(sd, "up.bin"), 200000);
		byte[] x = write(new File(sd, "tree/x.txt"), 10);
		byte[] y = write(new File(sd, "tree/sub/y.txt"), 20);
		Taskqueue.taskList.add(new Task(null, new File(sd, "up.bin"), up.length, Direction.UP, null, null));
		// A folder upload: its size of 30 is the sum of x.txt (10 bytes) and sub/y.txt (20 bytes),
		// and the server must receive the whole tree under the same relative paths.
		Taskqueue.taskList.add(new Task(null, new File(sd, "tree"), 30, Direction.UP, null, null));
		Taskqueue.taskList.add(new Task("/down.bin", null, remote.length, Direction.DOWN, "/", sd.getAbsolutePath()));

		// Start runs all three tasks and settle waits for them. Then the list is empty and each
		// file matches byte for byte. The save file is absent because nothing is left to restore.
		tabs.queue.findViewById(R.id.start_trans_list).performClick();
		ClientTabs.settle();
		assertEquals(0, Taskqueue.taskList.size());
		assertArrayEquals(up, read(new File(home, "up.bin")));
		assertArrayEquals(x, read(new File(home, "tree/x.txt")));
		assertArrayEquals(y, read(new File(home, "tree/sub/y.txt")));
		assertArrayEquals(remote, read(new File(sd, "down.bin")));
		assertFalse(queueFile().exists());
	}

	@Test
	public void progressPauseResumeSaveRestoreAndClear() throws Exception {
		File home = tmp.newFolder("home");
		byte[] remote = write(new File(home, "big.bin"), 400000);
		server = new FtpTestServer(home, 100000);
		tabs = new ClientTabs(server.port, "secret");
		File sd = Environment.getExternalStorageDirectory();
		File local = new File(sd, "big.bin");
		Taskqueue.taskList.add(new Task("/big.bin", null, remote.length, Direction.DOWN, "/", sd.getAbsolutePath()));

		tabs.queue.findViewById(R.id.start_trans_list).performClick();
		// Waits for the first bytes so the row's progress bar and byte label have been updated.
		awaitProgress();
		View row = tabs.queue.getListView().getChildAt(0);
		assertTrue(((ProgressBar) row.findViewById(R.id.progress)).getProgress() > 0);
		// The total is shown in whole K: 400000 / 1024 = 390.625, shown as 390K.
		assertTrue(((TextView) row.findViewById(R.id.transfered)).getText().toString().endsWith("/390K"));

		// Pause keeps the task queued: the list still holds one entry, and the local file holds a
		// partial download strictly between empty and full.
		tabs.queue.findViewById(R.id.pasue_trans_list).performClick();
		ClientTabs.settle();
		assertEquals(1, Taskqueue.taskList.size());
		int partial = (int) local.length();
		assertTrue(partial > 0 && partial < remote.length);

		// The resumed download appends to the local file: its first bytes are not fetched again.
		byte[] marked = new byte[partial];
		// Overwrites the partial bytes with as many 'X's. If the download restarted from zero they
		// would be replaced. If partial were 150000, the expected file has 'X' at bytes 0 to
		// 149999 and server bytes from 150000 to 399999.
		Arrays.fill(marked, (byte) 'X');
		Files.write(local.toPath(), marked);
		tabs.queue.findViewById(R.id.start_trans_list).performClick();
		ClientTabs.settle();
		assertEquals(0, Taskqueue.taskList.size());
		byte[] expected = remote.clone();
		Arrays.fill(expected, 0, partial, (byte) 'X');
		assertArrayEquals(expected, read(local));

		// A queue left when the screen goes comes back with it.
		Taskqueue.taskList.add(new Task("/big.bin", null, remote.length, Direction.DOWN, "/", sd.getAbsolutePath()));
		Taskqueue.taskList.add(new Task(null, local, remote.length, Direction.UP, null, null));
		// Destroying the queue activity with two tasks pending writes taskList.xml. The in-memory
		// list is then cleared, so the two tasks found in the new activity can only come from the
		// file. They come back in order, with the remote path, the local folder and the upload
		// file.
		tabs.queueController.pause().stop().destroy();
		assertTrue(queueFile().exists());
		Taskqueue.taskList.clear();
		// setup runs create, start and resume, and the restore happens within them.
		Taskqueue queue = Robolectric.buildActivity(Taskqueue.class).setup().get();
		assertEquals(2, Taskqueue.taskList.size());
		assertEquals("/big.bin", Taskqueue.taskList.get(0).ftpFile);
		assertEquals(sd.getAbsolutePath(), Taskqueue.taskList.get(0).localDir);
		assertEquals(local, Taskqueue.taskList.get(1).file);

		// A task queued after the last save stays queued at Start.
		Taskqueue.taskList.add(new Task(null, local, remote.length, Direction.UP, null, null));
		// Clear mid-transfer stops it for good, and progress that arrives later is ignored.
		local.delete();
		queue.findViewById(R.id.start_trans_list).performClick();
		// Start does not drop the task added after the restore, so all three are still queued
		// right after the click.
		assertEquals(3, Taskqueue.taskList.size());
		awaitProgress();
		// Clear once bytes are flowing: the list and the save file are gone, and the local file
		// stays shorter than the remote one because the download was cut off.
		queue.findViewById(R.id.clear_trans_list).performClick();
		ClientTabs.settle();
		assertEquals(0, Taskqueue.taskList.size());
		assertFalse(queueFile().exists());
		assertTrue(local.length() < remote.length);
	}
}
