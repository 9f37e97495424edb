/*
 * Shows another user's profile, chosen by the "user_id" extra, and runs one connect button through
 * its friend states. onCreate posts the viewer's id and the friend's id to the user-details
 * endpoint. handleResponse turns the JSON into a FeedsListInfoBean, hands it to a vertical pager,
 * and maps is_friend to an icon and a string tag on iv_connect. That tag is the shared state: the
 * click handler, the long-click handler and the send-request broadcast read it to choose between
 * sending a request, opening chat or cancelling, and the add and remove responses rewrite it. The
 * broadcast receivers are registered only between onResume and onPause.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.tordalia.adapters.VerticalFragmentPagerAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.FeedsListInfoBean;
import com.tordalia.models.TextBooksInfoBean;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.VerticalViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherUserProfileActivity extends Activity implements
		View.OnClickListener, ViewPager.OnPageChangeListener, View.OnLongClickListener {
	
	private VerticalViewPager verticalViewPager;
	private TextView tv_connections;
	private RelativeLayout rl_bottom;
	private ImageView iv_connect, iv_down,iv_back;
	private ProgressBar pBar;
	private ConnectionDetector cd;
	private SharedPreferences prefs;
	/**
	 * Stays "" when the launching intent has no "user_id" extra, and is then posted as-is.
	 */
	private String friend_id = "";
	/**
	 * Null until a profile response parses; holds the last parsed profile for the pager, the
	 * connections count and the chat intent.
	 */
	private FeedsListInfoBean feedsListInfoBean;
	/**
	 * Only cancelRequest queues with this tag. The profile fetch and the add request are untagged,
	 * so the cancelAll in onStop leaves them running.
	 */
	private static final String OTHER_USER_PROFILE_REQUEST = "other_user_profile_request";
	/**
	 * isActivityStopped is true from onPause to onResume, and response handlers skip UI work while
	 * it is set. isSendRequestHitting is true while an add request is in flight and blocks
	 * broadcast-triggered repeats. isFromBroadCast marks a request started by the broadcast, so
	 * its completion sends the re-enable broadcast.
	 */
	private Boolean isActivityStopped = false, isSendRequestHitting = false, isFromBroadCast = false;
	/**
	 * 1 when the last icon broadcast asked for a white back icon on the first page, otherwise 0.
	 */
	private int imageTag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otheruserprofile);
		cd = new ConnectionDetector(this);
		prefs = getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		iv_down = (ImageView) findViewById(R.id.iv_down);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_connect = (ImageView) findViewById(R.id.iv_connect);
		tv_connections = (TextView) findViewById(R.id.tv_connections);
		pBar = (ProgressBar) findViewById(R.id.pBar);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		verticalViewPager = (VerticalViewPager) findViewById(R.id.verticalViewPager);
		if (getIntent().getStringExtra("user_id") != null) {
			friend_id = getIntent().getStringExtra("user_id");
		}
		TordaLiaApplicationGlobal.setShowContactButton(false);
		// Volley delivers the response on the main thread after onCreate returns, so the listeners
		// below are attached before handleResponse can run.
		fetchUserProfile();
		verticalViewPager.setOnPageChangeListener(this);
		iv_down.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_connect.setOnClickListener(this);
		tv_connections.setOnClickListener(this);
		iv_connect.setOnLongClickListener(this);
		
	}

	private void fetchUserProfile() {
		if (cd.isConnectingToInternet()) {
			final StringRequest strReq = new StringRequest(Method.POST,
					TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GET_USER_DETAILS_ARRAY,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							handleResponse(response);
							pBar.setVisibility(View.GONE);
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							pBar.setVisibility(View.GONE);
							Toast.makeText(OtherUserProfileActivity.this, "There is a problem loading the profile right now, please try again later", Toast.LENGTH_LONG).show();

						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					// The viewer's own id, or "" if none was ever stored.
					params.put("user_id", prefs.getString("user_id", ""));
					params.put("friend_id", friend_id);
					return params;
				}

			};
			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
			// The spinner can be shown after queuing because the callbacks that hide it cannot run
			// before this method returns.
			pBar.setVisibility(View.VISIBLE);
		} else {
			cd.showNoInternetDialog();
		}
	}

	protected void handleResponse(String response) {
		try {
			JSONObject jObject = new JSONObject(response);
			// Any other success value leaves the pager empty and the bottom bar hidden, with no
			// message to the user.
			if (jObject.getString("success").equals("1")) {
				JSONArray jArray = jObject.getJSONArray("profile");
				if (jArray.length() > 0) {
					Gson gson = new Gson();
					// Each element overwrites feedsListInfoBean, so with several profiles only the
					// last one reaches the pager.
					for (int i = 0; i < jArray.length(); i++) {
						feedsListInfoBean = gson.fromJson(
								jArray.getString(i), FeedsListInfoBean.class);

						// getJSONArray throws when "textbooks" is absent, which aborts the whole
						// setup through the catch below. An empty array leaves the bean's textbook
						// list unset.
						JSONArray textBookArray = jArray.getJSONObject(i)
								.getJSONArray("textbooks");
						if (textBookArray.length() > 0) {
							List<TextBooksInfoBean> textBooksList = new ArrayList<TextBooksInfoBean>();
							for (int j = 0; j < textBookArray.length(); j++) {
								TextBooksInfoBean textBookInfoBean = gson
										.fromJson(textBookArray.getString(j),
												TextBooksInfoBean.class);
								textBooksList.add(textBookInfoBean);
							}
							feedsListInfoBean.setTextBooksList(textBooksList);
						}
					}
					verticalViewPager
							.setAdapter(new VerticalFragmentPagerAdapter(
									getFragmentManager(), feedsListInfoBean));
					rl_bottom.setVisibility(View.VISIBLE);
					tv_connections.setText(feedsListInfoBean
							.getConnections_count());
					// is_friend "1" (connected) gives a message icon and tag "1". "4" (plain
					// request pending) gives tick_pressed. "3" (request sent with a template
					// message) gives message_pressed. Any other value, including "2", falls to the
					// not-connected tick and tag "2".
					if (feedsListInfoBean.getIs_friend().equals("1")) {
						iv_connect.setImageResource(R.drawable.message);
						iv_connect.setTag("1");
					} else if (feedsListInfoBean.getIs_friend().equals("4")) {
						iv_connect.setImageResource(R.drawable.tick_pressed);
						iv_connect.setTag("4");
					} else if (feedsListInfoBean.getIs_friend().equals("3")) {
						iv_connect.setImageResource(R.drawable.message_pressed);
						iv_connect.setTag("3");
					} else {
						iv_connect.setImageResource(R.drawable.tick);
						iv_connect.setTag("2");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.iv_back:
			// When opened from that notification, back starts HomeActivity in a fresh task that
			// replaces the current one, instead of just closing this screen.
			if(getIntent().getBooleanExtra("fromFriendListedABookNotification", false)){
				startActivity(new Intent(this, HomeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				finish();
				overridePendingTransition(0, 0);
			}else {
				finish();
				overridePendingTransition(R.anim.nothing,R.anim.right_slide_out);
			}
			break;
		case R.id.tv_connections:
			// The text is "" before the profile loads and "0" with no connections; in both cases
			// nothing opens, yet the transition below still runs.
			if (!tv_connections.getText().toString().equals("")
					&& !tv_connections.getText().toString().equals("0")) {
				startActivity(new Intent(this,
						OtherUserConnectionsActivity.class).putExtra("user_id",
						friend_id));
			}
			overridePendingTransition(R.anim.roller_on,R.anim.nothing);
			break;
		case R.id.iv_down:
			// This compares the page index with the pager's count of attached child views, not
			// with the adapter's page count.
			if (verticalViewPager.getCurrentItem() < verticalViewPager
					.getChildCount())
				verticalViewPager.setCurrentItem(verticalViewPager
						.getCurrentItem() + 1);
			break;
		case R.id.iv_connect:
			// Tag "2" sends a plain request, and the icon switches to tick_pressed before the
			// network answers. Tag "1" opens chat. Tags "3", "4" and any other tag cancel the
			// pending request.
			if(iv_connect.getTag().equals("2")){
				isFromBroadCast = false;
				iv_connect.setImageResource(R.drawable.tick_pressed);
				sendRequest("");
			}else if(iv_connect.getTag().equals("1")){
				Intent i = new Intent(this, ChatActivity.class);
				i.putExtra("friend_id", friend_id);
				// feedsListInfoBean is set here, because only handleResponse assigns tag "1" and
				// it does so after parsing.
				i.putExtra("username",feedsListInfoBean.getFname()+" "+feedsListInfoBean.getLname());
				startActivity(i);
				overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			} else{
				cancelRequest();
			}
			break;
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Pages after the first always use the black back icon; the first page follows imageTag
		// from the icon broadcast.
		if(position>0) {
			iv_back.setImageResource(R.drawable.back_msg_black);
		} else {
			if(imageTag == 1) {
				iv_back.setImageResource(R.drawable.back_msg_white);
			} else {
				iv_back.setImageResource(R.drawable.back_msg_black);
			}
		}
		// The down arrow hides only at page index 3.
		if (position == 3) {
			iv_down.setVisibility(View.INVISIBLE);
		} else {
			iv_down.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Back-button exit uses the same slide-out animation as the iv_back path.
		overridePendingTransition(R.anim.nothing,R.anim.right_slide_out);
	}

	@Override
	public boolean onLongClick(View v) {
		
		switch (v.getId()) {
		case R.id.iv_connect:
			// Only the not-connected state offers template messages. Other tags return false, so
			// the normal click handles them.
			if(iv_connect.getTag().equals("2")){
				iv_connect.setImageResource(R.drawable.message);
				showTemplateMessagesDialog();
				// consumed, so lifting the finger does not also send a plain request
				return true;
			}
			break;
		}
		
		return false;
	}
	
	private void showTemplateMessagesDialog(){
		
		try{
			final Dialog dialog = new Dialog(this,R.style.PictureOptionDialog);
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        View view = getLayoutInflater().inflate(R.layout.dialog_filter_options, null);
	        ListView lv_templateMsgs = (ListView)view.findViewById(R.id.lv_filterOptions);
			lv_templateMsgs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        // The last array entry works as a cancel option, not as a message.
	        final String[] msgsArray = getResources().getStringArray(R.array.template_msgs_array);
	        lv_templateMsgs.setAdapter(new ArrayAdapter<String>(this, R.layout.universitieslist_row_layout, msgsArray));
	        
	        lv_templateMsgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        	@Override
	        	public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
	        		// With a four-entry array, position 3 only restores the tick. Positions 0 to 2
	        		// send that text, and a successful reply then sets tag "3".
	        		if(position == msgsArray.length - 1){
	        			dialog.dismiss();
	        			iv_connect.setImageResource(R.drawable.tick);
	        		}else{
	        			dialog.dismiss();
	        			iv_connect.setImageResource(R.drawable.message_pressed);
	        			isFromBroadCast = false;
	        			sendRequest(msgsArray[position]);
	        		}
	        		
	        	}
	        });
	        dialog.setContentView(view);
	        // Because the dialog is not cancelable, the user must pick an entry, which always sets
	        // the icon again.
	        dialog.setCancelable(false);
	        dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Set before the receivers go away, so late Volley responses see the paused state.
		isActivityStopped  = true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateHamburgerIconReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sendRequestReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActivityStopped = false;
		// Registered here and removed in onPause, so broadcasts only reach a visible screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(sendRequestReceiver, new IntentFilter("send_request_other_user_profile"));
		LocalBroadcastManager.getInstance(this).registerReceiver(updateHamburgerIconReceiver, new IntentFilter("other_user_profile_update_hamburger_icon_color"));
	}
	
	private BroadcastReceiver updateHamburgerIconReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing intent or any action other than 1 resets imageTag to 0 and shows the black
			// icon on every page.
			if(intent != null && intent.getIntExtra("action", 0) == 1){
				imageTag = 1;
				if(verticalViewPager.getCurrentItem() == 0){
					iv_back.setImageResource(R.drawable.back_msg_white);
				}
			}else{
				imageTag = 0;
				iv_back.setImageResource(R.drawable.back_msg_black);
			}
		}
	};
	
	private BroadcastReceiver sendRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// This ignores the broadcast while an add request is in flight. It does not check the
			// button's current tag.
			if(!isSendRequestHitting){
			isFromBroadCast = true;
			iv_connect.setImageResource(R.drawable.tick_pressed);
			sendRequest("");
			}
		}
	};
	
	/**
	 * Posts a friend request with user1 as the viewer, user2 as friend_id and msg as the message.
	 * An empty msg means a plain request (tag "4" on success); any other text means a template
	 * request (tag "3"). Callers set the pending icon first, and this method only decides the
	 * final tag or reverts to "2".
	 */
	private void sendRequest(final String msg){
		if(cd.isConnectingToInternet()){
			isSendRequestHitting  = true;
			// The button stays disabled until the response or error arrives, so repeated taps
			// cannot queue duplicates.
			iv_connect.setEnabled(false);
		final StringRequest strReq = new StringRequest(Method.POST,
				TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_ADD_FRIEND,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						// While paused the reply is dropped entirely, so isSendRequestHitting and
						// the button's disabled state stay as they were.
						if (!isActivityStopped) {
							try
							{
								JSONObject jObject = new JSONObject(response);
								if(jObject.getString("success").equals("1")){
									if(msg.equals("")){
										iv_connect.setTag("4");
									}else{
										iv_connect.setTag("3");
									}
									iv_connect.setEnabled(true);
								} else{
									// A refusal from the server reverts to the not-connected state
									// and shows the server's "msg".
									iv_connect.setImageResource(R.drawable.tick);
									iv_connect.setTag("2");
									iv_connect.setEnabled(true);
									Toast.makeText(OtherUserProfileActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
								}
								
							}catch(Exception e){
								e.printStackTrace();
							}
							isSendRequestHitting = false;
							// Only broadcast-started requests tell the other listener it may
							// re-enable the profile image.
							if(isFromBroadCast){
								sendEnableOtherUserProfileImageBroadCast();
							}
						}
						
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// Network errors revert to not-connected without checking
						// isActivityStopped.
						iv_connect.setImageResource(R.drawable.tick);
						iv_connect.setTag("2");
						iv_connect.setEnabled(true);
						Toast.makeText(OtherUserProfileActivity.this, "There is a problem sending friend request right now, please try again later", Toast.LENGTH_LONG).show();
						isSendRequestHitting = false;
						if(isFromBroadCast){
							sendEnableOtherUserProfileImageBroadCast();
						}

					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user1", prefs.getString("user_id", ""));
				params.put("user2", friend_id);
				params.put("message", msg);
				return params;
			}

		};

		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		// Adding request to volley request queue
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
		}else{
			// Offline, the optimistic icon from the caller reverts. The flag and enabled state are
			// untouched because they were not changed on this path.
			iv_connect.setImageResource(R.drawable.tick);
			iv_connect.setTag("2");
			cd.showNoInternetDialog();
		}
	}
	private void sendEnableOtherUserProfileImageBroadCast(){
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("enable_other_user_profile_image"));
	}
	
	/**
	 * Removes the friendship or request through the remove endpoint. It shows the tick at once
	 * while the tag keeps its old "3" or "4", and the tag becomes "2" only on success.
	 */
	private void cancelRequest(){
		if(cd.isConnectingToInternet()){
			iv_connect.setImageResource(R.drawable.tick);
			iv_connect.setEnabled(false);
			final StringRequest strReq = new StringRequest(Method.POST,
					TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_REMOVE_FRIEND,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							try
							{
								if (!isActivityStopped) {
									JSONObject jObject = new JSONObject(response);
									if(jObject.getString("success").equals("1")){
										iv_connect.setTag("2");
										iv_connect.setEnabled(true);
									} else{
										// The tag still holds the pre-cancel state, so it chooses
										// which pending icon to restore; any other tag leaves the
										// tick showing.
										if(iv_connect.getTag().equals("4")){
											iv_connect.setImageResource(R.drawable.tick_pressed);
										} else if(iv_connect.getTag().equals("3")){
											iv_connect.setImageResource(R.drawable.message_pressed);
										}
										iv_connect.setEnabled(true);
										Toast.makeText(OtherUserProfileActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
									}
									
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							if(iv_connect.getTag().equals("4")){
								iv_connect.setImageResource(R.drawable.tick_pressed);
							} else if(iv_connect.getTag().equals("3")){
								iv_connect.setImageResource(R.drawable.message_pressed);
							}
							iv_connect.setEnabled(true);
							Toast.makeText(OtherUserProfileActivity.this, "There is a problem cancelling friend request right now, please try again later", Toast.LENGTH_LONG).show();

						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user1", prefs.getString("user_id", ""));
					params.put("user2", friend_id);
					return params;
				}

			};
			
			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			// Adding request to volley request queue
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq, OTHER_USER_PROFILE_REQUEST);
		}else{
			cd.showNoInternetDialog();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			// Cancels only requests queued under OTHER_USER_PROFILE_REQUEST, which here means
			// cancellations.
			TordaLiaApplicationGlobal.getInstance().getRequestQueue()
					.cancelAll(OTHER_USER_PROFILE_REQUEST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
