/*
 * Lets the signed-in user change their password. Save checks the three fields in a fixed order and
 * stops at the first failure with a toast. When all checks pass and the device is connected, it
 * posts user_id, old_password and new_password behind a non-cancelable progress dialog.
 * handlResponse shows the server's message and closes the screen on success. The back icon and the
 * back key both finish with a slide-out.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

public class ChangePasswordActivity extends Activity implements OnClickListener {

	private TextView tv_heading, tv_save;
	private ImageView iv_back;
	private EditText et_currentPwd, et_newPwd, et_conPwd;

	private SharedPreferences prefs;

	private ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword);
		prefs = getSharedPreferences("tordaLia",
				Context.MODE_PRIVATE);
		cd = new ConnectionDetector(ChangePasswordActivity.this);
		tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setText("Password");
		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_save.setText("Save");
		tv_save.setVisibility(View.VISIBLE);
		iv_back = (ImageView) findViewById(R.id.iv_menu);
		iv_back.setImageResource(R.drawable.back_msg_black);

		et_currentPwd = (EditText) findViewById(R.id.et_currentPwd);
		et_newPwd = (EditText) findViewById(R.id.et_newPwd);
		et_conPwd = (EditText) findViewById(R.id.et_confirmPwd);

		iv_back.setOnClickListener(this);
		tv_save.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
	}

	@Override
	public void onClick(View v) {

		// One listener serves both the back icon and the save text, and this branches on the view
		// id.
		switch (v.getId()) {
		case R.id.iv_menu:
			finish();
			overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
			break;

		case R.id.tv_save:
			// Each check runs on trimmed text, but the request sends the raw text. For example, "
			// abc  " trims to 3 characters and fails the 6-character minimum, while " abcdef "
			// passes and is sent with its spaces.
			if (et_currentPwd.getText().toString().trim().isEmpty()) {
				Toast.makeText(ChangePasswordActivity.this,
						"Please enter your current password",
						Toast.LENGTH_LONG).show();

			} else if (et_newPwd.getText().toString().trim().isEmpty()) {

				Toast.makeText(ChangePasswordActivity.this,
						"Please enter your new password", Toast.LENGTH_LONG)
						.show();

			} else if (et_newPwd.getText().toString().trim().length() < 6) {

				Toast.makeText(ChangePasswordActivity.this,
						"Password should be atleast 6 characters long",
						Toast.LENGTH_LONG).show();

			} else if (et_conPwd.getText().toString().trim().isEmpty()) {

				Toast.makeText(ChangePasswordActivity.this,
						"Please confirm your password", Toast.LENGTH_LONG)
						.show();

			} else if (et_conPwd.getText().toString().trim().length() > 0
					&& !et_conPwd.getText().toString()
							.equals(et_newPwd.getText().toString())) {

				Toast.makeText(ChangePasswordActivity.this,
						"Password do not match", Toast.LENGTH_LONG).show();

			} else {

				if (cd.isConnectingToInternet()) {
					final TransparentProgressDialog pDialog = new TransparentProgressDialog(
							ChangePasswordActivity.this);
					// Non-cancelable, so only the response or error listener closes it.
					pDialog.setCancelable(false);
					pDialog.show();
					StringRequest strReq = new StringRequest(
							Request.Method.POST,
							TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_CHANGE_PASSWORD,
							new Response.Listener<String>() {

								@Override
								public void onResponse(String response) {

									// handlResponse catches its own exceptions, so dismiss still
									// runs after a bad response.
									handlResponse(response);
									pDialog.dismiss();

								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									pDialog.dismiss();
									Toast.makeText(
											ChangePasswordActivity.this,
											"There is a problem changing password right now, please try again later",
											Toast.LENGTH_LONG).show();

								}
							}) {

						@Override
						protected Map<String, String> getParams() {
							Map<String, String> params = new HashMap<String, String>();

							params.put("user_id",
									prefs.getString("user_id", ""));
							params.put("old_password", et_currentPwd.getText()
									.toString());

							params.put("new_password", et_newPwd.getText()
									.toString());

							return params;
						}

					};

					strReq.setRetryPolicy(TordaLiaApplicationGlobal
							.getRetryPolicy());
					// Queued without a tag, so nothing in this activity cancels it.
					TordaLiaApplicationGlobal.getInstance().addToRequestQueue(
							strReq);
				} else {
					cd.showNoInternetDialog();
				}

			}

			break;

		default:
			break;
		}

	}

	/**
	 * Toasts "msg" before checking "success". If either key is missing, getString throws, the
	 * error is printed, and the screen stays open. A "success" of "1" finishes with the slide-out
	 * animation.
	 */
	protected void handlResponse(String response) {
		try {
			JSONObject jObject = new JSONObject(response);
			Toast.makeText(ChangePasswordActivity.this,
					jObject.getString("msg"), Toast.LENGTH_LONG).show();
			if (jObject.getString("success").equals("1")) {

				finish();
				overridePendingTransition(R.anim.nothing,
						R.anim.right_slide_out);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
