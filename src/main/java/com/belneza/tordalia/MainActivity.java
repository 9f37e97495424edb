/*
 * Entry screen. It sends users who are already logged in to HomeActivity and registers the device
 * with GCM when no registration id is stored. It then shows the login/signup fragment over a
 * looping background video. Micromax devices on Android 4.2 get a static background instead, and
 * the flag set in initialise tells onResume whether to attach the video listener.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.android.gcm.GCMRegistrar;
import com.tordalia.fragments.LoginSignupFragment;

public class MainActivity extends Activity {

	private VideoView vv_video;
	private RelativeLayout rlParent;
	private SharedPreferences prefs;
	/**
	 * True only for Micromax on JELLY_BEAN_MR1, where no video URI is set.
	 */
	private boolean isMicroMaxUnSupportedVersion = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = getSharedPreferences("tordaLia",
				Context.MODE_PRIVATE);

		if (prefs.getBoolean("isLogined", false)) {
			startActivity(new Intent(this, HomeActivity.class));
			overridePendingTransition(0, 0);
			finish();
		}
		// Registration is attempted only while "reg_id" is still empty.
		if (prefs.getString("reg_id", "").equals("")) {

			// Check if device is compatible with GCM or not.
			GCMRegistrar.checkDevice(MainActivity.this);
			// Check if the manifest is set up for GCM.
			GCMRegistrar.checkManifest(MainActivity.this);
			// Get Registration Id.
			GCMRegistrar.register(MainActivity.this, "YOUR_GCM_SENDER_ID");

		}

		initialise();
	}

	/**
	 * Initialization of view from XML
	 */
	private void initialise() {
		vv_video = (VideoView) findViewById(R.id.vv_video);
		if (Build.MANUFACTURER.equalsIgnoreCase("micromax")
				&& Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isMicroMaxUnSupportedVersion = true;
			rlParent = (RelativeLayout) findViewById(R.id.rlParent);
			rlParent.setBackgroundResource(R.drawable.bg);
			vv_video.setVisibility(View.GONE);
			callLoginSignuFragment();
		} else {
			isMicroMaxUnSupportedVersion = false;
			// Plays the bundled raw resource through an android.resource URI built from the
			// package name.
			vv_video.setVideoURI(Uri.parse("android.resource://"
					+ getPackageName() + "/" + R.raw.iterations));
			callLoginSignuFragment();
		}
	}

	/**
	 * Call Login SignUp Screen.
	 */
	private void callLoginSignuFragment() {
		try {
			// Both branches of initialise add this fragment; any exception from the transaction is
			// only logged.
			getFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new LoginSignupFragment())
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Playback starts once the video is prepared and then loops. It is skipped on the flagged
		// devices, where the view is hidden and has no URI.
		if (!isMicroMaxUnSupportedVersion)
			vv_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					vv_video.start();
					mp.setLooping(true);
				}
			});

	}
}
