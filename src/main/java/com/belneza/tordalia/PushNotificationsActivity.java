/*
 * Shows four toggle switches for push notification categories, loads their starting states from
 * the cached "profile" JSON in the "tordaLia" preferences, and posts the chosen settings to the
 * server when the screen is left. setData seeds both the toggles and the four flag strings before
 * the change listener is attached, so those first setChecked calls do not count as user changes.
 * onCheckedChanged keeps each flag in step with its toggle and sets isChangedSettings.
 * savePushSettings runs from both the back icon and the back key and sends only when that flag is
 * set. A successful reply overwrites the cached profile, which the next setData reads.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.utils.ConnectionDetector;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushNotificationsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    private ImageView iv_back;
    private TextView tv_heading;
    private ConnectionDetector cd;
    private SharedPreferences prefs;
    private ToggleButton tb_msgs,tb_textbookActivity,tb_conReq,tb_accConReq;
    /**
     * Becomes true on the first toggle event and is not reset in this class; while it is false
     * savePushSettings makes no request, so leaving the screen untouched costs no network call.
     */
    private boolean isChangedSettings=false;
    /**
     * Each flag is sent as "y" or "n"; these "y" defaults stay when the profile is empty or cannot
     * be parsed.
     */
    private String flag_push_message="y",flag_push_textbook="y",flag_push_request="y",flag_push_accepted_request="y";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushnotifications);
        prefs=getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
        cd=new ConnectionDetector(this);
        tb_msgs=(ToggleButton)findViewById(R.id.tb_messages);
        tb_textbookActivity=(ToggleButton)findViewById(R.id.tb_textBookActivity);
        tb_conReq=(ToggleButton)findViewById(R.id.tb_connectionRequest);
        tb_accConReq=(ToggleButton)findViewById(R.id.tb_acceptedConReq);

        iv_back=(ImageView)findViewById(R.id.iv_menu);
        iv_back.setImageResource(R.drawable.back_msg_black);
        tv_heading=(TextView)findViewById(R.id.tv_heading);
        tv_heading.setText("Push Notifications");
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
                // Both exits, this icon and onBackPressed, end in the same save call, so either
                // way of leaving sends the changed flags.
                savePushSettings();
            }
        });
        // Must run before the listeners below are attached; otherwise its setChecked calls would
        // fire onCheckedChanged, set isChangedSettings and send an unchanged save on exit.
        setData();

        tb_msgs.setOnCheckedChangeListener(this);
        tb_textbookActivity.setOnCheckedChangeListener(this);
        tb_conReq.setOnCheckedChangeListener(this);
        tb_accConReq.setOnCheckedChangeListener(this);
    }

    /**
     * Reads the four flag_push_* keys from the cached profile, and any value other than "y" counts
     * as off. A missing key makes getString throw, which is caught, so toggles handled before it
     * keep their loaded state and the rest keep their layout state and the "y" default. For
     * example, a profile with flag_push_message "n" and no flag_push_textbook turns messages off
     * and stops there.
     */
    private void setData() {
        try {
            if(!prefs.getString("profile", "").equals("")){
                JSONObject jObject=new JSONObject(prefs.getString("profile", ""));
                if(jObject.getString("flag_push_message").equals("y")){
                    tb_msgs.setChecked(true);
                    flag_push_message="y";
                }else{
                    tb_msgs.setChecked(false);
                    flag_push_message="n";
                }

                if(jObject.getString("flag_push_textbook").equals("y")){
                    tb_textbookActivity.setChecked(true);
                    flag_push_textbook="y";
                }else{
                    tb_textbookActivity.setChecked(false);
                    flag_push_textbook="n";
                }

                if(jObject.getString("flag_push_request").equals("y")){
                    tb_conReq.setChecked(true);
                    flag_push_request="y";
                }else{
                    tb_conReq.setChecked(false);
                    flag_push_request="n";
                }

                if(jObject.getString("flag_push_accepted_request").equals("y")){
                    tb_accConReq.setChecked(true);
                    flag_push_accepted_request="y";
                }else{
                    tb_accConReq.setChecked(false);
                    flag_push_accepted_request="n";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any toggle event counts as a change, even switching back to the loaded value, so the
        // save still goes out in that case.
        isChangedSettings=true;
        if(isChecked){
            if(buttonView==tb_msgs){
                flag_push_message="y";
            }else if(buttonView==tb_textbookActivity){
                flag_push_textbook="y";
            }else if(buttonView==tb_conReq){
                flag_push_request="y";
            }else if(buttonView==tb_accConReq){
                flag_push_accepted_request="y";
            }
        }else{
            if(buttonView==tb_msgs){
                flag_push_message="n";
            }else if(buttonView==tb_textbookActivity){
                flag_push_textbook="n";
            }else if(buttonView==tb_conReq){
                flag_push_request="n";
            }else if(buttonView==tb_accConReq){
                flag_push_accepted_request="n";
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
        savePushSettings();
    }

    /**
     * Method to save updated push notification settings
     */
    private void savePushSettings() {
        // only send when connected and something was changed
        if (cd.isConnectingToInternet()&& isChangedSettings) {
            // The request goes on the application-wide queue with the shared retry policy; its
            // reply is handled by handlResponse.
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_UPDATE_NOTIFICATION_SETTINGS, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                   handlResponse(response);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed save only shows this toast; the flags and the cached profile are
                    // left as they were.
                    Toast.makeText(getApplicationContext(), "There is a problem saving notification settings right now, please try again later", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Built when the queue asks for the body, so the flags are those current at
                    // send time; user_id falls back to an empty string when it is not stored.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", prefs.getString("user_id", ""));
                    params.put("flag_push_message", flag_push_message);
                    params.put("flag_push_textbook", flag_push_textbook);
                    params.put("flag_push_request", flag_push_request);
                    params.put("flag_push_accepted_request", flag_push_accepted_request);
                    return params;
                }
            };
            //set retry policy for string request
            strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
            // Adding request to request queue
            TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);

        }
    }

    /**
     * Method to handle response for saving push notification settings
     */
    protected void handlResponse(String response) {
        // Expects a JSON reply with "success" and, when it is "1", a "profile" string that
        // replaces the cached profile, so reopening the screen shows the saved states. Any other
        // success value or a parse error leaves the cache unchanged and is only logged.
        try {
            JSONObject jObject=new JSONObject(response);
            if(jObject.getString("success").equals("1")){
                prefs.edit().putString("profile", jObject.getString("profile")).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
