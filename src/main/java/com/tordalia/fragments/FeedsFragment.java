/*
 * Shows user profiles fetched from the server as a wrapping horizontal pager of
 * FeedUserProfileFragment pages, with a menu button that opens the HomeActivity drawer.
 * onCreateView starts a tagged Volley POST, and the response is parsed with org.json and Gson into
 * feedsList. The pager adapter, the page-selection callback, both broadcast receivers and
 * onDestroy all read that list. The progress bar's visibility marks a fetch in flight: onStop
 * cancels tagged requests and records whether one was pending, and onStart then fetches again.
 * Local broadcasts change the menu icon's shade and replace an edited profile in the list.
 */
package com.tordalia.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.HomeActivity;
import com.belneza.tordalia.R;
import com.google.gson.Gson;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.FeedsListInfoBean;
import com.tordalia.models.TextBooksInfoBean;
import com.tordalia.utils.ConnectionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private ImageView iv_menu;
	private ViewPager viewPager;
	private TextView tv_noFeedsFoundText;
	/**
	 * Parsed profiles in server order; the adapter maps every pager position onto this list by
	 * modulo, so any code indexing it with a position needs it non-empty.
	 */
	private List<FeedsListInfoBean> feedsList=new ArrayList<FeedsListInfoBean>();
	private ProgressBar pBar;
	private SharedPreferences prefs;
	private ConnectionDetector cd;
	private static final String FEED_REQUESTS_TAG = "feed_requests_tag";
	private HorizontalPagerAdapter adapter;
	/**
	 * Set by onPageSelected to true when the newly selected position is above the previous one;
	 * updateFeedsListReceiver uses it to choose which neighbouring page to move to.
	 */
	private Boolean isScrollingRight=true;
	private int previousPage=0;
	// a fetch that onStop cancelled, sent again in onStart
	private boolean isFetchCancelled=false;
	
	// method to initialize the view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container there is nowhere to show the view, so nothing is inflated and no
		// fetch starts.
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_feeds, container, false);
		prefs=getActivity().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		cd = new ConnectionDetector(getActivity());
		TordaLiaApplicationGlobal.setShowContactButton(false);
		initializeReferences(view);
		fetchFeedsData();
		iv_menu.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
		return view;
	}

	// method to initialize all references here
	private void initializeReferences(View view) {
		iv_menu=(ImageView) view.findViewById(R.id.iv_menu);
		pBar=(ProgressBar) view.findViewById(R.id.pBar);
		tv_noFeedsFoundText=(TextView) view.findViewById(R.id.tv_noFeedsFoundText);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
	}
	
	// method to fetch all app user profiles from the server
	private void fetchFeedsData() {
		if (cd.isConnectingToInternet()) {
			final String url = TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GET_ALL_APP_USERS;
			StringRequest strReq = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response_string) {
							handleFeedsResponse(response_string);
							// The bar is hidden only after parsing, and its visibility is what
							// onStop reads to decide whether a fetch was still pending.
							pBar.setVisibility(View.GONE);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Errors can arrive after the fragment is detached, so the bar and
							// toast are touched only while an activity is attached.
							if (getActivity() != null) {
								pBar.setVisibility(View.GONE);
								Toast.makeText(getActivity(), "There is a problem loading feeds right now, please try again later",
										Toast.LENGTH_LONG).show();
							}
						}
					}) {

				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					// When no user_id is stored, an empty string is sent rather than leaving the
					// parameter out.
					params.put("user_id", prefs.getString("user_id", ""));
					return params;
				}
			};

			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());

			// Adding request to request queue
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq,
					FEED_REQUESTS_TAG);
			// Shown after queuing and kept visible until the response or error listener hides it.
			pBar.setVisibility(View.VISIBLE);
		} else {
			cd.showNoInternetDialog();
		}
	}

	// method to handle response of the feeds request
	private void handleFeedsResponse(String response_string) {
		try {
			JSONObject jObject = new JSONObject(response_string);
			// success is compared as a string, so only the literal "1" loads profiles; any other
			// value shows the server's msg text.
			if (jObject.getString("success").equals("1")) {
				JSONArray jArray = jObject.getJSONArray("profiles");
				extractProfileData(jArray);
			} else {
				Toast.makeText(getActivity(), jObject.getString("msg"),
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs whether or not parsing succeeded: the first completed fetch finds the key absent
		// (default true), clears it and asks for the tutorial screen once.
		if (prefs.getBoolean("feed_screen_open", true)) {
			prefs.edit().putBoolean("feed_screen_open", false).apply();
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("show_tutorial_screen"));
		}
	}

	// method to extract all profile data
	private void extractProfileData(JSONArray jArray) {
		try {
			// An empty profiles array hides the pager and shows the no-feeds text instead.
			if (jArray.length() > 0) {
				tv_noFeedsFoundText.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				Gson gson = new Gson();
				for (int i = 0; i < jArray.length(); i++) {
					// Each element is read twice: Gson fills the bean's own fields, while the
					// nested textbooks array is parsed separately and attached only when
					// non-empty, so a bean with no textbooks keeps its list unset.
					FeedsListInfoBean feedsListInfoBean=gson.fromJson(jArray.getString(i), FeedsListInfoBean.class);
					// getJSONArray throws when the textbooks key is missing, which ends the loop
					// at the catch below before any adapter is set.
					JSONArray textBookArray = jArray.getJSONObject(i).getJSONArray("textbooks");
					if (textBookArray.length() > 0) {
						List<TextBooksInfoBean> textBooksList = new ArrayList<TextBooksInfoBean>();
						for (int j = 0; j < textBookArray.length(); j++) {
							TextBooksInfoBean textBookInfoBean = gson.fromJson(textBookArray.getString(j), TextBooksInfoBean.class);
							textBooksList.add(textBookInfoBean);
						}
						feedsListInfoBean.setTextBooksList(textBooksList);
					}
					feedsList.add(feedsListInfoBean);
				}
				adapter = new HorizontalPagerAdapter(getFragmentManager());
				viewPager.setAdapter(adapter);
				// Starting deep in the range lets the user swipe both ways, and ViewPager clamps
				// this value to getCount()-1. With 3 profiles, position 1000 shows index 1000 % 3
				// = 1, the second profile.
				viewPager.setCurrentItem(1000);
			} else {
				viewPager.setVisibility(View.GONE);
				tv_noFeedsFoundText.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// method to handle click events
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_menu:
			((HomeActivity) getActivity()).openDrawer(iv_menu);
			break;

		default:
			break;
		}
	}

	// adapter for show viewpager data; pages wrap around the feeds list
	private class HorizontalPagerAdapter extends FragmentStatePagerAdapter{
		public HorizontalPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos){
		      // Positions wrap over the list: with 3 profiles, position 1001 maps to index 1001 %
		      // 3 = 2.
		      return FeedUserProfileFragment.newInstance(feedsList.get(pos%feedsList.size()));
		   }

		@Override
		public int getCount() {
			// The count is a fixed constant rather than the list size, which is what lets pages
			// repeat the list.
			return TordaLiaConstants.MAX_FEEDS_COUNT;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// With a single profile, POSITION_NONE makes notifyDataSetChanged rebuild the page so
			// an edited bean is shown; with more profiles, existing pages keep their fragments.
			if(feedsList.size()==1)
				return POSITION_NONE;
			else
				return super.getItemPosition(object);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Sent on every page change, before the icon and direction updates.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("setPageOrder"));
		// A stored value of 1 under hamburgerIcon_ plus the profile id selects the light icon; any
		// other value, including no entry, selects the dark one.
		if(prefs.getInt("hamburgerIcon_" + feedsList.get(position % feedsList.size()).getId(), 0) == 1){
			iv_menu.setImageResource(R.drawable.menu_light);
		} else {
			iv_menu.setImageResource(R.drawable.menu_dark);
		}
		// Equal positions count as scrolling left. Since previousPage starts at 0, a first
		// selection at 1000 records a rightward scroll.
		if(previousPage<position){
			isScrollingRight=true;
		}else{
			isScrollingRight=false;
		}
		previousPage=position;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (getActivity() != null) {
			try {
				LocalBroadcastManager.getInstance(getActivity())
						.unregisterReceiver(updateHamburgerIconReceiver);
				LocalBroadcastManager.getInstance(getActivity())
						.unregisterReceiver(updateFeedsListReceiver);
				SharedPreferences.Editor editor = prefs.edit();
				// Removes the per-profile icon entries so they do not outlive this fragment; the
				// contains check skips ids that were never stored.
				for(int i=0;i < feedsList.size(); i++){
					if(prefs.contains("hamburgerIcon_" + feedsList.get(i).getId())){
						editor.remove("hamburgerIcon_" + feedsList.get(i).getId());
					}
				}
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clearing the flag first means a later onStart fetches again only if another pending
		// fetch was cancelled.
		if (isFetchCancelled) {
			isFetchCancelled = false;
			fetchFeedsData();
		}
	}

	// method to cancel pending feed requests
	@Override
	public void onStop() {
		super.onStop();
		try {
			// Cancelling by tag means Volley delivers no response or error for these requests
			// afterwards; onStart sends a cancelled fetch again.
			TordaLiaApplicationGlobal.getInstance().getRequestQueue()
					.cancelAll(FEED_REQUESTS_TAG);
			// The progress bar is visible only between queuing and a response or error, so
			// visibility means a fetch was in flight when the fragment stopped.
			isFetchCancelled = pBar.getVisibility() == View.VISIBLE;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// method to register the broadcast receivers, once: they stay registered until onDestroy
	@Override
	public void onResume() {
		super.onResume();
		// Unregistering before registering keeps each receiver registered once, however many times
		// the fragment resumes.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateHamburgerIconReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateFeedsListReceiver);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateHamburgerIconReceiver,
                        new IntentFilter("update_hamburger_icon_color_feeds"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateFeedsListReceiver,
                new IntentFilter("update_Feeds_List"));
	}

	private BroadcastReceiver updateHamburgerIconReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An action extra of 1 selects the light icon; a missing extra reads as 0 and gives
			// the dark one.
			if (intent != null && intent.getIntExtra("action", 0) == 1)
				iv_menu.setImageResource(R.drawable.menu_light);
			else
				iv_menu.setImageResource(R.drawable.menu_dark);
		}
	};
	
	private BroadcastReceiver updateFeedsListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(intent!=null && intent.getSerializableExtra("updatedFeedListInfoBean")!=null){
					FeedsListInfoBean feedListInfobean=(FeedsListInfoBean) intent.getSerializableExtra("updatedFeedListInfoBean");
					for(int i=0;i<feedsList.size();i++){
						// Replaces the first bean with the same id and refreshes the adapter; an
						// id not in the list leaves it unchanged.
						if(feedsList.get(i).getId().equals(feedListInfobean.getId())){
							feedsList.set(i, feedListInfobean);
							adapter.notifyDataSetChanged();
							break;
						}
					}
					// move on to the next page in the current scroll direction
					if(feedListInfobean.getIs_friend().equals("4") || feedListInfobean.getIs_friend().equals("3")){
						if(isScrollingRight){
							if(viewPager.getCurrentItem()<adapter.getCount()-1)
							viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
						}else{
							if(viewPager.getCurrentItem()>0)
							viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
