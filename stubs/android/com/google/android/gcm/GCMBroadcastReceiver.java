/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver, which no registry serves. The
 * manifest declares it for the push service's RECEIVE and REGISTRATION intents; it passes each
 * one, extras and all, to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMRegistrar.startIntentService(context, new Intent(intent));
	}
}
