package com.belneza.tordalia;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: the host's part of starting the app, as a launcher would (README). It launches
 * MainActivity against the web-service stand-in that tordalia.server names and prints the
 * texts of the screen that comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		String server = System.getProperty("tordalia.server");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/list_universities.php?").openConnection();
			connection.setConnectTimeout(2000);
			connection.getResponseCode();
		} catch (Exception e) {
			System.out.println("The web-service stand-in is not running at " + server
					+ ": start it first (see README).");
			return;
		}
		ServiceTestHelper.grantManifestPermissions();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ServiceTestHelper.waitFor(() -> true, 1000);
		System.out.println("MainActivity shows:");
		for (String text : ServiceTestHelper.screenTexts(controller.get()))
			System.out.println("  " + text);
	}
}
