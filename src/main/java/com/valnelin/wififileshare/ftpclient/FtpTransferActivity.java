package com.valnelin.wififileshare.ftpclient;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TabHost;

import com.enterprisedt.net.ftp.FileTransferClient;
import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ftpclient.edtftp.ConnectAndAuth;
import com.valnelin.wififileshare.ui.FtpclientActivity;
import com.valnelin.wififileshare.ui.Utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the local, task-queue and server tabs. The FTP client, the executor, the profile name and
 * the context are static, so every tab shares the ones set by the latest onCreate.
 */
public class FtpTransferActivity extends TabActivity {

	public static FileTransferClient ftp;
	public static MyThreadPoolExecutor mtpe;
	public static String profile;
	public final static int MSG_CANCEL_PROGRESSDIALOG = -1;
	public final static int MSG_SHOW_ALERTDIALOG = -2;
	public static Context con;
	public Handler handler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		con = this;
		
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, FileBrowserActivityLocal.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("home").setIndicator(getString(R.string.local),
				res.getDrawable(R.drawable.ic_tab_home)).setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, Taskqueue.class);
		spec = tabHost.newTabSpec("taskqueue").setIndicator(
				getString(R.string.taskqueue),
				res.getDrawable(R.drawable.ic_tab_taskqueue))
				.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent().setClass(this, FileBrowserActivityRemote.class);
		spec = tabHost.newTabSpec("server").setIndicator(
				getString(R.string.server),
				res.getDrawable(R.drawable.ic_tab_server)).setContent(intent);

		tabHost.addTab(spec);

		// Index 2 is the third tab added, "server", so the activity opens on the remote browser.
		tabHost.setCurrentTab(2);
		
		// Four core threads grow to six, and idle extras stop after 60 s. The fair queue holds 15
		// tasks in FIFO order. With 6 running and 15 queued, a 22nd task runs on the submitting
		// thread, which blocks it. The pool of an earlier create is let go once its tasks end.
		if (mtpe != null) {
			mtpe.shutdown();
		}
		mtpe = new MyThreadPoolExecutor(4, 6, 60, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(15, true),
				new ThreadPoolExecutor.CallerRunsPolicy());
		
		handelIntent(getIntent());
		
		Log.d(getClass().getName(), "onCreateCalled");
	}

	@Override
	protected void onDestroy() {
		Log.d(getClass().getName(), "onDestroyCalled");
		super.onDestroy();
	}

	/**
	 * Only action 0 with a profile name connects. A missing action reads as -1 and does nothing.
	 */
	private void handelIntent(Intent iint) {
		int intentAction = iint.getIntExtra("action", -1);
		
		switch(intentAction){
		case FtpclientActivity.START_ACTIVITY_CONNECT: // intent to connect
			profile = iint.getStringExtra("profile");
			if(profile!=null){
				SharedPreferences setts = getSharedPreferences(profile, Context.MODE_PRIVATE);
				// Keys missing from the profile come through as null. Binary and passive default
				// to true.
				String host = setts.getString("host", null);
				String port = setts.getString("port", null);
				String user = setts.getString("user", null);
				String password = setts.getString("password", null);
				boolean isBin = setts.getBoolean("isBinary", true);
				boolean isPasv = setts.getBoolean("isPassive", true);
				// Each connect replaces the shared client that the tabs use.
				ftp = new FileTransferClient();
				// The dialog is shown before the task is queued, so a cancel message from
				// ConnectAndAuth finds it to dismiss.
				showAlertDialog();
				mtpe.execute(new ConnectAndAuth(ftp, handler, host, port, user, password, isPasv, isBin));
			}
			break;
		}
	}
	
	private void showAlertDialog(){
		// A new dialog is made only when none is stored. It can be cancelled with back but not by
		// a touch outside, and errors while showing it are ignored.
		try {
			if (FileBrowserActivityRemote.pd==null){
				FileBrowserActivityRemote.pd = ProgressDialog.show(this,
						null, getString(R.string.connecting), true, true);
				FileBrowserActivityRemote.pd.setCancelable(true);
				FileBrowserActivityRemote.pd.setCanceledOnTouchOutside(false);
				if(FileBrowserActivityRemote.pd_ll!=null && FileBrowserActivityRemote.pd!=null)
					FileBrowserActivityRemote.pd.setContentView(FileBrowserActivityRemote.pd_ll);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Created with the activity on the main thread, so messages are handled on the UI thread.
	 */
	public class MyHandler extends Handler {
		public MyHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_CANCEL_PROGRESSDIALOG:
				if(FileBrowserActivityRemote.pd!=null)
					FileBrowserActivityRemote.pd.dismiss();
				break;
			case MSG_SHOW_ALERTDIALOG:
				// Alerts on the most recently created instance held in con.
				Utils.alert(R.string.connect_failed, FtpTransferActivity.con);
				break;
			}
		}
	}
}
