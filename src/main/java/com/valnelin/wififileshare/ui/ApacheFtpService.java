/*
 * Runs an embedded Apache FtpServer as an Android service, configured from the "ftpsrv3_settings"
 * preferences. Each onStart reads the port, user name, password, home directory and write flag. It
 * adds a listener on that port to the factory made in onCreate, saves one user with those settings
 * into a properties file under the app's files directory, and starts the server. A what=0 message
 * goes to FtpsvrActivity's static handler whether or not startup succeeded, but the ongoing
 * notification with id 3 is posted only when no step failed. onDestroy stops the server, sends the
 * same message and cancels notification 3.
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

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ApacheFtpService extends Service{

	/**
	 * Created once per service instance in onCreate and reused by onStart, which registers the
	 * listener and user manager on it before building the server.
	 */
	private static FtpServerFactory serverFactory;
	/**
	 * Public and static, so the running server and its port can be read anywhere in the process
	 * while the service lives.
	 */
	public static FtpServer server;
	public static int port;
	private NotificationManager notificationMgr;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		serverFactory = new FtpServerFactory();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Cleared by any failing step below; the notification is posted only if it is still true
		// at the end.
		boolean normal = true;
		// 获取配置文件信息
		SharedPreferences settings = getSharedPreferences(
				"ftpsrv3_settings", Context.MODE_PRIVATE);
		String portStr = settings.getString("port", null);
		// The port string has no default here, so the preferences must hold a numeric "port"
		// before the service is started.
		port = Integer.valueOf(portStr);
		String name = settings.getString("username", null);
		String password = settings.getString("password", null);
		String chroot = settings.getString("chroot", null);
		boolean w = settings.getBoolean("write", true);
		
		// 服务器监听器配置
		ListenerFactory factory = new ListenerFactory();
		// 设置监听器端口
		factory.setPort(port);
		// 定义监听器
		Listener listener = factory.createListener();
		// 添加监听器
		serverFactory.addListener("default", listener);
		
		// 用户配置
		File users  = new File(getFilesDir().getAbsolutePath()+"/users.properties");
		// The properties user manager is pointed at this file, so an empty one is created on first
		// run; if creation fails, only normal is cleared and startup continues.
		if(!users.exists()) {
			try {
				users.createNewFile();
			} catch (IOException e) {
				normal = false;
				e.printStackTrace();
			}
		}
		// 用户属性文件
		PropertiesUserManagerFactory userManagerFactory =
							new PropertiesUserManagerFactory();
		userManagerFactory.setFile(users);
		// 是否加密
		userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		// 设置用户管理器（用户相关参数的存在位置）
		UserManager um = userManagerFactory.createUserManager();
		serverFactory.setUserManager(um);
		
		// 注册用户
		BaseUser user = new BaseUser();
		// 用户名
		user.setName(name);
		// 最大空闲时间间隔（秒）
		user.setMaxIdleTime(120);
		// 密码
		user.setPassword(password);
		// 主目录
		user.setHomeDirectory(chroot);
		// 给用户设置权限
		WritePermission wp = new WritePermission();
		// Allows at most 100 concurrent logins in total and at most 5 from one IP address.
		ConcurrentLoginPermission clp = new ConcurrentLoginPermission(100, 5);
		// 把权限放到集合中
		LinkedList<Authority> list = new LinkedList<Authority>();
		// Write permission is granted only when the "write" preference is true, which is its
		// default; without it the user can only read, while the login limits always apply.
		if(w) {
			list.add(wp);
		}
		list.add(clp);
		// 给用户设置权限
		user.setAuthorities(list);
		// save writes this user into users.properties, replacing any entry with the same name.
		try {
			// 保存用户信息
			um.save(user);
		} catch (FtpException e) {
			normal = false;
			e.printStackTrace();
		}
		server = serverFactory.createServer();
		try {
			server.start();
		} catch (FtpException e) {
			normal = false;
			e.printStackTrace();
		}
		// Sent whether the start succeeded or not, so the activity hears of every start attempt.
		Message msg = FtpsvrActivity.handler.obtainMessage();
		msg.what = 0;
		msg.sendToTarget();
		//显示通知栏信息
		if(normal)
			setupNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Relies on onStart having built the server; the same what=0 message follows the stop.
		server.stop();
		Message msg = FtpsvrActivity.handler.obtainMessage();
		msg.what = 0;
		msg.sendToTarget();
		clearNotification();
	}
	
	private void setupNotification(){
		String ns = NOTIFICATION_SERVICE;
		notificationMgr = (NotificationManager) getSystemService(ns);
	
		int icon = R.drawable.notification;
		CharSequence tickerText = getString(R.string.notif_server2_starting);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		
	    CharSequence contentTitle = getString(R.string.notif_title3);
	    CharSequence contentText = getString(R.string.notif_text3);
	    Intent notificationIntent = new Intent(this, FtpsvrActivity.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	    notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationMgr.notify(3, notification);		
	}

	/**
	 * Looks the manager up again when setupNotification never ran, for example after a failed
	 * start, so that cancel(3) always has a manager.
	 */
	private void clearNotification(){
		if (notificationMgr == null){
			String ns = NOTIFICATION_SERVICE;
			notificationMgr = (NotificationManager) getSystemService(ns);
		}				
		notificationMgr.cancel(3);
	}
}
