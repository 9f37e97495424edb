/*
 * Reports another user with either a preset reason, taken from the text of the spam or offensive
 * option, or free text typed after choosing the other option. reportText holds the chosen preset
 * and isOtherClicked switches the screen into free-text mode, where the option list is hidden and
 * the edit box shown. The Report case in onClick takes the reason from whichever mode is active
 * and passes it to reportUser. reportUser posts the reporter's user_id, the "friend_id" extra and
 * the reason, then toasts the server's "msg" and closes. The heading shows the "username" extra
 * when given.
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
import android.widget.LinearLayout;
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

public class ReportUserActivity extends Activity implements View.OnClickListener
{

	private TextView tv_spam,tv_offensive,tv_others,tv_heading,tv_report,tv_cancel;
	/**
	 * Empty means no preset is chosen; in preset mode Report does nothing until spam or offensive
	 * sets it.
	 */
	private String reportText="";
	private EditText et_report;
	/**
	 * True while the free-text box is shown; Cancel resets it and returns to the option list.
	 */
	private boolean isOtherClicked=false;
	private LinearLayout ll_reportOptions;
	private ConnectionDetector cd;
	private SharedPreferences prefs;
	private ImageView iv_menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_user);
		prefs=getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		cd=new ConnectionDetector(this);
		tv_heading=(TextView)findViewById(R.id.tv_heading);
		tv_report=(TextView)findViewById(R.id.tv_save);
		tv_report.setText("Report");
		tv_report.setVisibility(View.VISIBLE);
		tv_report.setTextColor(getResources().getColor(R.color.text_grey_color));
		tv_cancel=(TextView)findViewById(R.id.tv_cancel);
		tv_cancel.setVisibility(View.VISIBLE);
		tv_spam=(TextView)findViewById(R.id.tv_spam);
		tv_offensive=(TextView)findViewById(R.id.tv_offensive);
		tv_others=(TextView)findViewById(R.id.tv_other);
		iv_menu=(ImageView)findViewById(R.id.iv_menu);
		// The menu icon is hidden on this screen, so Cancel is the on-screen way out.
		iv_menu.setVisibility(View.INVISIBLE);
		ll_reportOptions=(LinearLayout)findViewById(R.id.ll_reportOptions);
		et_report=(EditText)findViewById(R.id.et_report);
		et_report.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				// Only recolors in free-text mode; in preset mode the color is set by the option
				// clicks. This check counts spaces, while the Report case trims before deciding to
				// send.
				if(isOtherClicked){
					if(s.toString().length()>0)
					{
						tv_report.setTextColor(getResources().getColor(R.color.text_blue_color));
					}else{
						tv_report.setTextColor(getResources().getColor(R.color.text_grey_color));
					}
				}
			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			public void afterTextChanged(Editable arg0) {
			}
		});

		if(getIntent().getStringExtra("username")!=null){
			tv_heading.setText(getIntent().getStringExtra("username"));
		}
		tv_report.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		tv_spam.setOnClickListener(this);
		tv_offensive.setOnClickListener(this);
		tv_others.setOnClickListener(this);
	}

	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.tv_cancel:
			// Cancel first backs out of free-text mode; only a Cancel from the option list closes
			// the screen.
			if(et_report.getVisibility()==View.VISIBLE){
				isOtherClicked=false;
				et_report.setVisibility(View.GONE);
				ll_reportOptions.setVisibility(View.VISIBLE);
			} else 
			{
				finishActivity();
			}
			break;
		case R.id.tv_spam:
			reportText=tv_spam.getText().toString();
			// Only the picked option shows the tick, so the two presets act as a single choice.
			tv_spam.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.chat_tick), null);
			tv_offensive.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			tv_report.setTextColor(getResources().getColor(R.color.text_blue_color));
			break;
		case R.id.tv_offensive:
			reportText=tv_offensive.getText().toString();
			tv_offensive.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.chat_tick), null);
			tv_spam.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			tv_report.setTextColor(getResources().getColor(R.color.text_blue_color));
			break;
		case R.id.tv_other:
			isOtherClicked=true;
			// Clears any preset, so after Cancel back to the list Report stays inactive until a
			// preset is picked again.
			reportText="";
			tv_report.setTextColor(getResources().getColor(R.color.text_grey_color));
			tv_spam.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			tv_offensive.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			ll_reportOptions.setVisibility(View.GONE);
			tv_report.setVisibility(View.VISIBLE);
			et_report.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_save:
			if(isOtherClicked){
				// Free text is trimmed before sending, e.g. "  rude  " goes out as "rude"; blank
				// text sends nothing.
				if(et_report.getText().toString().trim().length()>0){
					reportUser(et_report.getText().toString().trim());
				}
			}else{
				if(!reportText.isEmpty()){
					reportUser(reportText);
				}
			}
			break;
		}
	}

	private void reportUser(final String reason) {
		// Offline, the no-internet dialog is shown and the screen stays open.
		if(cd.isConnectingToInternet()){
			final TransparentProgressDialog pDialog=new TransparentProgressDialog(this);
			pDialog.setCancelable(false);
			pDialog.show();

			StringRequest strReq=new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_REPORT_USER, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					// Dismissed before parsing, so the dialog closes even when the reply lacks
					// "msg"; in that case the screen stays open.
					pDialog.dismiss();
					try {
						JSONObject jObject=new JSONObject(response);
						Toast.makeText(ReportUserActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
						finishActivity();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					pDialog.dismiss();
					Toast.makeText(ReportUserActivity.this, "There is a problem reporting user right now, please try again later", Toast.LENGTH_LONG).show();
				}
			}){
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user1",prefs.getString("user_id", ""));
					// user2 is left out of the body when the activity was started without
					// "friend_id".
					if(getIntent().getStringExtra("friend_id")!=null){
						params.put("user2",getIntent().getStringExtra("friend_id"));
					}
					params.put("reason",reason);
					return params;
				}
			};
			// setting retry interval
			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			// Adding request to request queue
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
		}else{
			cd.showNoInternetDialog();
		}
	}

	private void finishActivity(){
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.roller_off);
	}
}
