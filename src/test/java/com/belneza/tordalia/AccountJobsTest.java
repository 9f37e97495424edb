package com.belneza.tordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
	}

	@Test
	public void startShowsLoginScreen() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ServiceTestHelper.waitFor(() -> true, 1000);
		System.out.println(ServiceTestHelper.screenTexts(controller.get()));
		assertTrue(controller.get().findViewById(R.id.tv_login).isShown());
	}
}
