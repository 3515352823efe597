/*
 * Deletes remote files and folders recursively, then lists what remains, making up to three tries
 * on the shared client. Each try reconnects if needed, walks into parent segment by segment, and
 * resumes deleting at index deleted. delRemoteDir moves the working directory to each file's
 * parent by comparing path lengths, deletes files directly, and empties folders depth-first before
 * removing them. The resulting listing and path go to FileBrowserActivityRemote's static fields
 * before what=0 and what=4 are sent.
 */
package com.valnelin.wififileshare.ftpclient.edtftp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ftpclient.FileBrowserActivityRemote;

import java.io.IOException;
import java.text.ParseException;

public class DeleteFile implements Runnable{
	FileTransferClient ftp;
	Handler handler;
	FTPFile[] filesToDelete;
	String parent;
	int times=3;
	/** How many of filesToDelete are gone, so a retry goes on from the first one left. */
	int deleted=0;
	public DeleteFile(FileTransferClient ftp,Handler handler,String parent,FTPFile... filesToDelete){
		this.ftp=ftp;
		this.handler=handler;
		this.parent=parent;
		this.filesToDelete=filesToDelete;
	}
	@Override
	public void run() {
		String remoteDir=null;
		boolean boo=false;
		FTPFile[] files=null;
		Message msgs=handler.obtainMessage();
		msgs.what=5;
		msgs.sendToTarget();
		while(times>0){
			if(!ftp.isConnected()){
				try {
					ftp.connect();
					String[] strs=parent.split("/");
					for(String str:strs){
						if(str!=null&&!str.equals("")){
							ftp.changeDirectory(str);
						}
					}
				} catch (FTPException e) {
					e.printStackTrace();
					boo=true;
				} catch (IOException e) {
					e.printStackTrace();
					boo=true;
				}
			}
			try {
					// deleted advances only after delRemoteDir returns, so a folder that failed
					// partway is started again from its top on the next try.
					for(;deleted<filesToDelete.length;deleted++){
						delRemoteDir(filesToDelete[deleted]);
					}
					
				remoteDir=ftp.getRemoteDirectory();
				files=ftp.directoryList();
				// If the current directory is now empty, for example because its own contents were
				// deleted, the parent's listing is shown instead.
				if(files==null||files.length<1){
					ftp.changeToParentDirectory();
					remoteDir=ftp.getRemoteDirectory();
					files=ftp.directoryList();
				}
			} catch (IOException e) {
				e.printStackTrace();
				boo=true;
			} catch (FTPException e) {
				e.printStackTrace();
				boo=true;
			} catch (ParseException e) {
				e.printStackTrace();
				boo=true;
			}
			if(boo){
				boo=false;
				times--;
				try{
					if(ftp.isConnected()){
						ftp.disconnect();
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
				} catch (FTPException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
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
	
	private  void delRemoteDir(FTPFile file) throws IOException,FTPException,ParseException {
		String path=file.getPath();
		// Cuts the path at a double slash found after the first character, so "/a/b//c" becomes
		// "/a/b"; a "//" at index 0 is left as it is.
		int i=path.indexOf("//");
		if(i>0){
			path=path.substring(0, i);
		}
		Log.d("debug", file.getPath()+"!!!!!!!!!!path");
		Log.d("debug", ftp.getRemoteDirectory()+"!!!!!!!!!!remotedir");
		// A path of equal length is taken to be the current directory, and the working directory
		// is not moved.
		if(path.length()!=ftp.getRemoteDirectory().length()){
			if(path.length()>ftp.getRemoteDirectory().length()+1){
				// The part of the full path beyond the working directory is entered one segment at
				// a time; a path just one character longer does not reach this branch.
				String[] strs=file.getPath().substring(ftp.getRemoteDirectory().length()).split("/");
				for(String str:strs){
					Log.d("debug", str);
					if(str!=null&&!str.equals("")){
						ftp.changeDirectory(str);
					}
				}
			}else{
				if(path.length()<ftp.getRemoteDirectory().length()){
					// Climbs to parents until the working directory is no longer than the file's
					// untrimmed path.
					while(ftp.getRemoteDirectory().length()>file.getPath().length()){
						ftp.changeToParentDirectory();
					}
				}
			}
		}
		if(file.isFile()){
			ftp.deleteFile(file.getName());
		}
		if(file.isDir()){
			// Recursion moves the working directory, so the code returns to the parent after the
			// children are gone; deleteDirectory can then remove the emptied folder by its name.
			ftp.changeDirectory(file.getName());
			FTPFile[] files=ftp.directoryList();
			if(files!=null&&files.length>0){
				for(FTPFile f:files){
					delRemoteDir(f);
				}
			}
			ftp.changeToParentDirectory();
			ftp.deleteDirectory(file.getName());
		}
	}
}
