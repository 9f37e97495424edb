/*
 * Hosts one feed user's profile as a vertical pager plus a connect button whose tag holds the
 * friend state: "2" for none, "3" after a request with a message, and "4" after a plain request. A
 * tap sends a plain add-friend POST when the tag is "2" and a remove-friend POST otherwise, and a
 * long press picks a template message first. Results update the tag and the shared bean, and the
 * bean is sent to the feed list by local broadcast. The send_request broadcast from
 * FeedUserProfilePage1Fragment starts the same plain request, and enable_feed_user_image is sent
 * back when it ends.
 */
package com.tordalia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.OtherUserConnectionsActivity;
import com.belneza.tordalia.R;
import com.tordalia.adapters.FeedsVerticalFragmentPagerAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.FeedsListInfoBean;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.VerticalViewPager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedUserProfileFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, ViewPager.OnPageChangeListener{

	public VerticalViewPager verticalViewPager;
	private ImageView iv_down,iv_connect;
	private TextView tv_connectionscount;
	private FeedsListInfoBean feedListInfoBean;
	private SharedPreferences prefs;
	private ConnectionDetector cd;
	/**
	 * True from the start of a networked add-friend request until its response or error arrives.
	 * While it is set, the send_request receiver ignores broadcasts, so a second double tap cannot
	 * post a duplicate.
	 */
	private boolean isSendRequestHitting=false;
	/**
	 * Set only when the request came from the send_request broadcast. Completion then sends
	 * enable_feed_user_image to re-enable the photo that the double tap disabled.
	 */
	private boolean isFromBroadCast=false;
	
	/**
	 * The bean travels in the arguments so it survives fragment recreation, and onCreateView reads
	 * it back under the same key.
	 */
	public static FeedUserProfileFragment newInstance(FeedsListInfoBean feedListInfoBean){
		FeedUserProfileFragment fragment=new FeedUserProfileFragment();
		Bundle b=new Bundle();
		b.putSerializable("feedlistinfobean", feedListInfoBean);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container the view would not be attached, so none is built.
		if(container == null)
            return null;
		View view=inflater.inflate(R.layout.fragment_feed_user_profile, container, false);
		cd=new ConnectionDetector(getActivity());
		prefs=getActivity().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		
		tv_connectionscount=(TextView) view.findViewById(R.id.tv_connections);
		iv_down=(ImageView) view.findViewById(R.id.iv_down);
		iv_connect=(ImageView) view.findViewById(R.id.iv_connect);
		
		if(getArguments()!=null){
			feedListInfoBean=(FeedsListInfoBean) getArguments().getSerializable("feedlistinfobean");
		}
		
		// The bean must be present here, so this fragment has to be created through newInstance.
		tv_connectionscount.setText(feedListInfoBean.getConnections_count());
		  
		verticalViewPager = (VerticalViewPager)view.findViewById(R.id.verticalViewPager);
		verticalViewPager.setAdapter(new FeedsVerticalFragmentPagerAdapter(getChildFragmentManager(), feedListInfoBean));
		
		// Any is_friend value other than "4" or "3" is treated as no connection and tagged "2".
		if(feedListInfoBean.getIs_friend().equals("4")){
			iv_connect.setImageResource(R.drawable.tick_pressed);
			iv_connect.setTag("4");
		}else if(feedListInfoBean.getIs_friend().equals("3")){
			iv_connect.setImageResource(R.drawable.message_pressed);
			iv_connect.setTag("3");
		}else{
			iv_connect.setImageResource(R.drawable.tick);
			iv_connect.setTag("2");
		}
		
		tv_connectionscount.setOnClickListener(this);
		iv_down.setOnClickListener(this);
		iv_connect.setOnClickListener(this);
		iv_connect.setOnLongClickListener(this);
		verticalViewPager.setOnPageChangeListener(this);
		return view;
	}
	
	
	
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_connections:
        	// The connections list opens only when the count text is neither empty nor "0".
        	if(!tv_connectionscount.getText().toString().equals("")&&!tv_connectionscount.getText().toString().equals("0")){
            	startActivity(new Intent(getActivity(), OtherUserConnectionsActivity.class).putExtra("user_id", feedListInfoBean.getId()));
            }
        	getActivity().overridePendingTransition(R.anim.roller_on, R.anim.nothing);
			break;
			
		case R.id.iv_down:
			if(verticalViewPager.getCurrentItem()<verticalViewPager.getChildCount()){
				verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem()+1);
			}
			break;
			
		case R.id.iv_connect:
			// Tag "2" means no request exists, so a tap sends a plain request with an empty
			// message; any other tag cancels the existing one. The pressed icon shows at once,
			// before the server answers.
			if(iv_connect.getTag().equals("2")){
				isFromBroadCast=false;
				iv_connect.setImageResource(R.drawable.tick_pressed);
				sendRequest("");
			}else{
				cancelRequest();
			}
			break;

		default:
			break;
		}
    }

	@Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
        case R.id.iv_connect:
        	// A long press opens the template chooser only when the user is unconnected, and the
        	// message icon shows while the chooser is open.
        	if(iv_connect.getTag().equals("2")){
        		iv_connect.setImageResource(R.drawable.message);
				showTemplateMessagesDialog();
				// consumed, so lifting the finger does not also send a plain request
				return true;
        	}
        	break;
			default:
				break;
		}
		return false;
    }
    
	/**
	 * The dialog cannot be cancelled, so the last array entry is the way out: it restores the tick
	 * icon and sends nothing. Any other entry sends that entry's text as the request message,
	 * which sets the tag to "3" on success.
	 */
	private void showTemplateMessagesDialog() {
		try {
			final Dialog dialog = new Dialog(getActivity(), R.style.PictureOptionDialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			LayoutInflater inflater=getActivity().getLayoutInflater();
			View view=inflater.inflate(R.layout.dialog_filter_options, null);

			ListView lv_templateMsgs=(ListView) view.findViewById(R.id.lv_filterOptions);
			lv_templateMsgs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			final String[] msgsArray =getResources().getStringArray(R.array.template_msgs_array);

			ArrayAdapter<CharSequence> templateMsgsAdapter = new ArrayAdapter(getActivity(), R.layout.universitieslist_row_layout, msgsArray);
			lv_templateMsgs.setAdapter(templateMsgsAdapter);
			lv_templateMsgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
					if(position==msgsArray.length-1){
						dialog.dismiss();
						iv_connect.setImageResource(R.drawable.tick);
					}else{
						dialog.dismiss();
						iv_connect.setImageResource(R.drawable.message_pressed);
						isFromBroadCast=false;
						sendRequest(msgsArray[position]);
					}
				}
			});
			dialog.setContentView(view);
			dialog.setCancelable(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Posts an add-friend request from the stored user_id to this profile, where an empty msg
	  * means a plain request. The button stays disabled until a reply arrives. On success the tag
	  * becomes "3" with a message or "4" without, and the bean is rebroadcast. A server failure or
	  * a network error restores the tick and tag "2" and shows a toast.
	  */
	 private void sendRequest(final String msg) {
			if(cd.isConnectingToInternet()){
				isSendRequestHitting=true;
				iv_connect.setEnabled(false);
				StringRequest strReq=new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_ADD_FRIEND, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A reply may arrive after the fragment is detached; a null getActivity()
						// skips all view and toast work.
						if(getActivity()!=null){
							try {
								JSONObject jObject=new JSONObject(response);
								if (jObject.getString("success").equals("1")) {	
									if (!msg.equals("")) {
										iv_connect.setTag("3");
										sendBroadcastToUpdateFeedsList("3");
									} else {
										iv_connect.setTag("4");
										sendBroadcastToUpdateFeedsList("4");
									}
									iv_connect.setEnabled(true);
								}else{
									iv_connect.setImageResource(R.drawable.tick);
									iv_connect.setTag("2");
									iv_connect.setEnabled(true);
									Toast.makeText(getActivity(), jObject.getString("msg"), Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// This is cleared even when parsing throws, so later send_request
							// broadcasts are accepted again.
							isSendRequestHitting=false;
							if(isFromBroadCast){
								sendEnableFeedUserImageBroadCast();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(getActivity()!=null){
							iv_connect.setImageResource(R.drawable.tick);
							iv_connect.setTag("2");
							iv_connect.setEnabled(true);
							Toast.makeText(getActivity(), "There is a problem sending friend request right now, please try again later", Toast.LENGTH_LONG).show();
							isSendRequestHitting=false;
							if(isFromBroadCast){
								sendEnableFeedUserImageBroadCast();
							}
						}
					}
				}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("user1", prefs.getString("user_id", ""));
						params.put("user2", feedListInfoBean.getId());
						params.put("message", msg);
						return params;
					}
				};
				strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
				
				// Adding request to request queue
				TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
			}else{
				// With no connection nothing is posted. The icon and tag return to the unconnected
				// state, and a broadcast-started attempt still re-enables the photo.
				iv_connect.setImageResource(R.drawable.tick);
				iv_connect.setTag("2");
				cd.showNoInternetDialog();
				if(isFromBroadCast){
					sendEnableFeedUserImageBroadCast();
				}
			}

		}
	 
	 private void sendEnableFeedUserImageBroadCast(){
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("enable_feed_user_image"));
		}
	 
	 /**
	  * Stores the new state in the bean held by this fragment, then sends the whole bean in the
	  * update_Feeds_List broadcast.
	  */
	 protected void sendBroadcastToUpdateFeedsList(String is_friend) {
			try {
				if(getActivity()!=null){
					feedListInfoBean.setIs_friend(is_friend);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("update_Feeds_List").putExtra("updatedFeedListInfoBean", feedListInfoBean));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	 
	/**
	 * Removes the request or connection. The tick shows at once while the tag keeps the old state.
	 * On success the tag becomes "2" and the bean is rebroadcast; on failure the old tag decides
	 * which pressed icon comes back. With no connection only the no-internet dialog appears.
	 */
	private void cancelRequest() {
		if(cd.isConnectingToInternet()){
			iv_connect.setImageResource(R.drawable.tick);
			iv_connect.setEnabled(false);
			StringRequest strReq=new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_REMOVE_FRIEND, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Activity activity=getActivity();
					try {
						if(activity!=null){
							JSONObject jObject=new JSONObject(response);
							if (jObject.getString("success").equals("1")) {	
								iv_connect.setTag("2");
								iv_connect.setEnabled(true);
								sendBroadcastToUpdateFeedsList("2");
							} else {
								if(iv_connect.getTag().equals("4")){
									iv_connect.setImageResource(R.drawable.tick_pressed);
									
								} else if(iv_connect.getTag().equals("3")){
									iv_connect.setImageResource(R.drawable.message_pressed);
								}
								
								iv_connect.setEnabled(true);
								Toast.makeText(getActivity(),jObject.getString("msg"), Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(getActivity()!=null){
						if(iv_connect.getTag().equals("4")){
							iv_connect.setImageResource(R.drawable.tick_pressed);
						} else if(iv_connect.getTag().equals("3")){
							iv_connect.setImageResource(R.drawable.message_pressed);
						}
						iv_connect.setEnabled(true);
						Toast.makeText(getActivity(),"There is a problem cancelling friend request right now, please try again later", Toast.LENGTH_LONG).show();
					}
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user1", prefs.getString("user_id", ""));
					params.put("user2", feedListInfoBean.getId());
					return params;
				}
			};
			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			
			// Adding request to request queue
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
		}else{
			cd.showNoInternetDialog();
		}
		
	}
	
	/**
	 * Acts only for this profile's id and only while no add request is in flight, and it marks the
	 * request as started by the broadcast.
	 */
	private BroadcastReceiver sendRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent!=null && intent.getStringExtra("feed_id")!=null ){
				if(feedListInfoBean.getId().equals(intent.getStringExtra("feed_id"))&&!isSendRequestHitting){
					isFromBroadCast=true;
					iv_connect.setImageResource(R.drawable.tick_pressed);
					sendRequest("");
				}
			}	
		}
	};
	
	/**
	 * Jumps back to the first page without animation.
	 */
	private BroadcastReceiver setPageOrderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			verticalViewPager.setCurrentItem(0, false);	
		}
	};

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Pages after the first force action 0. The first page sends the color that
		// FeedUserProfilePage1Fragment stored under hamburgerIcon_<id>, or 0 until that key
		// exists.
		if(position>0){
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("update_hamburger_icon_color_feeds").putExtra("action", 0));
		}else{
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("update_hamburger_icon_color_feeds").putExtra("action", prefs.getInt("hamburgerIcon_"+feedListInfoBean.getId(), 0)));
		}
		
		// The down arrow is hidden only at index 3 and shown on every other page.
		if(position==3){
			iv_down.setVisibility(View.INVISIBLE);
		}else{
			iv_down.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Receivers are registered on resume and removed on pause, so a paused fragment reacts to
		// neither send_request nor setPageOrder.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendRequestReceiver, new IntentFilter("send_request"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(setPageOrderReceiver, new IntentFilter("setPageOrder"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendRequestReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(setPageOrderReceiver);
	}
	 
}
