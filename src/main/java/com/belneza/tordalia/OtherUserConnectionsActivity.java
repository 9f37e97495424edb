/*
 * Shows another user's connections as always-expanded lists grouped by first letter, with Mutual
 * and All tabs, a search box and a side alphabet strip. onCreate wires the views and sends one
 * POST through the shared Volley queue. handleResponse groups the returned "all" and "mutual"
 * arrays into header beans and shows the mutual set first. tempList is the list handed to the
 * adapter: tab switches and search both rebuild it from mutualFriendsList or allFriendsList,
 * chosen by isMutualFriendsList. onStop cancels the pending request by its tag, and onRestart
 * resends it while the tabs are still disabled.
 */
package com.belneza.tordalia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.tordalia.adapters.OtherUserConnectionsListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.FriendsHeaderInfoBean;
import com.tordalia.models.FriendsInfoBean;
import com.tordalia.quickscroll.QuickScroll;
import com.tordalia.utils.ConnectionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the close button and both tabs, dispatched by view id in onClick,
 * and for child rows of the list.
 */
public class OtherUserConnectionsActivity extends Activity implements
		OnClickListener,OnChildClickListener {

	private ImageView iv_cancel,iv_sliderBg;
	private TextView tv_mutual, tv_all,tv_noConnectionsText;
	private ProgressBar pBar;
	private ExpandableListView lv_connections;
	private SharedPreferences prefs;
	static final private String OTHER_USER_CONNECTIONS_REQUEST = "other_user_connections_request";
	/**
	 * Mutual connections, one header bean per run of names sharing a first letter; only
	 * handleResponse adds to it and nothing in this class clears it.
	 */
	private List<FriendsHeaderInfoBean> mutualFriendsList = new ArrayList<FriendsHeaderInfoBean>();
	private List<FriendsHeaderInfoBean> allFriendsList = new ArrayList<FriendsHeaderInfoBean>();
	/**
	 * The list passed to the adapter; every change to what is shown is made to it in place and
	 * then followed by notifyDataSetChanged, and onChildClick indexes into it so positions match
	 * the screen.
	 */
	private List<FriendsHeaderInfoBean> tempList = new ArrayList<FriendsHeaderInfoBean>();
	private OtherUserConnectionsListAdapter adapter;
	private EditText et_search;
	/**
	 * Decides which source list search filters; starts true because handleResponse first fills the
	 * display with the mutual set.
	 */
	private boolean isMutualFriendsList = true;
	private QuickScroll quickscroll;
	private RelativeLayout rl_parent;
	/**
	 * Filled by createAlphabetTrack, then hidden and shown together with the list whenever a tab
	 * has no entries.
	 */
	private LinearLayout alphawords_layout;
	private ConnectionDetector cd;

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_user_connections);
		// Its "user_id" entry is the signed-in user, sent as user1 and compared in onChildClick so
		// that user's own row opens nothing.
		prefs = getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		cd=new ConnectionDetector(this);
		
		alphawords_layout=new LinearLayout(this);

		iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
		iv_sliderBg = (ImageView) findViewById(R.id.iv_sliderBg);
		pBar = (ProgressBar) findViewById(R.id.pBar);
		et_search = (EditText) findViewById(R.id.et_search);
		rl_parent=(RelativeLayout)findViewById(R.id.rl_parent);
		
		tv_noConnectionsText=(TextView)findViewById(R.id.tv_noConnectionsText);

		tv_all = (TextView) findViewById(R.id.tv_all);
		tv_all.setText("All");
		 

		tv_mutual = (TextView) findViewById(R.id.tv_mutual);
		tv_mutual.setText("Mutual");
		 

		lv_connections = (ExpandableListView) findViewById(R.id.lv_connections);
		adapter = new OtherUserConnectionsListAdapter(this, tempList);
		lv_connections.setAdapter(adapter);
		lv_connections.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// Returning true consumes the click, so a header tap never collapses its group;
				// together with expandGroups every letter group stays open.
				return true;
			}

		});
		lv_connections.setOnChildClickListener(this);

		quickscroll = (QuickScroll) findViewById(R.id.quickscroll);
		quickscroll.init(0, lv_connections,
				adapter, 0);
		quickscroll.setFixedSize(5);
		quickscroll.setPopupColor(QuickScroll.BLUE_LIGHT,
				QuickScroll.BLUE_LIGHT_SEMITRANSPARENT, 1, Color.WHITE, 1f);

		// The strip carries its own RelativeLayout params from createAlphabetTrack, placing it on
		// the right edge below R.id.top.
		rl_parent.addView(createAlphabetTrack());
		
		fetchUserConnections();

		et_search.addTextChangedListener(new TextWatcher() {
            
			@SuppressLint("DefaultLocale")
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// The query is lowercased here and filterData lowercases each name, so the match
				// ignores case; this also runs when onClick clears the box.
				if(isMutualFriendsList){
					filterData(s.toString().toLowerCase(),mutualFriendsList);
				}else{
					filterData(s.toString().toLowerCase(),allFriendsList);	
				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		iv_cancel.setOnClickListener(this);
		tv_all.setOnClickListener(this);
		tv_mutual.setOnClickListener(this);
	}
	
	/**
	 * Sends the request only when the connection detector reports a connection; otherwise it shows
	 * the dialog and leaves the tabs and progress bar as they were.
	 */
	private void fetchUserConnections() {
		if(cd.isConnectingToInternet()){
		// The tabs stay locked while a request is in flight and are re-enabled once it answers or fails.
		tv_all.setEnabled(false);
		tv_mutual.setEnabled(false);

		String url = TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GET_MUTUAL_FRIENDS;

		StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST, url,
		new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				// Volley calls this on the main thread, so handleResponse may touch views
				// directly; its own catch means the tabs below are still re-enabled after a bad
				// response.
				handleResponse(response);
				pBar.setVisibility(View.GONE);
				tv_all.setEnabled(true);
				tv_mutual.setEnabled(true);
			}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					pBar.setVisibility(View.GONE);
					tv_all.setEnabled(true);
					tv_mutual.setEnabled(true);
					Toast.makeText(OtherUserConnectionsActivity.this, "There is a problem loading connections right now, please try again later", Toast.LENGTH_LONG).show();
				}
			}) {
			 @Override
		        protected Map<String, String> getParams() { 
				 Map<String,String> params = new HashMap<String, String>();
				 // user1 is the signed-in id, or an empty string if none is stored; user2 is sent
				 // only when the launching intent carried a "user_id" extra.
				 params.put("user1",prefs.getString("user_id",""));
			     if(getIntent().getStringExtra("user_id")!=null)
			     {
			    	 params.put("user2",getIntent().getStringExtra("user_id"));
			     }
			     
 
		        return params;
		        

		    }
	 
		};
		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		// The tag lets onStop cancel this request, and Volley delivers no callback for a cancelled
		// request; onRestart sends it again.
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq,OTHER_USER_CONNECTIONS_REQUEST);
		pBar.setVisibility(View.VISIBLE);
		}else{
			cd.showNoInternetDialog();
		}
	}
	
	/**
	 * Does nothing unless "success" equals "1". Any exception, such as a missing key or malformed
	 * item, is printed and stops parsing, keeping whatever groups were already added.
	 */
	protected void handleResponse(String response) {
		try{
			JSONObject jObject=new JSONObject(response);
			
			if (jObject.getString("success").equals("1"))
			{
				// Grouping merges only consecutive runs, so it relies on the server's ordering:
				// the names Ann, Bob, Amy would give three headers, A, B and A.
				JSONArray jArray=jObject.getJSONArray("all");
				
				Gson gson = new Gson();
				if(jArray.length()>0){
				String previousLetter="";
				 List<FriendsInfoBean> friendsList=new ArrayList<FriendsInfoBean>();
					// Group consecutive friends by the first letter of their name
					for(int i=0;i<jArray.length();i++)
					{
						FriendsInfoBean infobean=gson.fromJson(jArray.getString(i), FriendsInfoBean.class);
						
						// A name with no characters makes substring throw, which ends parsing in
						// the catch below.
						String firstLetter=infobean.getName().substring(0, 1);
						 
						// previousLetter is empty only on the first item; a one-item array must
						// close its group here, since no later item will.
						if(previousLetter.equals(""))
						{
							friendsList.add(infobean);
							if(jArray.length()==1)
							{
								allFriendsList.add(new FriendsHeaderInfoBean(firstLetter.toUpperCase(Locale.US),friendsList));
							}
						}
						else 
						{
							// Letters compare ignoring case while headers use US upper case, so
							// "alan" and "Anna" both land under "A".
							if(firstLetter.equalsIgnoreCase(previousLetter))
							{
								friendsList.add(infobean);
								
								// The last item closes the open run; without this the final group
								// would never be added.
								if(i==jArray.length()-1)
								{
								allFriendsList.add(new FriendsHeaderInfoBean(firstLetter.toUpperCase(Locale.US),friendsList));
								}
							}
							else
							{
								// A new letter closes the previous run under its own letter. Anna,
								// Alan, Ben: at Ben, header "A" gets [Anna, Alan], a new list
								// starts with [Ben], and being last it is added as "B".
								allFriendsList.add(new FriendsHeaderInfoBean(previousLetter.toUpperCase(Locale.US),friendsList));
								friendsList=new ArrayList<FriendsInfoBean>();
								friendsList.add(infobean);
								
								if(i==jArray.length()-1)
								{
								allFriendsList.add(new FriendsHeaderInfoBean(firstLetter.toUpperCase(Locale.US),friendsList));
								}
								
							}
						}
						
						previousLetter=firstLetter;
					}
					}
				
				// Only the mutual array drives the first screen: if it is empty, "No Mutual
				// Connection" shows even when "all" has entries.
				jArray=jObject.getJSONArray("mutual");
				if(jArray.length()>0){
					tv_noConnectionsText.setVisibility(View.GONE);
					lv_connections.setVisibility(View.VISIBLE);
					quickscroll.setVisibility(View.VISIBLE);
					alphawords_layout.setVisibility(View.VISIBLE);
					
					
				String previousLetter="";
				 List<FriendsInfoBean> friendsList=new ArrayList<FriendsInfoBean>();
					for(int i=0;i<jArray.length();i++)
					{
						
						FriendsInfoBean infobean=gson.fromJson(jArray.getString(i), FriendsInfoBean.class);
						
						String firstLetter=infobean.getName().substring(0, 1);
						
						if(previousLetter.equals(""))
						{
							friendsList.add(infobean);
							if(jArray.length()==1)
							{
								mutualFriendsList.add(new FriendsHeaderInfoBean(firstLetter.toUpperCase(Locale.US),friendsList));
							}
						}
						else 
						{
							if(firstLetter.equalsIgnoreCase(previousLetter))
							{
								friendsList.add(infobean);
								
								if(i==jArray.length()-1)
								{
								mutualFriendsList.add(new FriendsHeaderInfoBean(firstLetter.toUpperCase(Locale.US),friendsList));
								}
							}
							else
							{
								mutualFriendsList.add(new FriendsHeaderInfoBean(previousLetter.toUpperCase(Locale.US),friendsList));
								friendsList=new ArrayList<FriendsInfoBean>();
								friendsList.add(infobean);
								
								if(i==jArray.length()-1)
								{
								mutualFriendsList.add(new FriendsHeaderInfoBean(firstLetter.toUpperCase(Locale.US),friendsList));
								}
								
							}
						}
						
						previousLetter=firstLetter;
					
					}
					
					// The display starts as the full mutual set; the groups are expanded once the
					// adapter has been told about them.
					tempList.addAll(mutualFriendsList);
					adapter.notifyDataSetChanged();
					expandGroups();
			}else{
				lv_connections.setVisibility(View.GONE);
				quickscroll.setVisibility(View.GONE);
				alphawords_layout.setVisibility(View.GONE);
				tv_noConnectionsText.setVisibility(View.VISIBLE);
				tv_noConnectionsText.setText("No Mutual Connection");
			}
				
			}
			
	
		}catch (Exception e) {
			e.printStackTrace();
		}
}
	
		


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		

		case R.id.iv_cancel:

			finish();
			// The same exit animation as onBackPressed.
			overridePendingTransition(R.anim.nothing, R.anim.roller_off);
			break;

		

		case R.id.tv_mutual:
			
			// The flag is set before setText because setText("") notifies the TextWatcher
			// synchronously, which reruns filterData with an empty query and refills tempList from
			// the chosen list; the size check below therefore sees the new tab's contents.
			isMutualFriendsList=true;
			iv_sliderBg.setImageResource(R.drawable.mutual_selected);
			 
			 et_search.setText("");
			expandGroups();
			if(tempList.size()==0){
			lv_connections.setVisibility(View.GONE);
			quickscroll.setVisibility(View.GONE);
			alphawords_layout.setVisibility(View.GONE);
			tv_noConnectionsText.setVisibility(View.VISIBLE);
			tv_noConnectionsText.setText("No Mutual Connection");
			}else{
				lv_connections.setVisibility(View.VISIBLE);
				quickscroll.setVisibility(View.VISIBLE);
				alphawords_layout.setVisibility(View.VISIBLE);
				tv_noConnectionsText.setVisibility(View.GONE);
			}
		

			break;

		case R.id.tv_all:
			
			// Same order as the Mutual case: flag first, then clearing the box swaps tempList to
			// the full All list before it is checked for emptiness.
			isMutualFriendsList=false;
			 iv_sliderBg.setImageResource(R.drawable.all_selected);
			 et_search.setText("");
			
			 if(tempList.size()==0){
					lv_connections.setVisibility(View.GONE);
					quickscroll.setVisibility(View.GONE);
					alphawords_layout.setVisibility(View.GONE);
					tv_noConnectionsText.setVisibility(View.VISIBLE);
					tv_noConnectionsText.setText("Not a single connection yet");
					}else{
						lv_connections.setVisibility(View.VISIBLE);
						quickscroll.setVisibility(View.VISIBLE);
						alphawords_layout.setVisibility(View.VISIBLE);
						tv_noConnectionsText.setVisibility(View.GONE);
					}

			break;

		}

	}

	/**
	 * Expands every group the adapter now reports; called after each refill of tempList so every
	 * letter's children stay visible.
	 */
	private void expandGroups() {
		for (int i = 0; i < adapter.getGroupCount(); i++)
			lv_connections.expandGroup(i);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.roller_off);
	}

	@SuppressLint("DefaultLocale")
	private void filterData(String query, List<FriendsHeaderInfoBean> originalList) {
		// Cleared first because the adapter reads this same list and the result replaces it
		// entirely.
		tempList.clear();
		
		if (query.isEmpty()) {
			tempList.addAll(originalList);
		}else {
			
			for (FriendsHeaderInfoBean friendsHeaderInfoBean : originalList) {
				
				 	List<FriendsInfoBean> friendsList=friendsHeaderInfoBean.getFriendsList();
					
			        List<FriendsInfoBean> tempFriendsList=new ArrayList<FriendsInfoBean>();
			           
	                for (FriendsInfoBean friendsInfoBean : friendsList) {
	                	
	                	
	                  
		                if (friendsInfoBean.getName().toLowerCase().contains(query)) {
		                    
		                	
		                		tempFriendsList.add(friendsInfoBean);
		                
		                }
	                }
	                
	                if(tempFriendsList.size()>0){
	                
	                // A new header bean wraps the matches, so the source list's beans and their
	                // friend lists are left unchanged for later searches.
	                FriendsHeaderInfoBean filteredHeader=new FriendsHeaderInfoBean(friendsHeaderInfoBean.getHeader(), tempFriendsList);
	                tempList.add(filteredHeader);
	                }
			}
		}
		adapter.notifyDataSetChanged();
		expandGroups();
	}
	
	private ViewGroup createAlphabetTrack() {

		// Get the track width in pixels depending on the screen density
		final float scale = getResources().getDisplayMetrics().density;
		// The strip is 30dp wide; at density 2.0 that is 60 pixels.
		int dips = (int) (30 * scale);

		LayoutParams params = new LayoutParams(dips, FrameLayout.LayoutParams.FILL_PARENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.BELOW, R.id.top);
		params.topMargin=dpToPx(20);

		alphawords_layout.setLayoutParams(params);
		alphawords_layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Each letter has weight 1 out of a weight sum of 26, so the 26 letters split the strip's
		// height equally.
		textparams.weight = 1;

		// Create a TextView for every letter of the alphabet
		alphawords_layout.setWeightSum(26);
		for (char character = 'A'; character <= 'Z'; ++character) {
			// Create the textview
			TextView textview = new TextView(this);
			textview.setLayoutParams(textparams);
			textview.setGravity(Gravity.CENTER_HORIZONTAL);
			textview.setText(Character.toString(character));
			textview.setTextColor(getResources().getColor(R.color.text_blue_color));
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
			

			// Add the textview
			alphawords_layout.addView(textview);

		}

		return alphawords_layout;
	}

	/**
	 * Looks the friend up in tempList, so positions refer to the filtered list on screen; any
	 * lookup failure is printed and nothing opens.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		String user_id="";
		
		try{
			user_id = tempList.get(groupPosition).getFriendsList().get(childPosition).getId();
		// A tap on the signed-in user's own row opens no profile.
		if(!user_id.equals(prefs.getString("user_id", ""))){
			startActivity(new Intent(this,OtherUserProfileActivity.class)
		.putExtra("user_id", user_id));
			overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returning false leaves the click to the list's default handling.
		return false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// a fetch that onStop cancelled is sent again
		if(!tv_all.isEnabled())
			fetchUserConnections();
	}

	@Override
	public void onStop() {
		super.onStop();
		try{
		TordaLiaApplicationGlobal.getInstance().getRequestQueue()
		.cancelAll(OTHER_USER_CONNECTIONS_REQUEST);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Rounds to the nearest pixel: 20dp is 30 pixels at density 1.5 and 53 at 2.625 (52.5 rounded
	 * up).
	 */
	private int dpToPx(int dp) {
        float density = getApplicationContext().getResources()
                .getDisplayMetrics().density;
        return Math.round((float) dp * density);
}

}
