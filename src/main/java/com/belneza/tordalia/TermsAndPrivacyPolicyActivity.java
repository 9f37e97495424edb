/*
 * Displays one of three bundled HTML pages from the app's assets in a WebView with a matching
 * heading, and hides a progress bar once the page finishes loading.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TermsAndPrivacyPolicyActivity extends Activity {
    private ProgressBar pBar;
    private WebView wv_text;
    private ImageView iv_back;
    private TextView tv_heading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termsandprivacypolicy);
        tv_heading = (TextView) findViewById(R.id.tv_heading);
        wv_text = (WebView) findViewById(R.id.wv_text);
        pBar = (ProgressBar) findViewById(R.id.pBar);
        iv_back = (ImageView) findViewById(R.id.iv_menu);
        iv_back.setImageResource(R.drawable.back_msg_black);
        iv_back.setVisibility(View.VISIBLE);
        try {
            // The "action" extra selects the page: "0" terms of use, "1" privacy policy, any other
            // value the help center. With no extra, equals throws on null, the exception is caught
            // and logged, and no heading or page is set.
            if (getIntent().getStringExtra("action").equals("0")) {
                tv_heading.setText("Terms of Use");
                wv_text.loadUrl("file:///android_asset/termsofuse.htm");
            } else if (getIntent().getStringExtra("action").equals("1")) {
                tv_heading.setText("Privacy Policy");
                wv_text.loadUrl("file:///android_asset/privacypolicy.htm");
            } else {
                tv_heading.setText("Help Center");
                wv_text.loadUrl("file:///android_asset/myzirclefaqs.html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only onPageFinished is overridden, to hide the progress bar when a page completes.
        wv_text.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pBar.setVisibility(View.GONE);
            }
        });
        // The back icon and the back key both close with the same slide-out animation.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
    }
}
