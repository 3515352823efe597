/*
 * Collects every file under the named folders of curdir on the remote server, recursing into
 * subfolders, with up to three tries. Each try holds the client's lock, reconnects into curdir if
 * needed, and checks that the server is really in curdir. It then hands each matching entry to
 * listRemoteDir, which fills found. Success sends what=3 then what=4; the third failure sends
 * what=1 with a string resource, then what=4.
 */
package com.valnelin.wififileshare.ftpclient.edtftp;

import android.os.Handler;
import android.os.Message;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.valnelin.wififileshare.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

public class ListAllFilesInDirectory implements Runnable {
	ArrayList<FTPFile> list;
	/**
	 * The files of the running try. They join list, under its lock, only when the whole walk has
	 * succeeded, so a failed try leaves nothing behind and other walks can share list.
	 */
	ArrayList<FTPFile> found;
	int times=3;
	Handler handler;
	FileTransferClient ftp;
	String curdir;
	String[] dirnames;
	/**
	 * The caller's list is appended to in place and never cleared here.
	 */
	public ListAllFilesInDirectory(Handler handler,FileTransferClient ftp,ArrayList<FTPFile> list,String curdir,String... dirnames){
		this.handler=handler;
		this.ftp=ftp;
		this.curdir=curdir;
		this.dirnames=dirnames;
		this.list=list;
	}
	@Override
	public void run() {
		Message msgs=handler.obtainMessage();
		msgs.what=5;
		msgs.sendToTarget();
		boolean boo=false;
		while(times>0){
			try {
				// Walks take turns, since each one moves the shared connection's working directory.
				synchronized(ftp){
					if(!ftp.isConnected()){
						ftp.connect();
						String[] strs=curdir.split("/");
						for(String str:strs){
							if(str!=null&&!str.equals("")){
								ftp.changeDirectory(str);
							}
						}
					}
					String curDir=ftp.getRemoteDirectory();
					// If the working directory differs from curdir, for example because it was
					// left elsewhere by another task, the try counts as failed; the disconnect
					// that follows lets the next try reconnect into curdir.
					if(curDir!=null&&curdir!=null&&curdir.equals(curDir)){
						found=new ArrayList<FTPFile>();
						FTPFile[] files=ftp.directoryList();
						// A name that appears twice in dirnames is walked twice, and its files are
						// added twice.
						for(String dirname:dirnames){
							for(FTPFile f:files){
								if(f.getName().equals(dirname)){
									this.listRemoteDir(f);
								}
							}
						}
						// The walk leaves the working directory in the last folder listed: go back to curdir.
						ftp.changeDirectory(curdir);
						synchronized(list){
							list.addAll(found);
						}
					}else{
						boo=true;
					}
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
			}catch (Exception e){
				e.printStackTrace();
				boo=true;
			}
			if(boo){
				boo=false;
				try {
					// times drops before the disconnect, so the try is counted even when
					// disconnect throws.
					times--;
					ftp.disconnect();
				} catch (FTPException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This check runs after the decrement, so every failure is followed by a
				// one-second pause, the first and the last included.
				if(times<3){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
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
				Message msg=handler.obtainMessage();
				msg.what=3;
				msg.sendToTarget();
				Message msgd=handler.obtainMessage();
				msgd.what=4;
				msgd.sendToTarget();
				break;
			}
		}
	}
	private void listRemoteDir(FTPFile file) throws Exception{
		if(file.isFile()){
			this.found.add(file);
		}else{
			String name=file.getName();
			name=name.replace("/", "");
			String path=file.getPath();
			// Realigns the working directory with the entry's path by length: a longer path is
			// entered segment by segment beyond the current directory, while a shorter one climbs
			// parents until the directory is no longer than the path.
			if(!path.equals(ftp.getRemoteDirectory())){
				if(path.length()>ftp.getRemoteDirectory().length()){
					String[] strs=path.substring(ftp.getRemoteDirectory().length()).split("/");
					for(String str:strs){
						if(str!=null&&!str.equals("")){
							ftp.changeDirectory(str);
						}
					}
				}else{
					if(path.length()<ftp.getRemoteDirectory().length()){
						while(ftp.getRemoteDirectory().length()>path.length()){
							ftp.changeToParentDirectory();
						}
					}
				}
			}
			// Nothing returns to the parent after a folder is listed, so sibling folders depend on
			// the path check above to climb back.
			ftp.changeDirectory(name);
			FTPFile[] files=ftp.directoryList();
			for(FTPFile f:files){
				listRemoteDir(f);
			}
		}
	}
	
}
