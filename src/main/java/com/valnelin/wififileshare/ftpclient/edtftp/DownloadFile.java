/*
 * Downloads one remote file named by a Task into the task's local folder, keeping the layout of
 * subfolders below ftpWorkingDir, with up to six tries. An existing local file is resumed, while a
 * new one is written from the start. Each local target is resolved canonically and refused if it
 * lies outside localDir. After a download, the working directory's listing goes to
 * FileBrowserActivityRemote's static fields and Taskqueue.handler gets what=5; the sixth failure
 * instead sends what=0 to the given handler.
 */
package com.valnelin.wififileshare.ftpclient.edtftp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.enterprisedt.net.ftp.WriteMode;
import com.valnelin.wififileshare.ftpclient.FileBrowserActivityRemote;
import com.valnelin.wififileshare.ftpclient.Task;
import com.valnelin.wififileshare.ftpclient.Taskqueue;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

public class DownloadFile implements Runnable{
	/**
	 * This flag is static and shared by every DownloadFile, and it is checked only before each
	 * try, so setting it stops further tries without sending a message to either handler.
	 */
	public static boolean isPaused=false;
	FileTransferClient ftp;
	Handler handler;
	Task task;
	public DownloadFile(FileTransferClient ftp,Handler handler,Task task){
		this.ftp=ftp;
		this.handler=handler;
		this.task=task;
	}
	@Override
	public void run() {
		int times=6;
		String remoteDir=null;
		boolean boo=false;
		FTPFile[] files=null;
		while((times>0)&&!isPaused){
			if(!ftp.isConnected()){
				try {
					ftp.connect();
				} catch (FTPException e) {
					e.printStackTrace();
					boo=true;
				} catch (IOException e) {
					e.printStackTrace();
					boo=true;
				} 
			}
			try {
				downloadFtpFile();
				remoteDir=ftp.getRemoteDirectory();
				files=ftp.directoryList();
			} catch (IOException e1) {
				e1.printStackTrace();
				boo=true;
			} catch (FTPException e) {
				e.printStackTrace();
				boo=true;
			} catch (ParseException e) {
				e.printStackTrace();
				
			}
			if(boo){
				//失败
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
					msg.what=0;
					msg.sendToTarget();
				}
			}else{
				
				// A listing that could not be parsed leaves the browser's one in place.
				if(files!=null){
					FileBrowserActivityRemote.files=files;
				}
				FileBrowserActivityRemote.remoteDir=remoteDir;
				Message over=Taskqueue.handler.obtainMessage();
				over.what=5;
				over.sendToTarget();
				break;
			}
			
		}
		
	}
	private void downloadFtpFile() throws IOException,FTPException{
		int i=task.ftpFile.lastIndexOf('/');
		Log.d("debug", task.ftpFile+"            :task.ftpFile");
		String name=task.ftpFile.substring(i+1);
		Log.d("debug", name+"        :name");
		// This is the remote path relative to ftpWorkingDir; for example, ftpWorkingDir "/pub" and
		// ftpFile "/pub/docs/a.txt" give "/docs/a.txt" with name "a.txt".
		String path=task.ftpFile.substring(task.ftpWorkingDir.length());
		Log.d("debug", path+"         :path");
		File base=new File(task.localDir+"/");
		if(path.contains("/")){
			int j=path.lastIndexOf('/');
			// In that example the folder is localDir plus "//docs"; File collapses the doubled
			// slash, and mkdirs creates any missing levels.
			File file=new File(task.localDir+"/"+path.substring(0,j));
			checkInside(base, file);
			if(file.exists()&&file.isDirectory()){
				
			}else{
				// When mkdirs returns false, the try fails with an IOException and is retried like
				// a network error.
				if(!file.mkdirs()){throw new IOException();}
			}
			File f=new File(file,name);
			checkInside(base, f);
			// An existing local file of any size selects RESUME; only a missing one selects
			// OVERWRITE.
			if(f.exists()){
				ftp.downloadFile(f.getAbsolutePath(), task.ftpFile, WriteMode.RESUME);
			}else{
				ftp.downloadFile(f.getAbsolutePath(), task.ftpFile, WriteMode.OVERWRITE);
			}
		}else{
			File f=new File(task.localDir,name);
			checkInside(base, f);
			if(f.exists()){
				ftp.downloadFile(f.getAbsolutePath(), task.ftpFile, WriteMode.RESUME);
			}else{
				ftp.downloadFile(f.getAbsolutePath(), task.ftpFile, WriteMode.OVERWRITE);
			}
		}
	
	}
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * trailing separator stops a sibling such as "/data/dl2" from matching base "/data/dl", and
	 * the base itself passes.
	 */
	private static void checkInside(File base, File f) throws IOException{
		String b=base.getCanonicalPath();
		String p=f.getCanonicalPath();
		String prefix=b.endsWith(File.separator)?b:b+File.separator;
		if(!p.equals(b)&&!p.startsWith(prefix)){
			throw new IOException("Local path outside download directory: "+f.getPath());
		}
	}
	
	
}
