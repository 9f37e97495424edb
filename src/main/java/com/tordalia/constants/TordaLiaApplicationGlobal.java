/*
 * Sets up process-wide state when the app starts and hands it out through static accessors.
 * onCreate builds the shared Volley retry policy, records the instance, caches the device's GMT
 * offset and screen width, and starts a FusedLocationService. The Volley RequestQueue is created
 * lazily on first use, and the ImageLoader is built on that same queue, so all requests and image
 * fetches share one queue whose requests can be cancelled by tag. The remaining static fields
 * carry profile edits, location, friend and university lists, a chosen bitmap and two flags
 * between screens. Before onCreate has run, getInstance and getRetryPolicy return null, getGMT
 * returns an empty string and getScreenWidth returns 0.
 */
package com.tordalia.constants;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.tordalia.models.MyFriendsInfoBean;
import com.tordalia.models.UniversitiesInfoBean;
import com.tordalia.utils.FusedLocationService;
import com.tordalia.utils.LruBitmapCache;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TordaLiaApplicationGlobal is the singleton class initialized once throughout the application
 * Volley queue initiated through this singleton
 *
 */
public class TordaLiaApplicationGlobal extends Application {

	/**
	 * Default tag for both addToRequestQueue overloads, so cancelPendingRequests(TAG) cancels
	 * every request added through them without a non-empty tag.
	 */
	private static final String TAG = TordaLiaApplicationGlobal.class.getSimpleName();

	// Edited profile fields
	private static String edited_bio ;
	/**
	 * Each edited_ field starts null and changes only through its setter, so a value stays across
	 * screens until it is overwritten or the process ends.
	 */
	private static String edited_rel_status ;
	private static String edited_sexual_orientation ;
	private static String edited_religion;
	private static String edited_political_views ;
	private static String edited_faculty ;
	private static String edited_enrolment ;
	private static String edited_degree ;
	private static String edited_majors ;
	private static String edited_subjects ;
	private static String edited_fname ;
	private static String edited_lname ;
	private static String edited_dob ;
	private static File edited_userImageFile ;

	// Current (Optimal) Location
	private static Location location ;
	// List of User's Friends
	private static List<MyFriendsInfoBean> myFriendsList = null ;
	// List of all universities
	private static List<UniversitiesInfoBean> universitiesList = null;
	// Bean to hold selected University details
	private static UniversitiesInfoBean univInfoBean = null;
	// Bitmap for User Chosen Image
	private static Bitmap imageBitmap = null;
	// Make the timezone global for this current device
	private static String GMT = "";
	/**
	 * Created on the first getRequestQueue call and then reused; getImageLoader and both
	 * addToRequestQueue overloads go through that method.
	 */
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	/**
	 * Assigned in onCreate; getInstance returns null before then.
	 */
	private static TordaLiaApplicationGlobal mInstance;
	// Screen width
	private static int screenWidth;
	// Variable to control appearance of bottom bar "Add as a Friend" in details screen
	private static Boolean showContactButton = false;
	// Variable to check whether user updated his profile or not
	private static Boolean isUserEditedProfile = false;

	/**
	 * Retry policy shared by network requests
	 */
	private static RetryPolicy retryPolicy ;

	@Override
	public void onCreate() {
		// Android requires the superclass call before the rest of the setup.
		super.onCreate();
		// Wait up to 10 seconds per request to give server some time
		retryPolicy = new DefaultRetryPolicy(
				10000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		// Initialize Application
		mInstance = this;
		// Get the GMT for the device
		setGMT() ;
		// Get the screen width
		setScreenWidth();
		// Start the GPS Tracker
		new FusedLocationService(this);
	}
	/**
	 * Function to set Screen width of the current device
	 */
	private void setScreenWidth(){
		screenWidth = 400 ;
		// Get the screen width and height
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// API 13 and later fill a Point through getSize, and older releases read getWidth
		// directly. Either way the value is in pixels for the orientation at startup, and it is
		// not refreshed on rotation because setScreenWidth is only called from onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}else{
			screenWidth = display.getWidth();
		}
	}
	/**
	 * Function to return the retry policy being used
	 */
	public static RetryPolicy getRetryPolicy(){
		// Null until onCreate runs. The policy starts with a 10,000 ms timeout and uses Volley's
		// default retry count and backoff multiplier; with the defaults of one retry and a
		// multiplier of 1, the retry gets 10,000 + 10,000 × 1 = 20,000 ms.
		return retryPolicy ;
	}

	/**
	 * Returns the application instance
	 */
	public static synchronized TordaLiaApplicationGlobal getInstance() {
		// The synchronized keyword only serialises this read; the value itself is set once in
		// onCreate.
		return mInstance;
	}

	/**
	 * Returns request queue
	 */
	public RequestQueue getRequestQueue() {
		// Uses the application context so the queue does not keep any activity alive.
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		return mRequestQueue;
	}

	/**
	 * Returns image loader instance
	 */
	public ImageLoader getImageLoader() {
		// Called for its side effect of creating mRequestQueue, which the ImageLoader constructor
		// below needs non-null.
		getRequestQueue();
		if (mImageLoader == null) {
			// Built once and reused, so all image loads share one LruBitmapCache and the same
			// queue as other requests.
			mImageLoader = new ImageLoader(mRequestQueue,
					new LruBitmapCache());
		}
		return mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// set the default tag if tag is empty
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	/**
	 * Canceling requests with the specified tag
	 * @param tag
	 */
	public void cancelPendingRequests(Object tag) {
		// Skips cancelling when no request was ever queued, instead of creating a queue only to
		// cancel nothing.
		if (mRequestQueue != null) {
			// Cancels every request in the queue whose tag equals the given object.
			mRequestQueue.cancelAll(tag);
		}
	}

	/*
	 * Sets the GMT to the global variable
	 */
	@SuppressLint("SimpleDateFormat")
	public static void setGMT(){
		// The calendar's time zone does not change the instant it returns. The formatter uses the
		// device's default zone, so pattern "Z" yields the device offset at this moment, e.g.
		// "+0530" for UTC+5:30 or "-0500" for UTC-5. It runs from onCreate, so a later zone or
		// daylight-saving change shows only after setGMT is called again.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()); Date currentLocalTime = cal.getTime(); DateFormat date = new SimpleDateFormat("Z");
		GMT = date.format(currentLocalTime);
	}
	public static String getGMT(){
		// Empty string until setGMT has run.
		return GMT ;
	}
	public static List<UniversitiesInfoBean> getUniversitiesList() {
		return universitiesList;
	}
	public static void setUniversitiesList(List<UniversitiesInfoBean> universitiesList) {
		// Stores the caller's list reference, so later changes to that list are seen by every
		// getUniversitiesList caller.
		TordaLiaApplicationGlobal.universitiesList = universitiesList;
	}
	public static UniversitiesInfoBean getUnivInfoBean() {
		return univInfoBean;
	}
	public static void setUnivInfoBean(UniversitiesInfoBean univInfoBean) {
		TordaLiaApplicationGlobal.univInfoBean = univInfoBean;
	}
	public static Bitmap getImageBitmap() {
		return imageBitmap;
	}
	public static void setImageBitmap(Bitmap imageBitmap) {
		// Keeps a static reference, so the bitmap stays in memory until it is replaced with
		// another bitmap or null.
		TordaLiaApplicationGlobal.imageBitmap = imageBitmap;
	}
	public static int getScreenWidth() {
		// 0 until onCreate has called setScreenWidth.
		return screenWidth;
	}
	public static File getEdited_userImageFile() {
		return edited_userImageFile;
	}
	public static void setEdited_userImageFile(File edited_userImageFile) {
		TordaLiaApplicationGlobal.edited_userImageFile = edited_userImageFile;
	}
	public static String getEdited_rel_status() {
		return edited_rel_status;
	}
	public static void setEdited_rel_status(String edited_rel_status) {
		TordaLiaApplicationGlobal.edited_rel_status = edited_rel_status;
	}
	public static String getEdited_sexual_orientation() {
		return edited_sexual_orientation;
	}
	public static void setEdited_sexual_orientation(
			String edited_sexual_orientation) {
		TordaLiaApplicationGlobal.edited_sexual_orientation = edited_sexual_orientation;
	}
	public static String getEdited_religion() {
		return edited_religion;
	}
	public static void setEdited_religion(String edited_religion) {
		TordaLiaApplicationGlobal.edited_religion = edited_religion;
	}
	public static String getEdited_political_views() {
		return edited_political_views;
	}
	public static void setEdited_political_views(String edited_political_views) {
		TordaLiaApplicationGlobal.edited_political_views = edited_political_views;
	}
	public static String getEdited_bio() {
		return edited_bio;
	}
	public static void setEdited_bio(String edited_bio) {
		TordaLiaApplicationGlobal.edited_bio = edited_bio;
	}
	public static String getEdited_faculty() {
		return edited_faculty;
	}
	public static void setEdited_faculty(String edited_faculty) {
		TordaLiaApplicationGlobal.edited_faculty = edited_faculty;
	}
	public static String getEdited_enrolment() {
		return edited_enrolment;
	}
	public static void setEdited_enrolment(String edited_enrolment) {
		TordaLiaApplicationGlobal.edited_enrolment = edited_enrolment;
	}
	public static String getEdited_degree() {
		return edited_degree;
	}
	public static void setEdited_degree(String edited_degree) {
		TordaLiaApplicationGlobal.edited_degree = edited_degree;
	}
	public static String getEdited_majors() {
		return edited_majors;
	}
	public static void setEdited_majors(String edited_majors) {
		TordaLiaApplicationGlobal.edited_majors = edited_majors;
	}
	public static String getEdited_subjects() {
		return edited_subjects;
	}
	public static void setEdited_subjects(String edited_subjects) {
		TordaLiaApplicationGlobal.edited_subjects = edited_subjects;
	}
	public static String getEdited_fname() {
		return edited_fname;
	}
	public static void setEdited_fname(String edited_fname) {
		TordaLiaApplicationGlobal.edited_fname = edited_fname;
	}
	public static String getEdited_lname() {
		return edited_lname;
	}
	public static void setEdited_lname(String edited_lname) {
		TordaLiaApplicationGlobal.edited_lname = edited_lname;
	}
	public static String getEdited_dob() {
		return edited_dob;
	}
	public static void setEdited_dob(String edited_dob) {
		TordaLiaApplicationGlobal.edited_dob = edited_dob;
	}

	public static List<MyFriendsInfoBean> getMyFriendsList() {
		return myFriendsList;
	}
	public static void setMyFriendsList(List<MyFriendsInfoBean> myFriendsList) {
		TordaLiaApplicationGlobal.myFriendsList = myFriendsList;
	}
	public static Location getLocation() {
		// Null until a caller sets it.
		return location;
	}
	public static void setLocation(Location location) {
		TordaLiaApplicationGlobal.location = location;
	}

	public static Boolean getShowContactButton() {
		// The setter accepts null, which would throw if a caller unboxes the result to boolean.
		return showContactButton;
	}
	public static void setShowContactButton(Boolean showContactButton) {
		TordaLiaApplicationGlobal.showContactButton = showContactButton;
	}
	public static Boolean getIsUserEditedProfile() {
		return isUserEditedProfile;
	}
	public static void setIsUserEditedProfile(Boolean isUserEditedProfile) {
		TordaLiaApplicationGlobal.isUserEditedProfile = isUserEditedProfile;
	}
}
