package com.tordalia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks the network before a request is made, and tells the user when there is none.
 * The dialog needs an Activity context; the check alone works with any context.
 */
public class ConnectionDetector {

	private Context _context;

	public ConnectionDetector(Context context) {
		this._context = context;
	}

	/**
	 * True only when there is an active network and it is connected; a network still connecting
	 * gives false.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows a simple alert with an OK button that only closes it.
	 */
	public void showNoInternetDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);

		alertDialog.setTitle("No Internet Connection");
		alertDialog.setMessage("Please check your internet connection and try again.");

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

}
