/*
 * Creates a folder in the current remote directory and refreshes the browser's listing, making up
 * to three tries on the shared client. Before a try, a closed connection is reopened and the
 * working directory is rebuilt from curDir one path segment at a time. On success the new listing
 * goes to FileBrowserActivityRemote.files, followed by what=0 and then what=4. The third failure
 * sends what=1 with a string resource, then what=4.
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

public class CreateDirectory implements Runnable {
	FileTransferClient ftp;
	Handler handler;
	String dirname,curDir;
	public CreateDirectory(FileTransferClient ftp,Handler handler,String curDir,String dirname){
		this.ftp=ftp;
		this.handler=handler;
		this.curDir=curDir;
		this.dirname=dirname;
	}
	@Override
	public void run() {
		Message msgs=handler.obtainMessage();
		msgs.what=5;
		msgs.sendToTarget();
		boolean boo=false;
		FTPFile[] files=null;
		// Each failure disconnects and decrements this count, so at most three tries run.
		int times=3;
		while(times>0){
			if(!ftp.isConnected()){
				try {
					ftp.connect();
					// Empty segments from leading, trailing or doubled slashes are skipped; for
					// example "/a/b" splits to "", "a", "b" and the code enters a, then b.
					String[] strs=curDir.split("/");
					for(String str:strs){
						if(str!=null&&!str.equals("")){
							ftp.changeDirectory(str);
						}
					}
				}catch (FTPException e) {
					e.printStackTrace();
					boo=true;
				} catch (IOException e) {
					e.printStackTrace();
					boo=true;
				}
			}
			try{
				// If a folder of that name already exists, the try still succeeds and only the
				// listing is refreshed.
				if(!ftp.exists(dirname)){
					ftp.createDirectory(dirname);
					
				}
				files=ftp.directoryList();
				
			}catch(FTPException e){
				e.printStackTrace();
				boo=true;
			}catch(IOException e){
				e.printStackTrace();
				boo=true;
			}catch(ParseException e){
				e.printStackTrace();
				boo=true;
			}
			// A failed reconnect leaves boo set, so the try counts as failed even if the create
			// and list steps then work.
			if(boo){
				boo=false;
				times--;
				if(ftp.isConnected()){
					try {
						ftp.disconnect();
					} catch (FTPException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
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
