/*
 * Lets the user type a free-text problem description and post it with their user_id to the
 * report-problem endpoint. A text watcher turns the Report label blue when the text has non-blank
 * content and grey otherwise, matching the check onClick makes before sending. Sending needs a
 * connection; a non-cancelable progress dialog covers the request. A reply carrying "msg" is
 * toasted and closes the screen, while a network failure shows a toast and keeps the typed text.
 * The back icon and back key both leave through finishActivity.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportProblemActivity extends Activity implements View.OnClickListener{

    private ImageView iv_back;
    private ConnectionDetector cd;
    private SharedPreferences prefs;
    private TextView tv_heading,tv_report;
    private EditText et_problem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);
        prefs=getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
        cd=new ConnectionDetector(this);
        iv_back=(ImageView)findViewById(R.id.iv_menu);
        iv_back.setImageResource(R.drawable.back_msg_black);
        tv_heading=(TextView)findViewById(R.id.tv_heading);
        tv_heading.setText("Report");
        tv_report=(TextView)findViewById(R.id.tv_save);
        tv_report.setText("Report");
        // Grey marks Report as inactive until the field holds non-whitespace text.
        tv_report.setTextColor(getResources().getColor(R.color.text_grey_color));
        tv_report.setVisibility(View.VISIBLE);
        et_problem=(EditText)findViewById(R.id.et_problem);
        et_problem.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Uses the trimmed length, so "   " keeps the label grey, the same test onClick
                // applies.
                if(s.toString().trim().length()>0){
                    tv_report.setTextColor(getResources().getColor(R.color.text_blue_color));
                }else{
                    tv_report.setTextColor(getResources().getColor(R.color.text_grey_color));
                }
            }
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) { }
            public void afterTextChanged(Editable arg0) { }
        });
        tv_report.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the back icon and the Report label, told apart by view id.
        switch (v.getId()) {
            case R.id.iv_menu:
                finishActivity();
                break;
            case R.id.tv_save:
                // Whitespace-only input is ignored with no message.
                if(et_problem.getText().toString().trim().length()>0){
                    if(cd.isConnectingToInternet()){
                        final TransparentProgressDialog pDialog=new TransparentProgressDialog(this);
                        // Not cancelable, so it stays up until one of the two listeners below
                        // dismisses it.
                        pDialog.setCancelable(false);
                        pDialog.show();
                        StringRequest strReq=new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_REPORT_PROBLEM, new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                // The reply must be JSON with a "msg" field; if parsing fails the
                                // exception is logged, the screen stays open, and the dialog is
                                // still dismissed below.
                                try {
                                    JSONObject jObject=new JSONObject(response);
                                    Toast.makeText(ReportProblemActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
                                    finishActivity();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                pDialog.dismiss();
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError arg0) {
                                pDialog.dismiss();
                                Toast.makeText(ReportProblemActivity.this, "There is a problem receiving your problem right now, please try again later", Toast.LENGTH_LONG).show();
                            }
                        }){
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("user_id", prefs.getString("user_id", ""));
                                // Sends the untrimmed text, read when the request body is built.
                                params.put("message", et_problem.getText().toString());
                                return params;
                            }
                        };

                        strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
                        TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
                    }else{
                        // Offline, no dialog or request is created and the typed text stays.
                        cd.showNoInternetDialog();
                    }
                }
                break;
        }
    }

    /**
     * Shared exit so each close path uses the same slide-out animation.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishActivity();
    }
}
