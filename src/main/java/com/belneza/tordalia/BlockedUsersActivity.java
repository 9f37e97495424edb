/*
 * Shows the signed-in user's blocked users and lets them open a blocked user's profile or unblock
 * one. onCreate binds the views and an adapter over blockedUsersList, then posts the fetch. The
 * response is parsed into beans that are appended to that same list before the adapter is
 * notified. A long press opens a dialog whose unblock action posts both user ids and, on success,
 * removes that row from the list. The progress bar's visibility serves as the pending-fetch flag:
 * onStop cancels the tagged fetch, and onRestart sends it again while the bar is still showing.
 */
package com.belneza.tordalia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.tordalia.adapters.BlockedListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.BlockedUsersInfoBean;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockedUsersActivity extends Activity implements
		OnItemLongClickListener, OnItemClickListener {

	private TextView tv_heading, tv_noBlockUserText;
	private ImageView iv_back;
	private ListView lv_blockedUsers;
	/**
	 * The fetch fills this list and a successful unblock shrinks it; positions reported by the
	 * list view are used directly as indices into it.
	 */
	private List<BlockedUsersInfoBean> blockedUsersList = new ArrayList<BlockedUsersInfoBean>();
	private BlockedListAdapter adapter;
	private ProgressBar pBar;

	/**
	 * Opened under the name "tordaLia"; its "user_id" entry identifies the signed-in user in every
	 * request and is sent as "" when absent.
	 */
	private SharedPreferences prefs;
	/**
	 * Only the fetch carries this tag, so the cancelAll in onStop drops it; onRestart sends it
	 * again while it has not answered.
	 */
	private static final String BLOCKED_USERS_REQUEST = "blocked_users_request";
	private ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_users);
		prefs = getSharedPreferences("tordaLia",
				Context.MODE_PRIVATE);
		cd = new ConnectionDetector(BlockedUsersActivity.this);
		pBar = (ProgressBar) findViewById(R.id.pBar);
		tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setText("Blocked Users");
		tv_noBlockUserText = (TextView) findViewById(R.id.tv_noBlockUserText);
		iv_back = (ImageView) findViewById(R.id.iv_menu);
		iv_back.setImageResource(R.drawable.back_msg_black);

		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.nothing,
						R.anim.right_slide_out);

			}
		});

		lv_blockedUsers = (ListView) findViewById(R.id.lv_blockedUsers);
		// The adapter exists before the fetch is queued, so the response handler can always notify
		// it.
		adapter = new BlockedListAdapter(BlockedUsersActivity.this, blockedUsersList);
		lv_blockedUsers.setAdapter(adapter);
		fetchBlockedUserList();

		lv_blockedUsers.setOnItemClickListener(this);
		lv_blockedUsers.setOnItemLongClickListener(this);

	}

	/**
	 * Posts the user id only when the device reports a connection; otherwise it shows the
	 * no-internet dialog and leaves the progress bar as it is, so the fetch is retried by
	 * onRestart.
	 */
	private void fetchBlockedUserList() {
		if (cd.isConnectingToInternet()) {

			StringRequest strReq = new StringRequest(Request.Method.POST,
					TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GET_BLOCKED_USERS_LIST,

					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							handleBlockedUserListResponse(response);
							// The progress bar is hidden once a response or an error arrives.
							pBar.setVisibility(View.GONE);

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							pBar.setVisibility(View.GONE);
							Toast.makeText(BlockedUsersActivity.this,
									"There is a problem loading blocked users right now, please try again later",
									Toast.LENGTH_LONG).show();
						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id",
							prefs.getString("user_id", ""));

					return params;
				}

			};

			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq,
					BLOCKED_USERS_REQUEST);

		} else {
			cd.showNoInternetDialog();
		}

	}

	/**
	 * Expects JSON whose "success" is the string "1" and which holds a "blocked_users" array; each
	 * element is read back as a string and mapped by Gson into a BlockedUsersInfoBean. Entries are
	 * appended to the existing list. Any other success value leaves the views untouched, and parse
	 * errors are only printed.
	 */
	protected void handleBlockedUserListResponse(String response) {

		try {
			JSONObject jObject = new JSONObject(response);

			if (jObject.getString("success").equals("1")) {

				JSONArray jArray = jObject.getJSONArray("blocked_users");
				// For example, an empty array hides the list and shows the no-blocked-users text,
				// while three entries add three beans and show the list.
				if (jArray.length() > 0) {
					tv_noBlockUserText.setVisibility(View.GONE);
					lv_blockedUsers.setVisibility(View.VISIBLE);
					Gson gson = new Gson();
					for (int i = 0; i < jArray.length(); i++) {
						BlockedUsersInfoBean infobean = gson.fromJson(
								jArray.getString(i),
								BlockedUsersInfoBean.class);
						blockedUsersList.add(infobean);
					}

					adapter.notifyDataSetChanged();

				} else {
					lv_blockedUsers.setVisibility(View.GONE);
					tv_noBlockUserText.setVisibility(View.VISIBLE);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
	}

	@SuppressLint("NewApi")
	private int getScreenWidth() {
		int screenWidth = 0;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display.getSize is used from API 13 on, and getWidth is used below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		} else
			screenWidth = display.getWidth();

		return screenWidth;
	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also fire for the same
	 * touch.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			final int position, long arg3) {
		showUnblockDialog(position);
		return true;
	}

	/**
	 * Builds a dialog from dialog_unblock_user_options with an unblock action and a cancel action;
	 * position is the long-pressed row.
	 */
	private void showUnblockDialog(final int position) {

		final Dialog dialog = new Dialog(BlockedUsersActivity.this,
				R.style.PictureOptionDialog);
		// Only the inflated layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = getLayoutInflater()
				.inflate(R.layout.dialog_unblock_user_options, null);
		view.findViewById(R.id.tv_unblock).setOnClickListener(

				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The options dialog closes before the connectivity check, so it goes away
						// whether or not a request is sent.
						dialog.dismiss();
						if (cd.isConnectingToInternet()) {
							final TransparentProgressDialog pDialog = new TransparentProgressDialog(
									BlockedUsersActivity.this);
							// Made non-cancelable so only the response or error listener closes
							// it.
							pDialog.setCancelable(false);
							pDialog.show();
							StringRequest strReq = new StringRequest(
									Request.Method.POST,
									TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_UNBLOCK_USER,
									new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {

											try {
												// Dismissed before parsing so the dialog closes even
												// if the JSON below throws.
												pDialog.dismiss();
												JSONObject jObject = new JSONObject(
														response);
												if (jObject
														.getString(
																"success")
														.equals("1")) {
													// On success the row at the captured position is
													// removed, and when the adapter count reaches 0 the
													// empty text replaces the list; any other success
													// value shows the server's "msg".
													if (blockedUsersList.size() > 0) {
														blockedUsersList
																.remove(position);
													}
													adapter.notifyDataSetChanged();
													if (adapter.getCount() == 0) {
														tv_noBlockUserText
																.setVisibility(View.VISIBLE);
														lv_blockedUsers
																.setVisibility(View.GONE);
													}

												} else
													Toast.makeText(
															BlockedUsersActivity.this,
															jObject.getString("msg"),
															Toast.LENGTH_LONG)
															.show();

											} catch (Exception e) {
												e.printStackTrace();

											}

										}
									}, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(
												VolleyError error) {
											pDialog.dismiss();
											Toast.makeText(
													BlockedUsersActivity.this,
													"There is a problem unblocking users right now, please try again later",
													Toast.LENGTH_LONG).show();

										}
									}) {

								@Override
								protected Map<String, String> getParams() {
									Map<String, String> params = new HashMap<String, String>();

									params.put(
											"user1",
											prefs.getString(
													"user_id", ""));
									// Read from the list when the request is sent, using the
									// position captured at the long press.
									params.put(
											"user2",
											blockedUsersList.get(position)
													.getId());

									return params;
								}

							};

							strReq.setRetryPolicy(TordaLiaApplicationGlobal
									.getRetryPolicy());
							// Untagged, so leaving the screen does not cancel it and its
							// listeners still close the progress dialog.
							TordaLiaApplicationGlobal.getInstance()
									.addToRequestQueue(strReq);
						} else {
							cd.showNoInternetDialog();
						}

					}
				});

		view.findViewById(R.id.tv_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();

					}
				});

		dialog.setContentView(view);
		dialog.show();

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		
		// Passes the tapped bean's id under "user_id" to the profile screen.
		Intent otherUserProfileIntent = new Intent(BlockedUsersActivity.this,
				OtherUserProfileActivity.class).putExtra("user_id",
				blockedUsersList.get(position).getId());
		startActivity(otherUserProfileIntent);
		overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// a fetch that onStop cancelled is sent again
		if (pBar.getVisibility() == View.VISIBLE)
			fetchBlockedUserList();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Any exception from getting the queue or cancelling is only printed, so stopping the
		// activity never fails here.
		try {
			TordaLiaApplicationGlobal.getInstance().getRequestQueue()
					.cancelAll(BLOCKED_USERS_REQUEST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
