/*
 * Launches MainActivity under Robolectric, looks up each tab's spec by tag through the shadow
 * TabHost, prints and checks its label and the activity its intent opens, then checks that the
 * ftpsrv3_settings preferences already hold port "2121".
 */
package com.valnelin.wififileshare.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start example: launches the launcher activity and prints its tabs
 * (mvn test -Dtest=MainActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsServerClientAndSettingsTabs() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ShadowTabHost tabs = shadowOf(activity.getTabHost());
		// Each row holds the tab tag, the expected indicator label and the class name of the
		// activity that the tab's intent targets.
		String[][] expected = { { "ftpserver", "FTP Server", FtpsvrActivity.class.getName() },
				{ "ftpclient", "FTP Client", FtpclientActivity.class.getName() },
				{ "settings", "Settings", SettingsActivity.class.getName() } };
		for (String[] tab : expected) {
			TabHost.TabSpec spec = tabs.getSpecByTag(tab[0]);
			String label = shadowOf(spec).getIndicatorLabel();
			String target = shadowOf(spec).getContentAsIntent().getComponent().getClassName();
			System.out.println("Tab " + tab[0] + ": \"" + label + "\" -> " + target);
			assertEquals(tab[1], label);
			assertEquals(tab[2], target);
		}
		// The Apache server's defaults are applied, so it can start on a fresh install.
		assertEquals("2121", activity.getSharedPreferences("ftpsrv3_settings", Context.MODE_PRIVATE)
				.getString("port", null));
	}
}
