/*
 * Uploads local files and folders into remoteDir on the FTP server, descending into each folder
 * and mirroring it remotely. run reconnects when needed by walking remoteDir one segment at a
 * time, then feeds each given path to uploadDir, which recurses and steps back to the parent
 * folder after each subfolder. Any FTP or I/O failure disconnects and starts the whole list again,
 * up to six tries; success posts what=5 to Taskqueue.handler, and giving up posts what=0 to the
 * handler passed in.
 */
package com.valnelin.wififileshare.ftpclient.edtftp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.enterprisedt.net.ftp.WriteMode;
import com.valnelin.wififileshare.ftpclient.Taskqueue;

import java.io.File;
import java.io.IOException;

/**
 * 上传文件线程
 * 
 */
public class UploadFile implements Runnable {
	/**
	 * Static, so one flag pauses every instance; it is read at each entry to uploadDir.
	 */
	public static boolean isPaused = false;
	Handler handler;
	FileTransferClient ftp;
	String remoteDir;
	String[] absPaths;

	/**
	 * 
	 * @param ftp
	 *            连接
	 * @param handler
	 *            Handler实例，用于处理任务失败事件，传递提示信息给界面线程
	 * @param remoteDir
	 *            远程目录
	 * @param abspath
	 *            本地目录或（可多）文件
	 */
	public UploadFile(FileTransferClient ftp, Handler handler,
			String remoteDir, String... abspath) {

		this.ftp = ftp;
		this.handler = handler;
		this.absPaths = abspath;
		this.remoteDir = remoteDir;
	}

	@Override
	public void run() {
		boolean boo = false;
		int times = 6;
		retry: while (times > 0) {
			if (ftp.isConnected() == false) {

				try {
					ftp.connect();
					String strs[] = remoteDir.split("/");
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
			File file;
			// Each retry uploads every path again from the start. A failure stops the paths left,
			// which would land in whatever folder it stopped in; a missing local path is skipped.
			for (String absPath : absPaths) {
				if (boo) {
					break;
				}
				file = new File(absPath);
				if (!file.exists()) {
					continue;

				}
				try {
					uploadDir(file);
				} catch (FTPException e) {

					e.printStackTrace();
					boo = true;
				} catch (IOException e) {

					e.printStackTrace();
					boo = true;
				}
			}

			if (boo) {
				boo = false;
				times--;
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
					msg.what = 0;
					msg.sendToTarget();
				}
				continue retry;
			} else {
				// 成功，就立即结束更新ui，通过消息机制
				Message over = Taskqueue.handler.obtainMessage();
				over.what = 5;
				over.sendToTarget();

				return;
			}

		}
	}

	/**
	 * 递归上传目录及其子目录及文件
	 */
	private void uploadDir(File file) throws FTPException, IOException {
		// A pause returns without error, so run still reports the upload as finished.
		if (isPaused) {

			return;
		}
		if (file.isFile()) {
			String absPath = file.getAbsolutePath();
			String name = file.getName();
			// A remote file with the same name is resumed rather than replaced; other names are
			// written fresh.
			if (ftp.exists(name))
				ftp.uploadFile(absPath, name, WriteMode.RESUME);
			else
				ftp.uploadFile(absPath, name, WriteMode.OVERWRITE);
		}
		if (file.isDirectory()) {
			if (!ftp.exists(file.getName())) {
				// A failed create is only logged; the changeDirectory below then throws if the
				// folder is still absent, which triggers a retry.
				try {
					ftp.createDirectory(file.getName());
				} catch (FTPException e) {

					Log.d("test", e.getMessage());

				}
			}
			ftp.changeDirectory(file.getName());
			File[] files = file.listFiles();
			// listFiles gives null when the folder can't be read; turning that into an IOException
			// makes it a failed try.
			if (files == null) {
				throw new IOException("Can't list " + file);
			}
			for (File f : files) {
				uploadDir(f);
			}
			ftp.changeToParentDirectory();
		}

	}
}
