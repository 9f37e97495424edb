package com.belneza.tordalia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Sets no content view, so the activity shows an empty window.
 */
public class HelpCentreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
