/*
 * Moves the shared client's working directory up one level and publishes the new listing and path
 * in FileBrowserActivityRemote's static fields, making up to three tries. If the connection has
 * dropped, it is reopened and rebuilt from parent before going up, so after a reconnect the result
 * is the parent of parent. Success sends what=0 then what=4; the third failure sends what=1 with a
 * string resource, then what=4.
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

public class DirectoryUp implements Runnable {
	FileTransferClient ftp;
	String parent;
	Handler handler;
	int times=3;
	public DirectoryUp(Handler handler,FileTransferClient ftp,String parent){
		this.handler=handler;
		this.ftp=ftp;
		this.parent=parent;
	}
	@Override
	public void run() {
		Message msgs=handler.obtainMessage();
		msgs.what=5;
		msgs.sendToTarget();
		boolean boo=false;
		FTPFile[] files=null;
		String remoteDir=null;
		while(times>0){
			try {
				if(!ftp.isConnected()){
					ftp.connect();
					String[] strs=parent.split("/");
					for(String str:strs){
						if(str!=null&&!str.equals("")){
							ftp.changeDirectory(str);
						}
					}
				}
				// A retry that finds the connection closed rebuilds parent first, so it climbs
				// from parent again rather than from wherever the failed try stopped.
				ftp.changeToParentDirectory();
				files=ftp.directoryList();
				// The path is read after the listing, so both describe the level that was reached.
				remoteDir=ftp.getRemoteDirectory();
			} catch (FTPException e) {
				e.printStackTrace();
				boo=true;
			} catch (IOException e) {
				e.printStackTrace();
				boo=true;
			} catch (ParseException e) {
				e.printStackTrace();
				boo=true;
			}
			if(boo){
				boo=false;
				try {
					ftp.disconnect();
				} catch (FTPException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed disconnect still counts the try. There is no pause after the first
				// failure. Before each later retry the loop sleeps one second, and this check runs
				// before times is decremented.
				if(times<3){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				times--;
				if(times<=0){
				Message msg=handler.obtainMessage();
				msg.what=1;
				msg.arg1=R.string.connect_failed_too_many;
				msg.sendToTarget();
				Message msgd=handler.obtainMessage();
				msgd.what=4;
				msgd.sendToTarget();
				}
			}else{
				FileBrowserActivityRemote.files=files;
				FileBrowserActivityRemote.remoteDir=remoteDir;
				Message msg=handler.obtainMessage();
				msg.what=0;
				msg.sendToTarget();
				Message msgd=handler.obtainMessage();
			    msgd.what=4;
			    msgd.sendToTarget();
				break;
			}
		}
	}

}
