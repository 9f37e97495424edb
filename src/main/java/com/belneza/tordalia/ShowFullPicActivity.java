/*
 * Shows one image full screen, either a local chat photo file or a server image, chosen by which
 * intent extra is present; only one of the two views is made visible.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;

import java.io.File;

public class ShowFullPicActivity extends Activity {
    private ImageLoader imageLoader;
    private NetworkImageView iv_imageUrl;
    private ImageView iv_imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_showfullpic);
        imageLoader = TordaLiaApplicationGlobal.getInstance().getImageLoader();
        iv_imageUrl = (NetworkImageView) findViewById(R.id.iv_imageUrl);
        iv_imageUri = (ImageView) findViewById(R.id.iv_imageUri);
        try {
            // "image_uri" is a file name under the local chat photo folder and wins when both
            // extras are set.
            if (getIntent().getStringExtra("image_uri") != null) {
                iv_imageUrl.setVisibility(View.GONE);
                iv_imageUri.setVisibility(View.VISIBLE);
                iv_imageUri.setImageURI(Uri.fromFile(new File(TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS + getIntent().getStringExtra("image_uri"))));
            } else if (getIntent().getStringExtra("image_url") != null) {
                iv_imageUri.setVisibility(View.GONE);
                iv_imageUrl.setVisibility(View.VISIBLE);
                // "image_url" is appended to the full-size image base path and loaded through the
                // shared ImageLoader; with neither extra, nothing is loaded.
                iv_imageUrl.setImageUrl(TordaLiaConstants.BASE_PATH_FOR_ORIGINAL_IMAGE + getIntent().getStringExtra("image_url"), imageLoader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
