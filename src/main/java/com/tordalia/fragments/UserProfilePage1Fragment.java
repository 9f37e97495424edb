/*
 * Shows the first page of another user's profile: a square photo as wide as the screen, name, age
 * with an on/off-campus icon, and faculty, all read from the FeedsListInfoBean given to
 * newInstance. A double tap on the photo can ask the host to send a request. While waiting, the
 * photo is disabled, and it is enabled again by a local broadcast that the fragment listens for
 * only while resumed. The photo's average colour is checked in the background, and the result is
 * broadcast so the host can set its menu icon colour.
 */
package com.tordalia.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belneza.tordalia.R;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.models.FeedsListInfoBean;
import com.tordalia.utils.CalculateAge;
import com.tordalia.utils.CheckForAverageColor;

import java.util.Locale;

public class UserProfilePage1Fragment extends Fragment implements CheckForAverageColor.CheckAverageColorAsyncResponse {
	
	private NetworkImageView iv_userImage;
	private GestureDetector gestureDetector;
	private TextView tv_username, tv_age, tv_faculty;
	private SharedPreferences prefs;
	private FeedsListInfoBean feedListInfoBean;
	private int userImageWidth;
	
	/**
	 * The bean goes in the argument Bundle, which is where onCreateView reads it back.
	 */
	public static UserProfilePage1Fragment newInstance(FeedsListInfoBean bean) {
		UserProfilePage1Fragment profilePage1Fragment = new UserProfilePage1Fragment();
		Bundle args = new Bundle();
		args.putSerializable("feedlistinfobean", bean);
		profilePage1Fragment.setArguments(args);
		return profilePage1Fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A null container returns no view, and onActivityCreated still calls setProfilePage1Data;
		// that method catches any exception that follows.
		if(container == null){
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_user_profile_page1, container, false);
		
		if(getArguments() != null){
			feedListInfoBean = (FeedsListInfoBean) getArguments().getSerializable("feedlistinfobean");
		}
		userImageWidth = TordaLiaApplicationGlobal.getScreenWidth();
		prefs = getActivity().getSharedPreferences("tordaLia",Context.MODE_PRIVATE);
		
		gestureDetector = new GestureDetector(getActivity(), new GestureListener());
		iv_userImage = (NetworkImageView) view.findViewById(R.id.iv_userImage);
		// Width and height are both set to the screen width, so the photo is a square; the same
		// number is used in the image URL below.
		iv_userImage.getLayoutParams().width = userImageWidth;
		iv_userImage.getLayoutParams().height = userImageWidth;
		
		tv_username = (TextView) view.findViewById(R.id.tv_username);
		tv_age = (TextView) view.findViewById(R.id.tv_age);
		tv_faculty = (TextView) view.findViewById(R.id.tv_faculty);
		
		iv_userImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		return view;
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Only acts when is_friend is "2". The image is disabled so repeated double taps send
			// nothing more until "enable_other_user_profile_image" arrives.
			if (getActivity() != null && feedListInfoBean.getIs_friend().equals("2")) {
				iv_userImage.setEnabled(false);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("send_request_other_user_profile"));
			}
			return true;
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has set up the views, so the fields it fills are already set.
		setProfilePage1Data();
	}
	
	
	private void setProfilePage1Data(){
		try{
			if(feedListInfoBean != null){
				
				// The image URL gets the width and height appended, plus zc=1; with a 1080px
				// screen that is "&w=1080&h=1080&zc=1".
				iv_userImage.setImageUrl(feedListInfoBean.getImage() + "&w=" + userImageWidth + "&h=" + userImageWidth + "&zc=1", TordaLiaApplicationGlobal.getInstance().getImageLoader());
				tv_username.setText(feedListInfoBean.getFname()+"\n"+feedListInfoBean.getLname());
				tv_age.setText(CalculateAge.getAge(feedListInfoBean.getDob()));
				
				if(feedListInfoBean.getOnline().equals("y")){
					tv_age.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.oncampus), null);
				} else {
					tv_age.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.offcampus), null);
				}
				
				// Locale.US keeps the upper-casing the same whatever the device language is.
				tv_faculty.setText("FACULTY OF " + feedListInfoBean.getFaculty().toUpperCase(Locale.US));
				
				// The colour check is skipped when prefs already hold a "hamburgerIcon_" key for
				// this user's id; it samples a small 100x20 version of the image, with a=tl in the
				// URL.
				if(!prefs.contains("hamburgerIcon_"+feedListInfoBean.getId())){
					// check the image's average color for the hamburger icon color
					new CheckForAverageColor(UserProfilePage1Fragment.this).execute(feedListInfoBean.getImage() + "&w=100&h=20&a=tl&zc=1");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPostExecuteOfCheckAvgColorAsync(int result) {
		try{
			if(getActivity() != null){
				// change the hamburger icon color
				updateMenuIconColorBroadCast(result);				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void updateMenuIconColorBroadCast(int result){
		try{
			if(getActivity() != null){
				// A result of 1 is sent as action 1 and any other value as action 0, both on the
				// same broadcast.
				if(result == 1){
					Intent i = new Intent("other_user_profile_update_hamburger_icon_color").putExtra("action", 1);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				}
				else {
					Intent i = new Intent("other_user_profile_update_hamburger_icon_color").putExtra("action", 0);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and removed in onPause, so the photo is enabled again
		// only while this page is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(enableOtherUserProfileImageReceiver, new IntentFilter("enable_other_user_profile_image"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(enableOtherUserProfileImageReceiver);
	}

	private BroadcastReceiver enableOtherUserProfileImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(getActivity() != null){
				iv_userImage.setEnabled(true);
			}
		}
	};
	
}
