package com.tordalia.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A loader shown while a request runs: a spinner alone in the middle of the screen, on a
 * transparent window with no title. The view is built in code, so it needs no layout file.
 */
public class TransparentProgressDialog extends Dialog {

	public TransparentProgressDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);

		Window window = getWindow();
		// without a background the default dialog frame would show around the spinner
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams wlmp = window.getAttributes();
		wlmp.gravity = Gravity.CENTER;
		wlmp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wlmp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wlmp);
	}

}
