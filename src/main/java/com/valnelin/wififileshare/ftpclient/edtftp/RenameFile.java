/*
 * Renames filename to newfilename in the session's current folder, then lists that folder so the
 * UI can refresh: what=5 at start, and on success the new listing goes into
 * FileBrowserActivityRemote.files with what=0 and what=4 posted. If the client is disconnected it
 * reconnects and walks down curDir first. A failure disconnects and retries, up to three tries
 * with no pause; the last posts what=1 with a string resource id, then what=4.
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

public class RenameFile implements Runnable {
	Handler handler;
	FileTransferClient ftp;
	String curDir;
	String filename;
	String newfilename;

	public RenameFile(FileTransferClient ftp, Handler handler, String curDir,
			String filename, String newfilename) {
		this.ftp = ftp;
		this.handler = handler;
		this.curDir = curDir;
		this.filename = filename;
		this.newfilename = newfilename;
	}

	@Override
	public void run() {
		Message msgs = handler.obtainMessage();
		msgs.what = 5;
		msgs.sendToTarget();

		boolean boo = false;
		// Set once the rename has gone through, so a retry only lists again.
		boolean renamed = false;
		int times = 3;
		FTPFile files[] = null;
		retry: while (times > 0) {
			if (ftp.isConnected() == false) {
				try {
					ftp.connect();
					// curDir is split without a null check, so it must be set whenever a reconnect
					// can happen.
					String strs[] = curDir.split("/");
					for (String str : strs) {
						if (str != null && !str.equals(""))
							ftp.changeDirectory(str);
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
				if (!renamed) {
					// Both names are resolved against the folder reached above, not against the
					// login folder.
					ftp.rename(filename, newfilename);
					renamed = true;
				}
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
				// A failure in rename or in listing costs one try; if rename itself failed, the
				// next try attempts it again since renamed is still false.
				times -= 1;
				if (ftp.isConnected())
					try {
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
