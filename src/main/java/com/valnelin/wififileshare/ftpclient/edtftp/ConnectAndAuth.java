/*
 * Connects and logs in a shared FileTransferClient on a worker thread, then reads the server's
 * starting directory and its listing. The settings come from the constructor. Connect, directory
 * read and listing then run in that order. An exception in any step only marks the run as failed,
 * so the later steps still run. On success the listing and directory are stored in
 * FileBrowserActivityRemote's static fields before any message goes out, and the handler's type
 * decides which message codes are sent.
 */
package com.valnelin.wififileshare.ftpclient.edtftp;

import android.os.Handler;
import android.os.Message;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ftpclient.FileBrowserActivityRemote;
import com.valnelin.wififileshare.ftpclient.FtpTransferActivity;

import java.io.IOException;
import java.text.ParseException;

public class ConnectAndAuth implements Runnable {
	FileTransferClient ftp;
	Handler handler;
	String host,port,user,password;
	boolean isPassive,isBinary;
	public ConnectAndAuth(FileTransferClient ftp,Handler handler,String host,String port,String user,String password,boolean isPassive,boolean isBinary){
		this.ftp=ftp;
		this.handler=handler;
		this.host=host;
		this.port=port;
		this.user=user;
		this.password=password;
		this.isPassive=isPassive;
		this.isBinary=isBinary;
	}
	@Override
	public void run() {
		// A what=5 message is sent before any network work, whatever the outcome.
		Message msgs=handler.obtainMessage();
		msgs.what=5;
		msgs.sendToTarget();
		boolean boo=false;
		try{
		ftp.setRemoteHost(host);
		// Integer.valueOf throws NumberFormatException for a non-numeric port, which none of the
		// catch blocks below handles, so run ends without sending a result message.
		ftp.setRemotePort(Integer.valueOf(port));
		ftp.setUserName(user);
		ftp.setPassword(password);
		ftp.getAdvancedSettings().setControlEncoding("UTF-8");
		ftp.getAdvancedFTPSettings().setConnectMode(isPassive?FTPConnectMode.PASV:FTPConnectMode.ACTIVE);
		ftp.setContentType(isBinary?FTPTransferType.BINARY:FTPTransferType.ASCII);
		// 1024*1024/2 sets a 524288-byte transfer buffer.
		ftp.getAdvancedSettings().setTransferBufferSize(1024*1024/2);
		ftp.setEventListener(new MyEventListenler());
		}catch(FTPException e){
			e.printStackTrace();
			boo=true;
		}
		try{
		ftp.connect();
		
		}catch(FTPException e){
			e.printStackTrace();
			boo=true;
		}catch(IOException e){
			e.printStackTrace();
			boo=true;
		}
		FTPFile[] files=null;
		String dir=null;
		try{
			dir=ftp.getRemoteDirectory();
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
		// A FtpTransferActivity.MyHandler hears of a failure as -2 and then -1, any other handler
		// as 1 with the message and then 4, as it hears of success.
		if(boo){//失败
			if(handler instanceof FtpTransferActivity.MyHandler){
				Message msg=handler.obtainMessage();
				msg.what=FtpTransferActivity.MSG_SHOW_ALERTDIALOG;
				msg.sendToTarget();
				Message msg2=handler.obtainMessage();
				msg2.what=FtpTransferActivity.MSG_CANCEL_PROGRESSDIALOG;
				msg2.sendToTarget();
			}else{
				Message msg=handler.obtainMessage();
				msg.what=1;
				msg.arg1=R.string.connect_failed;
				msg.sendToTarget();
				Message msgd=handler.obtainMessage();
				msgd.what=4;
				msgd.sendToTarget();
			}
		}else{
			// The static fields are written before the messages go out, so whoever handles them
			// reads the new listing.
			FileBrowserActivityRemote.files=files;
			FileBrowserActivityRemote.remoteDir=dir;
			if(handler instanceof FtpTransferActivity.MyHandler){
				Message msg=handler.obtainMessage();
				msg.what=FtpTransferActivity.MSG_CANCEL_PROGRESSDIALOG;
				msg.sendToTarget();
			}else{
				Message msgd=handler.obtainMessage();
				msgd.what=4;
				msgd.sendToTarget();
			}
			// For both handler kinds, this last message goes to FileBrowserActivityRemote's static
			// handler, not to the handler that was passed in.
			Message msg=FileBrowserActivityRemote.handler.obtainMessage();
			msg.what=0;
			msg.sendToTarget();
		}
	}
}
