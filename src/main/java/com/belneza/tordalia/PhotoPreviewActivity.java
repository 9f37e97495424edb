/*
 * Shows a square preview of the image file named by the "picturepath" extra and returns the user's
 * choice to the caller. Send finishes with RESULT_OK; Cancel finishes without setting a result, so
 * the caller receives the default cancelled result. Both leave without an animation.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordalia.constants.TordaLiaApplicationGlobal;

import java.io.File;

public class PhotoPreviewActivity extends Activity implements View.OnClickListener {

	private TextView tv_cancel, tv_send;
	private ImageView iv_imagePreview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photopreview);
		tv_cancel = (TextView)findViewById(R.id.tv_cancel);
		tv_send = (TextView)findViewById(R.id.tv_send);
		iv_imagePreview = (ImageView)findViewById(R.id.iv_imagePreview);
		// Width and height both use the screen width, so the preview area is a square as wide as
		// the screen.
		iv_imagePreview.getLayoutParams().width = TordaLiaApplicationGlobal.getScreenWidth();
		iv_imagePreview.getLayoutParams().height = TordaLiaApplicationGlobal.getScreenWidth();
		if(getIntent().getStringExtra("picturepath")!=null){
			try{
				iv_imagePreview.setImageURI(Uri.fromFile(new File(getIntent().getStringExtra("picturepath"))));
			}catch(OutOfMemoryError oom){
				oom.printStackTrace();
				Toast.makeText(this, "Error showing preview image", Toast.LENGTH_LONG).show();
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(this, "Error showing preview image", Toast.LENGTH_LONG).show();
			}
			}
		tv_cancel.setOnClickListener(this);
		tv_send.setOnClickListener(this);
		}
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		
		case R.id.tv_cancel:
			finish();
			overridePendingTransition(0,0);
			break;
		
		case R.id.tv_send:
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0,0);
			break;

		
		}
		
	}

}
