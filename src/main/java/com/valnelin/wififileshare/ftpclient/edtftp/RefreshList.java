/*
 * Re-reads the listing of the folder the session is in and hands it to the UI: what=5 at start,
 * then on success the files go into FileBrowserActivityRemote.files and what=0 and what=4 are
 * posted. A dropped connection is rebuilt by replaying curDir segment by segment. Failures
 * disconnect and retry with no pause, three tries in all, and the last one posts what=1 with a
 * string resource id followed by what=4.
 */
package com.valnelin.wififileshare.ftpclient.edtftp;

import android.os.Handler;
import android.os.Message;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ftpclient.FileBrowserActivityRemote;

import java.io.IOException;

public class RefreshList implements Runnable {
	Handler handler;
	FileTransferClient ftp;
	String curDir;

	public RefreshList(FileTransferClient ftp, Handler handler, String curDir) {
		this.ftp = ftp;
		this.handler = handler;
		this.curDir = curDir;
	}

	@Override
	public void run() {
		Message msgs = handler.obtainMessage();
		msgs.what = 5;
		msgs.sendToTarget();

		boolean boo = false;
		int times = 3;
		FTPFile files[] = null;
		retry: while (times > 0) {
			// Listing is still tried after a failed connect; since boo is already set, whatever it
			// returns is dropped.
			if (ftp.isConnected() == false) {
				try {
					ftp.connect();
					if (curDir != null) {
						String strs[] = curDir.split("/");
						for (String str : strs) {
							if (str != null && !str.equals(""))
								ftp.changeDirectory(str);
						}
					}
				} catch (FTPException e) {

					e.printStackTrace();
					boo = true;
				} catch (IOException e) {

					e.printStackTrace();
					boo = true;
				}
			}
			try {
				files = ftp.directoryList();
			} catch (FTPException e) {

				e.printStackTrace();
				boo = true;
			} catch (IOException e) {

				e.printStackTrace();
				boo = true;
			} catch (Exception e) {

				e.printStackTrace();
				boo = true;
			}
			if (boo) {
				boo = false;
				times -= 1;
				try {
					if (ftp.isConnected())
						ftp.disconnect();
				} catch (FTPException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
				if (times <= 0) {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg1 = R.string.connect_failed_too_many;
					msg.sendToTarget();

					Message msgd = handler.obtainMessage();
					msgd.what = 4;
					msgd.sendToTarget();
				}
				continue retry;
			} else {
				// remoteDir is left as is, because the folder does not change.
				FileBrowserActivityRemote.files = files;
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.sendToTarget();
				Message msgd = handler.obtainMessage();
				msgd.what = 4;
				msgd.sendToTarget();
				break retry;
			}
		}

	}

}
