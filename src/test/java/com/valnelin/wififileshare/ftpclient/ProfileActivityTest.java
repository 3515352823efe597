/*
 * Drives FtpclientActivity's profile buttons and the ProfileActivity they start, checking what
 * ends up in SharedPreferences and in the spinner. Each profile's fields are saved in a preference
 * file named after the profile. Profile names appear as keys in ProfileActivity.sessionSettings.
 */
package com.valnelin.wififileshare.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ui.FtpclientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * New, edit and delete a profile from the client tab, and a validation error. Empty shadows
 * let the real TabActivity and TabHost build ProfileActivity's view tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ProfileActivityTest.RealTabActivity.class,
		ProfileActivityTest.RealTabHost.class, ProfileActivityTest.RealTabSpec.class })
public class ProfileActivityTest {

	// Each empty shadow extends the usual base shadow, so the rest of Robolectric's activity and
	// view group handling still applies.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// The click only records the Intent; the profile screen is built from that Intent here so its
	// extras reach ProfileActivity as they would on a device.
	private ProfileActivity openProfile(FtpclientActivity client, int buttonId) {
		client.findViewById(buttonId).performClick();
		Intent intent = shadowOf(client).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static void type(ProfileActivity profile, int id, String text) {
		((EditText) profile.findViewById(id)).setText(text);
	}

	@Test
	public void newEditDeleteAndValidation() {
		ActivityController<FtpclientActivity> controller = Robolectric
				.buildActivity(FtpclientActivity.class).setup();
		FtpclientActivity client = controller.get();
		Spinner spinner = (Spinner) client.findViewById(R.id.profileSpiiner);

		// Creates a new profile with every field filled. One tap on passive clears a box that
		// starts checked, so isPassive is saved as false.
		ProfileActivity profile = openProfile(client, R.id.newProfile);
		type(profile, R.id.session_name, "home");
		type(profile, R.id.host, "127.0.0.1");
		type(profile, R.id.port, "2121");
		type(profile, R.id.user, "user");
		type(profile, R.id.password, "secret");
		profile.findViewById(R.id.passive).performClick();
		profile.findViewById(R.id.profilesave1).performClick();
		assertEquals("2121", profile.getSharedPreferences("home", 0).getString("port", null));
		assertFalse(profile.getSharedPreferences("home", 0).getBoolean("isPassive", true));

		// Pausing and resuming makes the client tab reread the saved names into the spinner.
		controller.pause().resume();
		assertEquals(1, spinner.getCount());
		assertEquals("home", spinner.getSelectedItem());

		// Edit opens with the selected profile's saved values, including the password.
		profile = openProfile(client, R.id.editProfile);
		assertEquals("127.0.0.1", ((EditText) profile.findViewById(R.id.host)).getText().toString());
		assertEquals("secret", ((EditText) profile.findViewById(R.id.password)).getText().toString());

		// A bad port alerts and saves nothing.
		profile = openProfile(client, R.id.newProfile);
		type(profile, R.id.session_name, "bad");
		type(profile, R.id.host, "example");
		// 70000 is above the highest TCP port, 65535.
		type(profile, R.id.port, "70000");
		profile.findViewById(R.id.profilesave).performClick();
		assertEquals(profile.getString(R.string.port_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The absence of a "bad" key in the name list shows the failed save wrote nothing.
		assertFalse(profile.getSharedPreferences(ProfileActivity.sessionSettings, 0).contains("bad"));

		// Delete removes the selected profile, here the only one, so both the spinner and the name
		// list end up empty.
		client.findViewById(R.id.delProfile).performClick();
		assertEquals(0, spinner.getCount());
		assertTrue(client.getSharedPreferences(ProfileActivity.sessionSettings, Context.MODE_PRIVATE)
				.getAll().isEmpty());
	}
}
