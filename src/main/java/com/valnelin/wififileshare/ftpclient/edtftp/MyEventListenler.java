/*
 * Turns FTP client events into messages on two static handlers: each command sent or reply
 * received goes to FileBrowserActivityRemote.handler as what=6, with arg1 0 for sent and 1 for
 * reply and the text under "msg", while byte counts (what=4) and finished transfers (what=3) go to
 * Taskqueue.handler. Both handlers must be set before the client raises events.
 */
package com.valnelin.wififileshare.ftpclient.edtftp;

import android.os.Message;
import android.util.Log;

import com.enterprisedt.net.ftp.EventListener;
import com.valnelin.wififileshare.ftpclient.FileBrowserActivityRemote;
import com.valnelin.wififileshare.ftpclient.Taskqueue;

public class MyEventListenler implements EventListener {

	@Override
	public void commandSent(String connId, String cmd) {
		Log.d("command", "SENT:" + cmd);
		Message msg = FileBrowserActivityRemote.handler.obtainMessage();
		msg.what = 6;
		msg.arg1 = 0;
		msg.getData().putString("msg", cmd);
		msg.sendToTarget();
	}

	@Override
	public void replyReceived(String connId, String msgc) {
		Log.d("command", "REPLY:" + msgc);
		Message msg = FileBrowserActivityRemote.handler.obtainMessage();
		msg.what = 6;
		msg.arg1 = 1;
		msg.getData().putString("msg", msgc);
		msg.sendToTarget();
	}

	@Override
	public void bytesTransferred(String connId, String remoteFilename,
			long bytesTransferred) {
		Log.d("bytesTransferred", connId + "   " + bytesTransferred);
		Message msg = Taskqueue.handler.obtainMessage();
		msg.what = 4;
		// The cast keeps the low 32 bits, so a count above Integer.MAX_VALUE arrives wrapped.
		msg.arg1 = (int) bytesTransferred;
		msg.sendToTarget();
	}

	@Override
	public void downloadStarted(String remoteFilename, String targetFilename) {
		Log.d("bytesTransferred", remoteFilename + ":started");
	}

	@Override
	public void downloadCompleted(String remoteFilename, String targetFilename) {
		Log.d("bytesTransferred", remoteFilename + ":Completed");
		
		Message msg = Taskqueue.handler.obtainMessage();
		msg.what = 3;
		msg.sendToTarget();
	}

	/**
	 * Sends nothing, so the task queue hears of an upload only through bytesTransferred and
	 * uploadCompleted.
	 */
	@Override
	public void uploadStarted(String targetFilename, String remoteFilename) {

	}

	@Override
	public void uploadCompleted(String targetFilename, String remoteFilename) {
		Log.d("bytesTransferred", remoteFilename + "    finished!");
		Message msg = Taskqueue.handler.obtainMessage();
		msg.what = 3;
		msg.sendToTarget();
	}

}
