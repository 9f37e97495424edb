/*
 * Shows the user's recent conversations in a pull-to-refresh list, first from a JSON array cached
 * in the "recent_messages" preference and then from a server POST that replaces that cache.
 * handleResponse and the delete callback write that cache, and showRecentMessages rebuilds
 * recentMsgsList from it with Gson and notifies the shared adapter. onResume starts a fetch,
 * onPause marks the fragment stopped so a late response updates the cache without redrawing, and
 * onStop cancels tagged fetches. Tapping a row opens a chat; a long press offers to delete that
 * conversation on the server and in the local database.
 */
package com.tordalia.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.ChatActivity;
import com.belneza.tordalia.HomeActivity;
import com.belneza.tordalia.R;
import com.belneza.tordalia.SendNewMessageActivity;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordalia.adapters.RecentMsgsListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.MessagesInfoBean;
import com.tordalia.utils.Badge;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.DatabaseHandler;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for header clicks, row taps and row long presses; recentMsgsList is the
 * one list the adapter reads, so it is cleared and refilled in place rather than replaced.
 */
public class MessagesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	private ImageView iv_menu,iv_writeMsg;
	private TextView tv_heading,tv_noRecentMessages;
	private RecentMsgsListAdapter adapter;
	private ProgressBar pBar;
	private List<MessagesInfoBean> recentMsgsList = new ArrayList<MessagesInfoBean>();
	private PullToRefreshListView lv_recentMsgs;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private DatabaseHandler handler;
	/**
	 * Set only on fetch requests, so onStop can cancel them with cancelAll without touching the
	 * untagged delete request.
	 */
	private static final String RECENT_MSGS_REQUESTS_TAG = "recent_msgs_requests_tag";
	private ConnectionDetector cd;
	/**
	 * Set in onPause and cleared in onResume; while true, a fetch response refreshes the cache but
	 * not the views.
	 */
	private Boolean isActivityStopped = false;
	/**
	 * True once a cache exists or a first fetch has started; it keeps the centre progress bar
	 * hidden so a list already on screen is not covered by a spinner on refresh.
	 */
	private Boolean isMessagesSaved = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null container means there is no parent to attach to, so no view is built and none of
		// the fields below are set.
		if (container == null) {
            return null;
        }
        
		View view = inflater.inflate(R.layout.fragment_messages, container, false);

		// This preference file holds user_id, the cached recent_messages array and the badge
		// counts read further down.
		prefs = getActivity().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		editor = prefs.edit();
		handler = new DatabaseHandler(getActivity());
		cd = new ConnectionDetector(getActivity());
		iv_menu = (ImageView) view.findViewById(R.id.iv_menu);
		iv_writeMsg = (ImageView) view.findViewById(R.id.iv_writeMsg);
		iv_writeMsg.setVisibility(View.VISIBLE);
		pBar = (ProgressBar) view.findViewById(R.id.pBar);
		tv_heading = (TextView) view.findViewById(R.id.tv_heading);
		tv_heading.setText("Messages");
		tv_noRecentMessages = (TextView)view.findViewById(R.id.tv_noRecentMessages);
		lv_recentMsgs = (PullToRefreshListView) view.findViewById(R.id.lv_recentMsgs);
		// The adapter keeps a reference to recentMsgsList, which is why later code mutates that
		// list and then calls notifyDataSetChanged.
		adapter = new RecentMsgsListAdapter(getActivity(), recentMsgsList);
		lv_recentMsgs.setAdapter(adapter);
		// show cached messages right away, if any
		if(!prefs.getString("recent_messages", "").equals("")){
			isMessagesSaved = true;
			showRecentMessages();
		}
		
		iv_menu.setOnClickListener(this);
		iv_writeMsg.setOnClickListener(this);
		lv_recentMsgs.setOnItemClickListener(this);
		// Long clicks are set on the inner ListView while item clicks go through the
		// pull-to-refresh wrapper; both handlers subtract one from the position for the header
		// row.
		lv_recentMsgs.getRefreshableView().setOnItemLongClickListener(this);
		// Set a listener to be invoked when the list should be refreshed.
		lv_recentMsgs.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() { 
		    @Override 
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) { 
		        // A pull refresh reuses the same fetch that onResume starts.
		        fetchRecentMessages();
		    } 
		});
		return view;
	}
	
	/**
	 * Resets the stored unread message count to 0, notifies local listeners with an
	 * "update_alerts_count" broadcast, then pushes a launcher badge of alerts_count plus
	 * msgs_count; since msgs_count was just zeroed, alerts_count 3 gives a badge of 3. Every
	 * failure is caught and printed, so a badge error never reaches the caller.
	 */
	private void sendClearMsgCountBroadcCastAndUpdateBadge() {
		try {
			prefs.edit().putInt("msgs_count", 0).apply();
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("update_alerts_count"));
			// Devices matching this manufacturer string are badged through the Badge helper; every
			// other device gets the broadcast intent below instead.
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				try {
					if(Badge.isBadgingSupported(getActivity())){
					Badge badge = Badge.getBadge(getActivity());
					// When getBadge returns null a new Badge is filled in and saved; otherwise the
					// existing one gets the new count and is updated.
					if(badge != null){
						//existing badge
						badge.mBadgeCount = prefs.getInt("alerts_count", 0) + prefs.getInt("msgs_count", 0);
						badge.update(getActivity());
					}else{
						//first create badge
						badge = new Badge();
						badge.mPackage = getActivity().getPackageName();
						badge.mClass = "com.belneza.tordalia.MainActivity";
						badge.mBadgeCount = prefs.getInt("alerts_count", 0) + prefs.getInt("msgs_count", 0);
						badge.save(getActivity());
					}
					 
				}
				} catch(Exception e) {
				  e.printStackTrace();
				}
			} else { 
				// The count travels as a string extra, and the activity and package names are
				// fixed strings rather than read from the running app.
				Intent i = new Intent(); 
				i.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
				i.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", "com.belneza.tordalia.MainActivity");
				i.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
				i.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", Integer.toString(prefs.getInt("alerts_count", 0) + prefs.getInt("msgs_count", 0)));
				i.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", "com.belneza.tordalia");
				getActivity().sendBroadcast(i);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts user_id and the device GMT offset, and does nothing when offline. handleResponse
	 * parses the reply first, then the progress bar and pull-refresh indicator are hidden whether
	 * or not parsing succeeded.
	 */
	private void fetchRecentMessages(){
		if(cd.isConnectingToInternet()){
			StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GET_RECENT_USER_MESSAGES, new Response.Listener<String>() {

			    @Override
			    public void onResponse(String response) {
			    	handleResponse(response);
			    	if(pBar.getVisibility() == View.VISIBLE)
						pBar.setVisibility(View.GONE);
			    	if(lv_recentMsgs.isRefreshing())
						lv_recentMsgs.onRefreshComplete();
			    }
			}, new Response.ErrorListener() {

			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	// getActivity is checked first because the fragment may already be detached
			    	// when Volley calls back; the error path only clears the loading indicators
			    	// and leaves the cached list as shown.
			    	if(getActivity() != null){
			    		if(lv_recentMsgs.isRefreshing())
			    			lv_recentMsgs.onRefreshComplete();
			    		if(pBar.getVisibility() == View.VISIBLE)
							pBar.setVisibility(View.GONE);
			    	}
			    }
			}){
				@Override
			    protected Map<String, String> getParams() {
			            Map<String, String> params = new HashMap<String, String>();
			            params.put("user_id", prefs.getString("user_id", ""));
			            // Volley calls getParams when it sends the request, so user_id is read
			            // from preferences at that moment, not when the request is built.
			            params.put("offset", TordaLiaApplicationGlobal.getGMT());

			            return params;
			    }

			};

			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq,RECENT_MSGS_REQUESTS_TAG);
			// The centre spinner shows only on a first load with no cache; later fetches rely on
			// the pull-refresh header or run silently.
			if(!isMessagesSaved)
				pBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A "success" of "1" replaces the cached array with the server's messages array even while
	 * paused, so the next showRecentMessages draws fresh data; any other value toasts the server's
	 * msg text. Missing keys or bad JSON throw and are only printed, leaving the old cache and
	 * list in place.
	 */
	protected void handleResponse(String response) {
		try{
			JSONObject jObject = new JSONObject(response);
			if(jObject.getString("success").equals("1")){
				editor.putString("recent_messages", jObject.getJSONArray("messages").toString()).apply();
				if(!isActivityStopped)
					showRecentMessages();
			}
			else
				Toast.makeText(getActivity(), jObject.getString("msg"), Toast.LENGTH_LONG).show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds recentMsgsList from the cached array, clearing it and notifying the adapter first
	 * so stale rows vanish even if parsing fails partway. An empty array swaps the list for the
	 * no-messages text; three entries give three beans in server order. An empty cache string
	 * makes the JSONArray constructor throw, which leaves the list empty.
	 */
	private void showRecentMessages() {
		try{
			JSONArray jArray = new JSONArray(prefs.getString("recent_messages", ""));
			recentMsgsList.clear();
			adapter.notifyDataSetChanged();
			if(jArray.length() > 0){
				tv_noRecentMessages.setVisibility(View.GONE);
				lv_recentMsgs.setVisibility(View.VISIBLE);
				Gson gson = new Gson();
				for(int i=0;i<jArray.length();i++){
					MessagesInfoBean infobean = gson.fromJson(jArray.getString(i), MessagesInfoBean.class);
					recentMsgsList.add(infobean);
				}

				adapter.notifyDataSetChanged();
			}else{
				lv_recentMsgs.setVisibility(View.GONE);
				tv_noRecentMessages.setVisibility(View.VISIBLE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isActivityStopped = false;
		if(!isActivityStopped){
			fetchRecentMessages();
			// Set once the first fetch has started, so later resumes don't show the centre
			// spinner.
			isMessagesSaved = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isActivityStopped = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		try{
			// Cancels only requests carrying RECENT_MSGS_REQUESTS_TAG, so a pending fetch does not
			// call back into a stopped fragment; errors from the global queue are printed.
			TordaLiaApplicationGlobal.getInstance().getRequestQueue().cancelAll(RECENT_MSGS_REQUESTS_TAG);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.iv_menu:
			((HomeActivity)getActivity()).openDrawer(iv_menu);
			break;
		case R.id.iv_writeMsg:
			startActivity(new Intent(getActivity(), SendNewMessageActivity.class));
			getActivity().overridePendingTransition(R.anim.roller_on, R.anim.nothing);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			Intent i = new Intent(getActivity(), ChatActivity.class);
			// the pull-to-refresh header takes list position 0
			i.putExtra("friend_id", recentMsgsList.get(position - 1).getUser_id());
			i.putExtra("username", recentMsgsList.get(position - 1).getFname());
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			// Converts the list position to an index into recentMsgsList, as onItemClick does;
			// returning true consumes the press so no item click follows.
			showDeleteChatDialog(position - 1);
		}catch (Exception e) {
			e.printStackTrace();
		}return true;
	}
	
	/**
	 * Reuses the unblock-options dialog layout, relabelling its first entry as Delete
	 * Conversation. Confirming dismisses the dialog and, when online, posts user_id and the
	 * friend's user_id behind a non-cancelable progress dialog; offline it shows the no-connection
	 * dialog instead.
	 */
	private void showDeleteChatDialog(final int position){
		try{
			final Dialog dialog = new Dialog(getActivity(), R.style.PictureOptionDialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_unblock_user_options, null);
			
			TextView tv_deleteConversation = (TextView) view.findViewById(R.id.tv_unblock);
			tv_deleteConversation.setText("Delete Conversation");
			tv_deleteConversation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					
					if(cd.isConnectingToInternet()){
						final TransparentProgressDialog pDialog = new TransparentProgressDialog(getActivity());
						pDialog.setCancelable(false);
						pDialog.show();
						StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_DELETE_CONVERSATION, new Response.Listener<String>() {

						    @Override
						    public void onResponse(String response) {
						    	try{
						    		pDialog.dismiss();
									JSONObject jObject = new JSONObject(response);
									if(jObject.getString("success").equals("1")){
										// On success the friend's local chat rows are deleted, the
										// server's new messages array replaces the cache, and the
										// row at position is dropped from the in-memory list so
										// the adapter updates without a refetch.
										handler.deleteMessagesById(prefs.getString("user_id", ""), recentMsgsList.get(position).getUser_id());
										editor.putString("recent_messages", jObject.getJSONArray("messages").toString()).apply();
										if(recentMsgsList.size() > 0)
											recentMsgsList.remove(position);
										adapter.notifyDataSetChanged();
										// When the last conversation is removed, the list is
										// swapped for the no-messages text, matching what
										// showRecentMessages does for an empty array.
										if(adapter.getCount() == 0){
											tv_noRecentMessages.setVisibility(View.VISIBLE);
											lv_recentMsgs.setVisibility(View.GONE);
										}
									}else{
										Toast.makeText(getActivity(), jObject.getString("msg"), Toast.LENGTH_LONG).show();
									}
						    	}catch (Exception e) {
									e.printStackTrace();
								}
						    }
						}, new Response.ErrorListener() {

						    @Override
						    public void onErrorResponse(VolleyError error) {
						    	// The progress dialog is dismissed before the toast so the screen
						    	// is not left blocked after a failure.
						    	pDialog.dismiss();
								Toast.makeText(getActivity(), "There is a problem deleting conversation right now, please try again later", Toast.LENGTH_LONG).show();
						    }
						}){
							@Override
						    protected Map<String, String> getParams() {
						            Map<String, String> params = new HashMap<String, String>();
						            params.put("user_id", prefs.getString("user_id", ""));
						            // The friend id comes from the row index captured at
						            // long-press time and is read when Volley builds the request
						            // body.
						            params.put("friend_id", recentMsgsList.get(position).getUser_id());

						            return params;
						    }

						};

						strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
						// untagged, so onStop does not cancel it before its listeners close the dialog
						TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
					}else{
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
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
