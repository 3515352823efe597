/*
 * Lists one remote FTP folder on a worker thread and reports to the UI through handler: what=5 at
 * start, then on success the listing and the server's current path are stored in
 * FileBrowserActivityRemote's static fields before what=0 and what=4 are posted. When the client
 * is not connected it reconnects and walks down parent before entering dir. Any FTP, I/O or parse
 * failure disconnects and retries; after the last try it posts what=1 with a string resource id,
 * then what=4.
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
import java.text.ParseException;

public class ListDirectory implements Runnable {
	String dir;
	String parent;
	Handler handler;
	FileTransferClient ftp;
	/**
	 * Kept in a field and never reset by run, so every run of one instance shares the same three
	 * tries.
	 */
	int times = 3;

	public ListDirectory(Handler handler, FileTransferClient ftp, String dir,
			String parent) {
		this.handler = handler;
		this.ftp = ftp;
		this.dir = dir;
		this.parent = parent;
	}

	@Override
	public void run() {
		Message msgs = handler.obtainMessage();
		msgs.what = 5;
		msgs.sendToTarget();
		String remoteDir = null;
		boolean boo = false;
		FTPFile files[] = null;
		retry: while (times > 0) {
			try {
				// A new connection starts in the login folder, so parent is replayed one segment
				// at a time; "/a/b" splits to "", "a", "b" and the empty piece is skipped.
				if (ftp.isConnected() == false) {
					
					ftp.connect();
					String strs[] = null;
					
					if (parent != null)
						strs = parent.split("/");
					if (strs != null) {
						for (String str : strs) {
							if (str != null && !str.equals("")){
								
								ftp.changeDirectory(str);
							}
						}
					}
				}
				// dir is relative to the folder reached so far, whether kept from the live session
				// or rebuilt above.
				ftp.changeDirectory(dir);
				remoteDir = ftp.getRemoteDirectory();
				files = ftp.directoryList();
			} catch (FTPException e) {

				e.printStackTrace();
				boo = true;
			} catch (IOException e) {

				e.printStackTrace();
				boo = true;
			} catch (ParseException e) {

				e.printStackTrace();
				boo = true;
			}
			if (boo) {
				boo = false;
				try {
					ftp.disconnect();
				} catch (FTPException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
				// A failed disconnect still counts the try. The first failure retries at once;
				// later ones wait one second first.
				if (times < 3) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				}
				times -= 1;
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
				FileBrowserActivityRemote.files = files;
				FileBrowserActivityRemote.remoteDir = remoteDir;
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
