/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves (and the push
 * service it talks to can't be had here). Only what MainActivity calls: checkDevice,
 * checkManifest and register. register makes a fresh registration id itself and hands it to the
 * app's <package>.GCMIntentService in the REGISTRATION intent the push service would send.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException below API level 8 (Froyo), where push messages are
	 * not delivered.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest defines <package>.permission.C2D_MESSAGE
	 * and declares a receiver that only the push service (SEND permission) may call.
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		if (packageInfo.receivers != null) {
			for (ActivityInfo receiver : packageInfo.receivers) {
				if (PERMISSION_SEND.equals(receiver.permission)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
	}

	/**
	 * Registers for the given senders: with no push service to ask, a fresh id is made here and
	 * delivered as the push service would deliver it.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		startIntentService(context, intent);
	}

	/**
	 * Hands a push-service intent to the app's service, found by the convention
	 * <package>.GCMIntentService.
	 */
	static void startIntentService(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
