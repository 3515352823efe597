/*
 * Shows the settings_prefs screen bound to a named file instead of the default preferences, so
 * edits land in the file that MainActivity seeds.
 */
package com.valnelin.wififileshare.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valnelin.wififileshare.R;

/**
 * Edits the Apache FTP server's settings, stored in "ftpsrv3_settings".
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource, because the preferences bind to the
		// file named at that point.
		getPreferenceManager().setSharedPreferencesName("ftpsrv3_settings");
		addPreferencesFromResource(R.xml.settings_prefs);
	}
}
