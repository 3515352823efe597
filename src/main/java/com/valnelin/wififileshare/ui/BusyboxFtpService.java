/*
 * Starts and stops an external busybox-style FTP daemon through RootCmd, using the port, home
 * directory and write flag from "ftpsrv2_settings". onStart builds a tcpsvd command line that runs
 * ftpd on all interfaces at the chosen port. Only a 0 result from RootCmd.startFTP sets running,
 * posts notification 2 and sends what=0 to FtpsvrActivity's handler. onDestroy hands stopping to a
 * background run(), which retries the kill and then reports the final state the same way.
 */
package com.valnelin.wififileshare.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;

import com.valnelin.wififileshare.R;

public class BusyboxFtpService extends Service implements Runnable {
	
	/**
	 * True after a successful start, and left true if every stop attempt fails.
	 */
	public static boolean running = false;
	public static int port;
	private NotificationManager notificationMgr;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		running = false;
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		SharedPreferences settings = getSharedPreferences(
				"ftpsrv2_settings", Context.MODE_PRIVATE);
		String portString = settings.getString("port", "9021");
		port = Integer.valueOf(portString);
		String chroot = settings.getString("chroot", "/");
		boolean write = settings.getBoolean("write", true);
		String w = "";
		// With write enabled and chroot /sdcard, the command ends in "ftpd -w '/sdcard'"; without
		// write, the -w is left out.
		if(write) w+="-w ";
		String startcmd = "./data/data/com.valnelin.wififileshare/files/tcpsvd -vE 0.0.0.0 "+Integer.toString(port)+" ./data/data/com.valnelin.wififileshare/files/ftpd "+w+shellQuote(chroot)+" \n";
		int i = RootCmd.startFTP(startcmd);
		if(i == 0) {
			running = true;
			//显示通知栏信息
			setupNotification();
			//通知FtpsvrActivity
			Message msg = FtpsvrActivity.handler.obtainMessage();
			msg.what = 0;
			msg.sendToTarget();
		}
	}

	private static String shellQuote(String s) {
		// Wraps the path in single quotes and turns each inner quote into '\''; for a'b the result
		// is 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	public void onDestroy() {
		// The stop retries sleep between attempts, so they run on a new thread rather than on the
		// service's calling thread.
		Thread t1 = new Thread(this);
		t1.start();
	}

	public void run() {
		int i = 0, killTimes = 5;
		//连续尝试5次kill掉ftp服务器进程
		do {
			i = RootCmd.stopFTP();
			killTimes--;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while(i != 0 && killTimes > 0);
		if(killTimes <= 0 && i != 0) {
			running = true;
		} else {
			running = false;
			clearNotification();
		}
		//通知FtpsvrActivity
		Message msg = FtpsvrActivity.handler.obtainMessage();
		msg.what = 0;
		msg.sendToTarget();
	}
	
	private void setupNotification(){
		String ns = NOTIFICATION_SERVICE;
		notificationMgr = (NotificationManager) getSystemService(ns);
	
		int icon = R.drawable.notification;
		CharSequence tickerText = getString(R.string.notif_server1_starting);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		
	    CharSequence contentTitle = getString(R.string.notif_title2);
	    CharSequence contentText = getString(R.string.notif_text2);
	    Intent notificationIntent = new Intent(this, FtpsvrActivity.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	    notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationMgr.notify(2, notification);
	
	}
	
	private void clearNotification(){
		if (notificationMgr == null){
			String ns = NOTIFICATION_SERVICE;
			notificationMgr = (NotificationManager) getSystemService(ns);
		}				
		notificationMgr.cancel(2);
	}
}
