/*
 * Shows the first profile page: a square photo at screen width, the first and last names on two
 * lines, an age computed from the birth date, the faculty in capitals and an on- or off-campus
 * icon. If no color is stored under hamburgerIcon_<id>, it samples a small crop of the photo with
 * CheckForAverageColor and saves the result, which FeedUserProfileFragment reads for its first
 * page. A double tap on the photo while is_friend is "2" disables the photo and broadcasts
 * send_request, and enable_feed_user_image turns it back on.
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
import com.tordalia.utils.CheckForAverageColor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FeedUserProfilePage1Fragment extends Fragment implements CheckForAverageColor.CheckAverageColorAsyncResponse{
	private int userImageWidth;
	
	private NetworkImageView iv_userImage;
	private TextView tv_username,tv_age,tv_faculty;
	
	private FeedsListInfoBean feedListInfoBean;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private GestureDetector gestureDetector;
	
	public static FeedUserProfilePage1Fragment newInstance(FeedsListInfoBean feedListInfoBean){
		FeedUserProfilePage1Fragment fragment=new FeedUserProfilePage1Fragment();
		Bundle b=new Bundle();
		b.putSerializable("feedlistinfobean", feedListInfoBean);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(container == null)
            return null;
		View view=inflater.inflate(R.layout.fragment_user_profile_page1, container, false);
		
		if(getArguments()!=null){
			feedListInfoBean=(FeedsListInfoBean) getArguments().getSerializable("feedlistinfobean");
		}
		
		// The photo is made square at the full screen width, and that same width is requested as w
		// and h in the image URL.
		userImageWidth = TordaLiaApplicationGlobal.getScreenWidth();
		prefs=getActivity().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		editor=prefs.edit();
		gestureDetector=new GestureDetector(getActivity(), new GestureListener());
		
		iv_userImage=(NetworkImageView) view.findViewById(R.id.iv_userImage);
		iv_userImage.getLayoutParams().width=userImageWidth;
		iv_userImage.getLayoutParams().height=userImageWidth;
		tv_username=(TextView) view.findViewById(R.id.tv_username);
		tv_age=(TextView) view.findViewById(R.id.tv_age);
		tv_faculty=(TextView) view.findViewById(R.id.tv_faculty);
		
		// Every touch on the photo goes to the gesture detector, whose result decides whether the
		// touch is consumed.
		iv_userImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The data is filled in here, after onCreateView has bound the views.
		setProfilePage1Data();
	}
	
	private void setProfilePage1Data() {
		try {
    		if(feedListInfoBean!=null){
    			iv_userImage.setImageUrl(feedListInfoBean.getImage() + "&w=" + userImageWidth + "&h=" + userImageWidth + "&zc=1", TordaLiaApplicationGlobal.getInstance().getImageLoader());
    			tv_username.setText(feedListInfoBean.getFname() + "\n"+ feedListInfoBean.getLname());
    			tv_age.setText(getAge(feedListInfoBean.getDob()));
    			tv_faculty.setText("FACULTY OF "+ feedListInfoBean.getFaculty().toUpperCase(Locale.US));

    			if(feedListInfoBean.getOnline().equals("y")){
    				tv_age.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.oncampus), null);
    			}else{
    				tv_age.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.offcampus), null);
    			}

    			// Sampling runs once per user id, and later views reuse the stored color.
    			if(!prefs.contains("hamburgerIcon_" + feedListInfoBean.getId())){
    				new CheckForAverageColor(this).execute(feedListInfoBean.getImage() + "&w=100&h=20&a=tl&zc=1");
    			}

    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the whole years between dob, parsed as yyyy-MM-dd, and today, or "0" when parsing
	 * fails. The year difference drops by one when the birthday has not yet come this year, that
	 * is, when the birth month is later or the month is the same with a later day. For example, a
	 * difference of 24 becomes 23.
	 */
	private String getAge(String dob){
        String age = "0" ;
        SimpleDateFormat format1=new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = format1.parse(dob);
            Calendar calDob = Calendar.getInstance();
            calDob.setTime(date);
            
            Calendar calNow = Calendar.getInstance();
            int ageCalc = calNow.get(Calendar.YEAR) - calDob.get(Calendar.YEAR);
            
            if(calDob.get(Calendar.MONTH) > calNow.get(Calendar.MONTH)){
            	ageCalc--;
            }else if(calDob.get(Calendar.MONTH) == calNow.get(Calendar.MONTH)){
                if(calDob.get(Calendar.DAY_OF_MONTH) > calNow.get(Calendar.DAY_OF_MONTH)){
                	ageCalc--;
                }
            }
            
            age = Integer.toString(ageCalc);
        } catch (ParseException e) {
            e.printStackTrace();
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        return age;
    }
	
	@Override
	public void onPostExecuteOfCheckAvgColorAsync(int color) {
		try {
			if(getActivity()!=null){
				// The color is stored only while the fragment is attached, and
				// FeedUserProfileFragment reads this key when its first page is selected.
				editor.putInt("hamburgerIcon_"+feedListInfoBean.getId(), color).apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 private class GestureListener extends GestureDetector.SimpleOnGestureListener {       
	     @Override
	     public boolean onDown(MotionEvent e) {
	         return true;
	     }
	     
	     @Override
	     public boolean onDoubleTap(MotionEvent e) {
	    	if(getActivity()!=null){
	    		// Only an unconnected user can be requested, and the photo stays disabled until
	    		// enable_feed_user_image arrives.
	    		if(feedListInfoBean.getIs_friend().equals("2")){
		    		iv_userImage.setEnabled(false);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("send_request").putExtra("feed_id", feedListInfoBean.getId()));
				}
	    	}
	         return true;
	     }  
	 }
	
    private BroadcastReceiver enableFeedUserImageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(getActivity()!=null){
				iv_userImage.setEnabled(true);
			}
		}
    };
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(enableFeedUserImageReceiver, new IntentFilter("enable_feed_user_image"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(enableFeedUserImageReceiver);
	}

}
