/*
 * Resets the client's static state and writes a profile named "test" that points at the test
 * server. It then builds the local, queue and remote tab activities around an FtpTransferActivity
 * that connects. The static pool mtpe and the ftp client shared by these activities are what
 * settle waits on and what close tears down.
 */
package com.valnelin.wififileshare.ftpclient;

import android.content.Context;
import android.content.Intent;

import com.valnelin.wififileshare.FtpTestServer;
import com.valnelin.wififileshare.ftpclient.edtftp.DownloadFile;
import com.valnelin.wififileshare.ftpclient.edtftp.UploadFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens FtpTransferActivity with a profile as the client tab does, in a phone's order: the tab
 * activities are created, then FtpTransferActivity, which connects, then the tabs resume.
 */
public class ClientTabs {

	public final FileBrowserActivityLocal local;
	public final Taskqueue queue;
	public final FileBrowserActivityRemote remote;
	final ActivityController<Taskqueue> queueController;

	public ClientTabs(int port, String password) throws InterruptedException {
		// Static fields outlive a single test in the same JVM, so each is cleared before the
		// activities read it.
		FileBrowserActivityRemote.pd = null;
		FileBrowserActivityRemote.files = null;
		FileBrowserActivityRemote.remoteDir = null;
		Taskqueue.taskList.clear();
		UploadFile.isPaused = false;
		DownloadFile.isPaused = false;
		Context context = RuntimeEnvironment.getApplication();
		// The port is stored as a string, the same way the profile screen saves it.
		context.getSharedPreferences("test", 0).edit().putString("host", "127.0.0.1")
				.putString("port", String.valueOf(port)).putString("user", "user")
				.putString("password", password).commit();

		ActivityController<FileBrowserActivityLocal> localController = Robolectric
				.buildActivity(FileBrowserActivityLocal.class).create();
		queueController = Robolectric.buildActivity(Taskqueue.class).create();
		ActivityController<FileBrowserActivityRemote> remoteController = Robolectric
				.buildActivity(FileBrowserActivityRemote.class).create();
		Intent intent = new Intent(context, FtpTransferActivity.class).putExtra("action", 0)
				.putExtra("profile", "test");
		Robolectric.buildActivity(FtpTransferActivity.class, intent).create();
		// The connect runs on mtpe, so this waits for it and its UI messages before any tab
		// resumes.
		FtpTestServer.settle(FtpTransferActivity.mtpe);
		localController.start().resume().visible();
		queueController.start().resume().visible();
		remoteController.start().resume().visible();
		settle();
		local = localController.get();
		queue = queueController.get();
		remote = remoteController.get();
	}

	public static void settle() throws InterruptedException {
		FtpTestServer.settle(FtpTransferActivity.mtpe);
	}

	public void close() throws Exception {
		// The wrong-password case leaves the client unconnected, so disconnect is only called when
		// connected.
		if (FtpTransferActivity.ftp.isConnected()) {
			FtpTransferActivity.ftp.disconnect();
		}
		// Interrupts any task still running so that none of them works on after the test.
		FtpTransferActivity.mtpe.shutdownNow();
	}
}
