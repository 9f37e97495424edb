/*
 * Stand-in for the zxinglib barcode library's IntentIntegrator, which no registry serves.
 * initiateScan opens the stand-in CaptureActivity for result; parseActivityResult reads a
 * scanner's answer (extra SCAN_RESULT) from the result Intent.
 */
package jim.h.common.android.zxinglib.integrator;

import android.app.Activity;
import android.content.Intent;

import jim.h.common.android.zxinglib.CaptureActivity;

public final class IntentIntegrator {

	public static final int REQUEST_CODE = 0x0ba7c0de;

	private IntentIntegrator() {
	}

	/**
	 * Starts the capture screen for result (REQUEST_CODE) with the layout and the ids of its
	 * viewfinder and preview views.
	 */
	public static void initiateScan(Activity activity, int layoutResId, int viewFinderViewResId, int previewViewResId, boolean useFrontLight) {
		Intent intent = new Intent(activity, CaptureActivity.class);
		intent.putExtra(CaptureActivity.EXTRA_LAYOUT_RES_ID, layoutResId);
		intent.putExtra(CaptureActivity.EXTRA_VIEW_FINDER_VIEW_RES_ID, viewFinderViewResId);
		intent.putExtra(CaptureActivity.EXTRA_PREVIEW_VIEW_RES_ID, previewViewResId);
		intent.putExtra(CaptureActivity.EXTRA_USE_FRONT_LIGHT, useFrontLight);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Returns null for another request code, an empty result when the scan was cancelled, and
	 * otherwise the scanned text.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		if (resultCode == Activity.RESULT_OK) {
			return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
		}
		return new IntentResult(null);
	}
}
