/*
 * Builds the app's three tabs, each hosting one activity through an Intent. First it seeds the
 * Apache server's preference file from settings_prefs. Because readAgain is false, later launches
 * keep any values the user has edited.
 */
package com.valnelin.wififileshare.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.valnelin.wififileshare.R;

/**
 * The launcher: the FTP server, FTP client and settings tabs.
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The Apache server reads these settings, so their defaults are written before it can start.
		PreferenceManager.setDefaultValues(this, "ftpsrv3_settings",
				MODE_PRIVATE, R.xml.settings_prefs, false);

		Resources res = getResources();
		TabHost tabHost = getTabHost();
		// Tabs are added in display order; each tag string identifies its tab inside the TabHost.
		tabHost.addTab(tabHost.newTabSpec("ftpserver")
				.setIndicator(getString(R.string.ftpserver),
						res.getDrawable(R.drawable.ic_tab_ftpsrv))
				.setContent(new Intent().setClass(this, FtpsvrActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("ftpclient")
				.setIndicator(getString(R.string.ftpclient),
						res.getDrawable(R.drawable.ic_tab_ftpclient))
				.setContent(new Intent().setClass(this, FtpclientActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("settings")
				.setIndicator(getString(R.string.settings),
						res.getDrawable(R.drawable.ic_tab_settings))
				.setContent(new Intent().setClass(this, SettingsActivity.class)));
	}
}
