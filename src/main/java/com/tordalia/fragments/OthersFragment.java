/*
 * Builds the settings screen: a header menu button and a column of text rows, where each click
 * either opens a settings activity or, for account deletion, prompts for a password. Deletion runs
 * showEnterPasswordDialog, then deleteAccount posts user_id and the typed password, and
 * handlResponse reads the server reply. On success it wipes the shared preference file except a
 * few keys and returns to MainActivity, finishing the host. That preference file is the link to
 * the rest of the app, supplying user_id and being reset on deletion.
 */
package com.tordalia.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.BlockedUsersActivity;
import com.belneza.tordalia.ChangePasswordActivity;
import com.belneza.tordalia.HomeActivity;
import com.belneza.tordalia.MainActivity;
import com.belneza.tordalia.PushNotificationsActivity;
import com.belneza.tordalia.R;
import com.belneza.tordalia.ReportProblemActivity;
import com.belneza.tordalia.TermsAndPrivacyPolicyActivity;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OthersFragment extends Fragment implements View.OnClickListener{
	
	private ImageView iv_menu;
	private TextView tv_heading,tv_changePwd,tv_push,tv_blockedUsers,tv_reportProblem,tv_helpCentre,tv_terms,tv_privacyPolicy,tv_deleteAccount;
	private SharedPreferences prefs;
	private ConnectionDetector cd;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built, so prefs and cd stay unset.
		if (container == null) {
            return null;
        }
        
		View view = inflater.inflate(R.layout.fragment_others, container, false);
		
		prefs = getActivity().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		cd = new ConnectionDetector(getActivity());
		iv_menu = (ImageView) view.findViewById(R.id.iv_menu);
		tv_heading = (TextView) view.findViewById(R.id.tv_heading);
		tv_heading.setText("Other");
		tv_changePwd = (TextView) view.findViewById(R.id.tv_changePwd);
		tv_push = (TextView) view.findViewById(R.id.tv_push);
		tv_blockedUsers = (TextView) view.findViewById(R.id.tv_blockedUsers);
		tv_reportProblem = (TextView) view.findViewById(R.id.tv_reportProblem);
		tv_helpCentre = (TextView) view.findViewById(R.id.tv_helpCentre);
		tv_terms = (TextView) view.findViewById(R.id.tv_terms);
		tv_privacyPolicy = (TextView) view.findViewById(R.id.tv_privacyPolicy);
		tv_deleteAccount = (TextView) view.findViewById(R.id.tv_deleteAccount);
		
		iv_menu.setOnClickListener(this);
		tv_changePwd.setOnClickListener(this);
		tv_push.setOnClickListener(this);
		tv_blockedUsers.setOnClickListener(this);
		tv_reportProblem.setOnClickListener(this);
		tv_helpCentre.setOnClickListener(this);
		tv_terms.setOnClickListener(this);
		tv_privacyPolicy.setOnClickListener(this);
		tv_deleteAccount.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_menu:
			((HomeActivity)getActivity()).openDrawer(iv_menu);
			break;
		// Terms, privacy policy and help centre open the same activity, told apart by the action
		// extra: "0", "1" and "2" respectively.
		case R.id.tv_terms:
			startActivity(new Intent(getActivity(), TermsAndPrivacyPolicyActivity.class).putExtra("action", "0"));
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		case R.id.tv_changePwd:
			startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		case R.id.tv_push:
			startActivity(new Intent(getActivity(), PushNotificationsActivity.class));
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		case R.id.tv_blockedUsers:
			startActivity(new Intent(getActivity(), BlockedUsersActivity.class));
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		case R.id.tv_reportProblem:
			startActivity(new Intent(getActivity(), ReportProblemActivity.class));
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		case R.id.tv_helpCentre:
			startActivity(new Intent(getActivity(), TermsAndPrivacyPolicyActivity.class).putExtra("action", "2"));
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		case R.id.tv_privacyPolicy:
			startActivity(new Intent(getActivity(), TermsAndPrivacyPolicyActivity.class).putExtra("action", "1"));
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		case R.id.tv_deleteAccount:
			showEnterPasswordDialog();
			break;
		}
	}
	
	/**
	 * Prompts for the password in a dialog styled like the other option dialogs; nothing is sent
	 * until OK is pressed with a non-blank entry.
	 */
	private void showEnterPasswordDialog(){
		final Dialog dialog = new Dialog(getActivity(), R.style.PictureOptionDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
		final EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
		view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A blank or all-spaces entry shows a toast and keeps the dialog open; otherwise
				// the dialog closes and the trimmed password is sent if online, or the
				// no-connection dialog shows.
				if(et_pwd.getText().toString().trim().equals(""))
					Toast.makeText(getActivity(), "Please enter your password", Toast.LENGTH_LONG).show();
				else{
					dialog.dismiss();
					if(cd.isConnectingToInternet())
						deleteAccount(et_pwd.getText().toString().trim());
					else
						cd.showNoInternetDialog();
				}
			}
		});
		view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Blocks the screen with a non-cancelable progress dialog until the POST returns. It is queued
	 * without a tag, so tag-based cancelAll calls leave it in the queue.
	 */
	protected void deleteAccount(final String pwd) {
		final TransparentProgressDialog pDialog = new TransparentProgressDialog(getActivity());
		pDialog.setCancelable(false);
		pDialog.show();
		StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_DELETE_ACCOUNT, new Response.Listener<String>() {

		    @Override
		    public void onResponse(String response) {
		    	// The response is handled before the dialog is dismissed; on success handlResponse
		    	// has already started MainActivity and finished the host by then.
		    	handlResponse(response);
		    	pDialog.dismiss();
		    }
		}, new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	// Dismissal and toast are skipped when the fragment is detached, as there is no
		    	// context to show them in.
		    	if(getActivity() != null){
		    		pDialog.dismiss();
					Toast.makeText(getActivity(), "There is a problem deleting account right now, please try again later", Toast.LENGTH_LONG).show();
		    	}
		    }
		}){
			@Override
		    protected Map<String, String> getParams() {
		            Map<String, String> params = new HashMap<String, String>();
		            params.put("user_id", prefs.getString("user_id", ""));
		            params.put("password", pwd);

		            return params;
		    }

		};

		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
	}

	/**
	 * Any "success" other than "1" leaves preferences and the screen untouched; in both cases the
	 * server's msg is toasted. Bad JSON or a missing key is only printed.
	 */
	protected void handlResponse(String response) {
		try{
			JSONObject jObject = new JSONObject(response);
			if(jObject.getString("success").equals("1")){
				// keep the local message counter across the preference reset
				int mine_database_msg_id = prefs.getInt("mine_database_msg_count", 1);
				SharedPreferences.Editor editor =  prefs.edit();
				// This apply commits the clear, after which the same editor writes back the saved
				// counter and the two flags so they outlast the wipe.
				editor.clear().apply();
				editor.putInt("mine_database_msg_count", mine_database_msg_id);
				// Both flags are reset to false so the next session starts with the feed screen
				// and drawer marked closed.
				editor.putBoolean("feed_screen_open", false);
				editor.putBoolean("nav_drawer_open", false);
				editor.apply();
			    // Starting MainActivity and then finishing the host leaves the user on that screen
			    // after the account is deleted.
			    startActivity(new Intent(getActivity(), MainActivity.class));
			    getActivity().finish();
			}
			Toast.makeText(getActivity(), jObject.getString("msg"), Toast.LENGTH_LONG).show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
