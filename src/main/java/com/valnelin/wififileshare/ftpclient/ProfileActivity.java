/*
 * Builds a two-tab form for one FTP connection profile and, when the launching intent asks to
 * edit, fills it from that profile's SharedPreferences file. Two save buttons and two cancel
 * buttons are wired. Validation checks the fields in a fixed order and stops at the first failure.
 * On success it writes host, port, user and password to a preferences file named after the
 * profile, and adds the name to the shared sessionSettings file.
 */
package com.valnelin.wififileshare.ftpclient;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ui.FtpclientActivity;
import com.valnelin.wififileshare.ui.Utils;

/**
 * Activity for the Profile Data entry
 * 
 */
public class ProfileActivity extends TabActivity {

	EditText session_nameed;
	EditText hosted;
	EditText ported;
	EditText usered;
	EditText passworded;
	Button savebtn;
	Button savebtn1;
	Button cancelbtn;
	Button cancelbtn1;
	CheckBox passiveCb;
	CheckBox binaryCb;
	/**
	 * The name of the preferences file that records every saved profile, using the profile name as
	 * both key and value.
	 */
	public static String sessionSettings = "sessionSettings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		LayoutInflater.from(this).inflate(R.layout.profile_dialog_layout,
				tabHost.getTabContentView(), true);

		Resources res = getResources();

		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(getString(R.string.basic_settings),
						res.getDrawable(R.drawable.ic_tab_basic))
				.setContent(R.id.profile_tab1));

		tabHost.addTab(tabHost
				.newTabSpec("tab3")
				.setIndicator(getString(R.string.advanced_settings),
						res.getDrawable(R.drawable.ic_tab_settings))
				.setContent(R.id.profile_tab2));

		// findviews has to run first, because handleDiffrentMode writes into these fields and
		// wiring attaches listeners to them.
		findviews();
		handleDiffrentMode(getIntent());
		wiring();
	}

	private void handleDiffrentMode(Intent iint) {
		// With no "action" extra, the form opens as a new, empty profile.
		int intentAction = iint.getIntExtra("action", FtpclientActivity.NEW_PROFILE);
		switch (intentAction) {
		case FtpclientActivity.NEW_PROFILE:
			// nothing goes here
			break;
		case FtpclientActivity.EDIT_PROFILE: { // intent to edit a profile
			String profile = iint.getStringExtra("profile");
			if (profile != null) {
				SharedPreferences setts = getSharedPreferences(profile, Context.MODE_PRIVATE);
				String host = setts.getString("host", null);
				String port = setts.getString("port", null);
				// A missing user or password falls back to the literal text "user" or "password",
				// while host and port fall back to null.
				String user = setts.getString("user", "user");
				String password = setts.getString("password", "password");
				boolean isbin = setts.getBoolean("isBinary", true);
				boolean isPasv = setts.getBoolean("isPassive", true);
				session_nameed.setText(profile);
				hosted.setText(host);
				ported.setText(port);
				usered.setText(user);
				passworded.setText(password);
				binaryCb.setChecked(isbin);
				passiveCb.setChecked(isPasv);
			}
		}
			break;
		}
	}

	private void wiring() {
		
		// This button runs validation only, so it stores the text fields but not the two checkbox
		// flags.
		savebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateData();
			}
		});

		savebtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The mode flags below are written whenever the name is non-empty, whatever the
				// validation result was.
				validateData();
				String profileName = session_nameed.getText().toString();
				if (profileName != null && !profileName.equals("")) {
					SharedPreferences settings = getSharedPreferences(
							profileName, Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = settings.edit();
					ed.putBoolean("isBinary", binaryCb.isChecked());
					ed.putBoolean("isPassive", passiveCb.isChecked());
					ed.commit();
				}
			}
		});
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		cancelbtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	private void validateData() {
		// Zero means no error so far. Otherwise it holds the string resource of the first check
		// that failed, since each check runs only after the earlier ones pass.
		int errStr = 0;
		String profileName, host, port, user, password;
		host = port = user = password = null;
		profileName = session_nameed.getText().toString();
		if (profileName == null || profileName.equals("")) {
			errStr = R.string.name_can_not_be_empty;
		} else {
			host = hosted.getText().toString();
			if (host == null || host.equals("")) {
				errStr = R.string.host_can_not_be_empty;
			} else {
				port = ported.getText().toString();
				if (port == null | port.equals("")) {
					// An empty port is stored as "21".
					port = "21";
				} else {
					try {
						// For example, "8080" passes, while "0", "70000" and "abc" set port_error;
						// "abc" does so through the caught NumberFormatException.
						int portNum = Integer.valueOf(port);
						if (portNum < 1 || portNum > 65535) {
							errStr = R.string.port_error;
						}
					} catch (Exception e) {
						errStr = R.string.port_error;
					}
				}
				// a port error ends the validation before the credentials are checked
				if (errStr == 0) {
					user = usered.getText().toString();
					// The user and the password must each be one or more ASCII letters or digits,
					// so "ftp_user" fails on the underscore.
					if (user == null || user.equals("")
							|| !user.matches("[a-zA-Z0-9]+")) {
						errStr = R.string.username_error;
					} else {
						password = passworded.getText().toString();
						if (password == null || password.equals("")
								|| !password.matches("[a-zA-Z0-9]+")) {
							errStr = R.string.password_error;
						}
					}
				}
			}
		}
		if (errStr == 0) {
			// Each profile is stored in its own preferences file named after it, so saving under a
			// new name creates a new file and leaves the old one in place.
			SharedPreferences settings = getSharedPreferences(profileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = settings.edit();
			ed.putString("profileName", profileName);
			ed.putString("host", host);
			ed.putString("port", port);
			ed.putString("user", user);
			ed.putString("password", password);
			ed.commit();

			//notify that session settings have been modified
			SharedPreferences Sessions = getSharedPreferences(sessionSettings, Context.MODE_PRIVATE);
			SharedPreferences.Editor eded = Sessions.edit();
			// Saving the same name again overwrites its single entry, so each name appears once.
			eded.putString(profileName, profileName);
			eded.commit();
		} else {
			// On an error nothing is written, and only the message for the first failure is shown.
			Utils.alert(errStr, this);
		}
	}

	private void findviews() {
		session_nameed = (EditText) findViewById(R.id.session_name);

		hosted = (EditText) findViewById(R.id.host);
		ported = (EditText) findViewById(R.id.port);
		usered = (EditText) findViewById(R.id.user);
		passworded = (EditText) findViewById(R.id.password);
		savebtn = (Button) findViewById(R.id.profilesave);
		savebtn1 = (Button) findViewById(R.id.profilesave1);
		cancelbtn = (Button) findViewById(R.id.profilecancel);
		cancelbtn1 = (Button) findViewById(R.id.profilecancel1);
		binaryCb = (CheckBox) findViewById(R.id.binary);
		passiveCb = (CheckBox) findViewById(R.id.passive);
	}
}
