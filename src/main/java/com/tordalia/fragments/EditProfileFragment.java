/*
 * Hosts a four-page vertical pager of profile edit screens and sends the collected edits to the
 * server. The page fragments store edits in static fields of TordaLiaApplicationGlobal and raise
 * its edited flag. UpdateProfile reads those fields, posts them with the user_id from the
 * "tordaLia" preferences, and on success writes the returned profile JSON back under "profile". A
 * save runs with a progress dialog when the save label is tapped, and silently from onDestroy if
 * edits are pending. A local broadcast and page changes together decide whether the menu icon is
 * light or dark.
 */
package com.tordalia.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.tordalia.HomeActivity;
import com.belneza.tordalia.R;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;
import com.tordalia.utils.VerticalViewPager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private VerticalViewPager verticalViewPager;
	private ImageView iv_menu, iv_down;
	private SharedPreferences prefs;
	private ConnectionDetector cd;
	private TextView tv_saveProfile, tv_connections;
	/**
	 * 1 after a broadcast asked for the light menu icon, 0 otherwise; onPageSelected reads it when
	 * the pager returns to page 0.
	 */
	private int imageTag = 0;
	/**
	 * Chooses between the interactive save (progress dialog and toasts) and the silent save from
	 * onDestroy; UpdateProfile reads it in both onPreExecute and onPostExecute, so one value
	 * decides both showing and dismissing the dialog.
	 */
	private boolean isShowLoader = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A null container means there is no parent to attach to, so no view is built and none of
		// the fields below are set.
		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_editprofile,
				container, false);

		prefs = getActivity().getSharedPreferences(
				"tordaLia", Context.MODE_PRIVATE);
		cd = new ConnectionDetector(getActivity());

		iv_menu = (ImageView) rootView.findViewById(R.id.iv_menu);
		iv_down = (ImageView) rootView.findViewById(R.id.iv_down);

		tv_saveProfile = (TextView) rootView.findViewById(R.id.tv_saveProfile);
		tv_connections = (TextView) rootView
				.findViewById(R.id.tv_connections);

		verticalViewPager = (VerticalViewPager) rootView
				.findViewById(R.id.verticalViewPager);
		verticalViewPager.setAdapter(new UserProfilePagerAdapter(
				getFragmentManager()));
		verticalViewPager.setOnPageChangeListener(this);
		// With four pages a limit of 3 keeps every page alive: from page 0, pages 1 to 3 are all
		// in range, so each page's listeners stay attached and keep recording edits.
		verticalViewPager.setOffscreenPageLimit(3);

		setConnectionsText();

		iv_menu.setOnClickListener(this);
		iv_down.setOnClickListener(this);
		tv_saveProfile.setOnClickListener(this);
		
		return rootView;
	}
	
	private void setConnectionsText() {
		try {

			// The cached profile is a JSON string whose connections_count fills the label; if
			// nothing is cached or the key is missing, parsing throws and the catch leaves the
			// label unchanged.
			JSONObject jObject = new JSONObject(prefs.getString(
					"profile", ""));
			tv_connections.setText(jObject.getString("connections_count"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_menu:
			((HomeActivity) getActivity()).openDrawer(iv_menu);

			break;
		case R.id.iv_down:

			if (verticalViewPager.getCurrentItem() < verticalViewPager.getChildCount()) {
				verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() + 1);
			}
			break;

		case R.id.tv_saveProfile:

			// Without a connection nothing is sent and the edited flag stays set, so the edits are
			// still pending for a later save.
			if (cd.isConnectingToInternet()) {
				isShowLoader = true;
				new UpdateProfile().execute();
			} else {
				cd.showNoInternetDialog();
			}
			break;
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
		// Pages after the first always use the dark icon; page 0 uses the light one only when the
		// last broadcast asked for it.
		if (position > 0) {
			iv_menu.setImageResource(R.drawable.menu_dark);
		} else {
			if (imageTag == 1) {
				iv_menu.setImageResource(R.drawable.menu_light);
			} else {
				iv_menu.setImageResource(R.drawable.menu_dark);
			}
		}

		// Page 3 is the last of the adapter's four pages, so there is no page further down to step
		// to.
		if (position == 3) {
			iv_down.setVisibility(View.INVISIBLE);
		} else {
			iv_down.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets other screens choose the icon colour through a local broadcast named
		// update_hamburger_icon_color.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				updateHamburgerIconReceiver,
				new IntentFilter("update_hamburger_icon_color"));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				updateHamburgerIconReceiver);
		// Leaving the screen sends pending edits with no dialog or toasts. The flag is cleared
		// before the request so later edits raise it anew; a failed save raises it again in
		// onPostExecute.
		if (cd.isConnectingToInternet() && TordaLiaApplicationGlobal.getIsUserEditedProfile()) {
			TordaLiaApplicationGlobal.setIsUserEditedProfile(false);
			isShowLoader = false;
			new UpdateProfile().execute();
		}
	}

	private BroadcastReceiver updateHamburgerIconReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// An action extra of 1 selects the light icon, applied at once only on page 0; any
			// other value, or a missing extra read as 0, restores the dark icon on every page.
			if (intent != null && intent.getIntExtra("action", 0) == 1) {
				imageTag = 1;
				if(verticalViewPager.getCurrentItem() == 0){
					iv_menu.setImageResource(R.drawable.menu_light);
				}
			} else {
				imageTag = 0;
				iv_menu.setImageResource(R.drawable.menu_dark);
			}
		}
	};

	public class UpdateProfile extends AsyncTask<String, Integer, String> {

		/**
		 * Created only when isShowLoader is true; otherwise it stays null.
		 */
		private TransparentProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isShowLoader) {
				pDialog = new TransparentProgressDialog(getActivity());
				pDialog.setCancelable(false);
				pDialog.show();
			}

		}

		@Override
		protected String doInBackground(String... arg0) {

			String res = "";

			// Browser-compatible multipart form: user_id is always sent, each other field only
			// when a page has set it (trimmed), and the image as a file part typed image/jpg.
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_EDIT_USER_PROFILE);

			try {
				reqEntity.addPart("user_id", new StringBody(
						prefs.getString("user_id", "")));

				if(TordaLiaApplicationGlobal.getEdited_dob() != null){
					reqEntity.addPart("dob", new StringBody(TordaLiaApplicationGlobal.getEdited_dob().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_rel_status() != null){
					reqEntity.addPart("relationship", new StringBody(TordaLiaApplicationGlobal.getEdited_rel_status().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_sexual_orientation() != null){
					reqEntity.addPart("sexual_orientation", new StringBody(TordaLiaApplicationGlobal.getEdited_sexual_orientation().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_religion() != null){
					reqEntity.addPart("religion", new StringBody(TordaLiaApplicationGlobal.getEdited_religion().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_political_views() != null){
					reqEntity.addPart("political_views", new StringBody(TordaLiaApplicationGlobal.getEdited_political_views().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_bio() != null){
					reqEntity.addPart("bio", new StringBody(TordaLiaApplicationGlobal.getEdited_bio().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_faculty() != null){
					reqEntity.addPart("faculty", new StringBody(TordaLiaApplicationGlobal.getEdited_faculty().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_enrolment() != null){
					reqEntity.addPart("enrolment", new StringBody(TordaLiaApplicationGlobal.getEdited_enrolment().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_degree() != null){
					reqEntity.addPart("degree", new StringBody(TordaLiaApplicationGlobal.getEdited_degree().trim()));
				}
				
				if(TordaLiaApplicationGlobal.getEdited_majors() != null){
					reqEntity.addPart("majors", new StringBody(TordaLiaApplicationGlobal.getEdited_majors().trim()));
				}
								
				if(TordaLiaApplicationGlobal.getEdited_subjects() != null){
					reqEntity.addPart("subjects", new StringBody(TordaLiaApplicationGlobal.getEdited_subjects().trim()));
				}
				
				if (TordaLiaApplicationGlobal.getEdited_userImageFile() != null) {
					reqEntity.addPart("image",
							new FileBody(TordaLiaApplicationGlobal.getEdited_userImageFile(),
									"image/jpg"));
				}

				request.setEntity(reqEntity);
				HttpResponse response = client.execute(request);

				HttpEntity entity = response.getEntity();

				InputStream is = entity.getContent();

				// The body is decoded as ISO-8859-1 line by line with a newline re-added after
				// each line. Any failure while building, sending or reading leaves res as the
				// empty string, because it is assigned only after the whole body is read.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();

				res = sb.toString();
				Log.v("response", "" + res);

			} catch (Exception e) {

				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {

				// An empty or non-JSON result, or a reply without success or msg, throws into the
				// catch. A success of "1" replaces the cached profile that setConnectionsText and
				// the pages read; any other value keeps the old cache and only shows the server's
				// msg.
				JSONObject jObject = new JSONObject(result);
				if (jObject.getString("success").equals("1")) {
					prefs.edit()
							.putString("profile",
									jObject.getString("profile")).apply();
				}
				if (isShowLoader) {
					Toast.makeText(getActivity(), jObject.getString("msg"),
							Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// not saved: the edits stay pending for the next save or leaving of this screen
				TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
				if (isShowLoader) {
					Toast.makeText(getActivity(), "There is a problem updating profile right now, please try again later",
							Toast.LENGTH_LONG).show();
				}
			}

			// Matches onPreExecute: the dialog exists only for interactive saves.
			if (isShowLoader) {
				pDialog.dismiss();
			}
		}

	}

	public class UserProfilePagerAdapter extends FragmentStatePagerAdapter {

		public UserProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Index 3 and any index outside 0 to 3 both give the fourth page; getCount keeps the pager
		 * to indices 0 to 3.
		 */
		@Override
		public Fragment getItem(int index) {
			Fragment fragment = null;
			switch (index) {
			case 0:
				fragment = new EditUserProfilePage1Fragment();
				break;

			case 1:
				fragment = new EditUserProfilePage2Fragment();
				break;

			case 2:
				fragment = new EditUserProfilePage3Fragment();
				break;
				
			case 3:
				fragment = new EditUserProfilePage4Fragment();
				break;
				
			default:
				fragment = new EditUserProfilePage4Fragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

	}

}
