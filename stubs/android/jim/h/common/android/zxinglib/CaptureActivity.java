/*
 * Stand-in for the zxinglib barcode library's CaptureActivity, which no registry serves (and a
 * camera scanner can't be had here). It shows the layout the caller passed to
 * IntentIntegrator.initiateScan (the app's camera_preview: a preview surface under a viewfinder)
 * and never scans; backing out of it gives the caller RESULT_CANCELED. A scanner's answer is an
 * Intent with the extras SCAN_RESULT and SCAN_RESULT_FORMAT under RESULT_OK, which
 * IntentIntegrator.parseActivityResult reads.
 */
package jim.h.common.android.zxinglib;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	// extras set by IntentIntegrator.initiateScan
	public static final String EXTRA_LAYOUT_RES_ID = "layoutResId";
	public static final String EXTRA_VIEW_FINDER_VIEW_RES_ID = "viewFinderViewResId";
	public static final String EXTRA_PREVIEW_VIEW_RES_ID = "previewViewResId";
	public static final String EXTRA_USE_FRONT_LIGHT = "useFrontLight";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no camera the preview stays empty and the light stays off, so only the layout is
		// used; the result stays RESULT_CANCELED until the user backs out.
		setContentView(getIntent().getIntExtra(EXTRA_LAYOUT_RES_ID, 0));
	}
}
