package com.valnelin.wififileshare.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnelin.wififileshare.R;

/**
 * The FTP server tab: starts and stops the Busybox and the Apache server and shows their
 * addresses. The services report a change of state with message what 0.
 */
public class FtpsvrActivity extends Activity {

	/**
	 * This is static so the services can post to it without holding this activity. It refers to
	 * the handler of the most recently created instance.
	 */
	public static Handler handler;

	Button busyboxBtn;
	Button apacheBtn;
	TextView busyboxUrl;
	TextView apacheUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftpsvr_layout);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages with any other what value are ignored.
				if (msg.what == 0) {
					updateViews();
				}
			}
		};
		busyboxBtn = (Button) findViewById(R.id.busyboxftp);
		busyboxUrl = (TextView) findViewById(R.id.urlTextview2);
		apacheBtn = (Button) findViewById(R.id.AppacheFtp);
		apacheUrl = (TextView) findViewById(R.id.urlTextview3);

		busyboxBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FtpsvrActivity.this, BusyboxFtpService.class);
				// The click does not change the label itself; the label changes when updateViews
				// runs again, through the handler.
				if (BusyboxFtpService.running) {
					stopService(intent);
				} else {
					startService(intent);
				}
			}
		});
		apacheBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FtpsvrActivity.this, ApacheFtpService.class);
				// A server that was never created (null) counts as not running, as does one that
				// has been stopped.
				if (isApacheRunning()) {
					stopService(intent);
				} else {
					startService(intent);
				}
			}
		});
		// Fills in the labels for the current state before any message arrives.
		updateViews();
	}

	private static boolean isApacheRunning() {
		return ApacheFtpService.server != null && !ApacheFtpService.server.isStopped();
	}

	private void updateViews() {
		show(busyboxBtn, busyboxUrl, BusyboxFtpService.running,
				BusyboxFtpService.port, R.string.ftpsrv2_stopped);
		show(apacheBtn, apacheUrl, isApacheRunning(), ApacheFtpService.port,
				R.string.ftpsrv3_stopped);
	}

	/**
	 * When running, shows the stop label and the address clients connect to; when stopped, shows
	 * the server's own stopped text in place of a URL.
	 */
	private void show(Button button, TextView url, boolean running, int port,
			int stoppedText) {
		button.setText(running ? R.string.stop_server : R.string.start_server);
		if (running) {
			url.setText("ftp://" + getWifiAddress() + ":" + port);
		} else {
			url.setText(stoppedText);
		}
	}

	private String getWifiAddress() {
		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		// getIpAddress packs IPv4 low byte first, so the lowest byte is the first dotted part:
		// 0x0100A8C0 gives 192.168.0.1. The 0xff masks keep each part in 0..255 even though >>
		// carries the sign bit.
		int ip = wifi.getConnectionInfo().getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff)
				+ "." + (ip >> 24 & 0xff);
	}
}
