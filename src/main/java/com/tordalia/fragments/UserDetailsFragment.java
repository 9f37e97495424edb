/*
 * Collects the signed-in user's first and last name, gender, date of birth and faculty, then posts
 * them to the server to finish sign-up. Clicks come into onClick, which opens the date picker or
 * the faculty list dialog, slides the gender marker, or checks the form on submit. Submitting
 * checks the fields in a set order, sends the request through the app's shared Volley queue, and
 * passes the reply to handleResponse. handleResponse saves the returned profile and opens the home
 * screen. The date listener keeps the dob field as "yyyy-M-d" for both getAge and the request, and
 * shows the same date to the user as "dd/MM/yyyy".
 */
package com.tordalia.fragments;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.HomeActivity;
import com.belneza.tordalia.R;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserDetailsFragment extends Fragment implements View.OnClickListener {

	private ImageView iv_back, iv_male, iv_female;
	private TextView tv_maleFemaleSelector, tv_faculty, tv_university, tv_getConnected, tv_dob;
	private EditText et_firstName, et_lastName;
	/**
	 * gender is "m" or "f" and starts as "m", which matches the marker resting at translationX 0;
	 * dob stays empty until a date is picked.
	 */
	private String gender = "m", dob = "";
	private String[] optionsArray;
	private int maleToFemaleLineDis;
	private RelativeLayout rl_dob;
	private SharedPreferences prefs;
	private ConnectionDetector cd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_userdetails, container,
				false);

		// Distance in pixels the gender marker slides from the male spot to the female spot; at
		// density 2.0 the 110dp becomes 220px.
		maleToFemaleLineDis = dpToPx(110);
		prefs = getActivity().getSharedPreferences("tordaLia",
				Context.MODE_PRIVATE);
		cd = new ConnectionDetector(getActivity());

		optionsArray = getResources().getStringArray(R.array.faculty_array_without_any);

		iv_back = (ImageView) view.findViewById(R.id.iv_back);
		iv_male = (ImageView) view.findViewById(R.id.iv_male);
		iv_female = (ImageView) view.findViewById(R.id.iv_female);
		et_firstName = (EditText) view.findViewById(R.id.et_firstName);
		et_lastName = (EditText) view.findViewById(R.id.et_lastName);
		tv_dob = (TextView) view.findViewById(R.id.tv_dob);
		tv_maleFemaleSelector = (TextView) view.findViewById(R.id.tv_selector);
		tv_faculty = (TextView) view.findViewById(R.id.tv_faculty);
		tv_university = (TextView) view.findViewById(R.id.tv_university);
		tv_getConnected = (TextView) view.findViewById(R.id.tv_getConnected);
		rl_dob = (RelativeLayout) view.findViewById(R.id.rl_dob);

		// get university name if any
		if (getArguments().getString("university_name") != null) {
			tv_university.setText(getArguments().getString("university_name"));
		}

		iv_back.setOnClickListener(this);
		iv_male.setOnClickListener(this);
		iv_female.setOnClickListener(this);
		rl_dob.setOnClickListener(this);
		tv_faculty.setOnClickListener(this);
		tv_getConnected.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// go back > pop fragment
			getFragmentManager().popBackStackImmediate();
			break;
		case R.id.tv_faculty:
			showFacultyOptionsDialog();
			break;
		case R.id.rl_dob:
			// The picker always opens at 1 January 1980; the chosen date reaches
			// datePickerListener.
			Dialog datedial = new DatePickerDialog(getActivity(),datePickerListener, 1980, Calendar.JANUARY, 1);
			datedial.show();
			break;
		case R.id.iv_male:
			// selected male
			if (!gender.equals("m")) {
				// Animates from the current position back to 0, so it works wherever the marker
				// was left.
				ObjectAnimator slideText = ObjectAnimator.ofFloat(tv_maleFemaleSelector, "translationX", 0);
				slideText.setDuration(200);
				slideText.start();
				gender = "m";
			}
			break;
		case R.id.iv_female:
			// selected female
			if (!gender.equals("f")) {
				// Always starts the slide at 0, which is where the marker sits whenever gender was
				// "m".
				ObjectAnimator slideText = ObjectAnimator.ofFloat(
						tv_maleFemaleSelector, "translationX", 0,
						maleToFemaleLineDis);
				slideText.setDuration(200);
				slideText.start();
				gender = "f";
			}
			break;
		case R.id.tv_getConnected:

			// Checks run in this order and only the first failure is shown: first name, last name,
			// date still at its placeholder, age under 18, faculty still at its placeholder.
			if (et_firstName.getText().toString().trim().isEmpty()) {
				Toast.makeText(getActivity(),
						"Please enter your first name", Toast.LENGTH_LONG)
				.show();
			} else if (et_lastName.getText().toString().trim().isEmpty()) {
				Toast.makeText(getActivity(),
						"Please enter your last name", Toast.LENGTH_LONG)
				.show();
			} else if (tv_dob.getText().toString().equalsIgnoreCase("DD/MM/YYYY")) {
				Toast.makeText(getActivity(),
						"please select your age", Toast.LENGTH_LONG)
				.show();
			} else if (getAge(dob) < 18) {
				Toast.makeText(getActivity(),
						"You must be over 18 to use tordaLia",
						Toast.LENGTH_LONG).show();
			} else if (tv_faculty.getText().toString()
					.equalsIgnoreCase("Faculty")) {
				Toast.makeText(getActivity(),
						"Please provide your faculty.", Toast.LENGTH_LONG)
				.show();
			} else {
				// check for internet connection
				if (cd.isConnectingToInternet()) {
					// send the entered details in background
					final TransparentProgressDialog pDialog = new TransparentProgressDialog(getActivity());
					pDialog.setCancelable(false);
					pDialog.show();

					// Posts the form to the details endpoint; the success listener passes the body
					// to handleResponse, and the error listener only touches the UI while the
					// fragment is still attached to an activity.
					StringRequest strReq = new StringRequest(Request.Method.POST,
							TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_SEND_MORE_DETAILS,
							new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							handleResponse(response);
							pDialog.dismiss();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if(getActivity() != null){
							pDialog.dismiss();
							Toast.makeText(getActivity(),"There is a problem connecting right now, please try again later",Toast.LENGTH_LONG).show();
							}
						}
					}
					)
					{
						@Override
						protected Map<String, String> getParams() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("user_id", prefs.getString("user_id", ""));
							params.put("fname", et_firstName.getText().toString().trim());
							params.put("lname", et_lastName.getText().toString().trim());
							params.put("dob", dob.trim());
							params.put("gender", gender.trim());
							// Faculty is added only when it is not the "faculty" placeholder,
							// compared without regard to case.
							if (!tv_faculty.getText().toString().equalsIgnoreCase("faculty")) {
								params.put("faculty", tv_faculty.getText().toString().trim());
							}
							return params;
						}
					};
					strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
					TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
					pDialog.show();
				} else {
					// Internet connection is not present
					// Ask user to connect to Internet
					cd.showNoInternetDialog();
				}

			}

			break;
		default:
			break;
		}

	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@SuppressLint("SimpleDateFormat") 
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {

			// The picker's month is zero-based, hence the +1; for example 1995, 0, 5 gives
			// "1995-1-5".
			dob = selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay;
			
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-M-d");
			Date dateObj;
			try {
				// The stored string is parsed again only to format it for display; "1995-1-5"
				// shows as "05/01/1995".
				dateObj = curFormater.parse(dob);
				SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy");
				String newDateStr = postFormater.format(dateObj);

				tv_dob.setText(newDateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};

	/**
	 * The reply must be JSON with "success"; "1" means the saved profile is in "profile", and any
	 * other value means "msg" holds the text to show.
	 */
	protected void handleResponse(String response) {
		try {
			JSONObject jObject = new JSONObject(response);
			if (jObject.getString("success").equals("1")) {
				jObject = jObject.getJSONObject("profile");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("profile", jObject.toString());
				// store user_id in pref
				editor.putString("user_id", jObject.getString("id"));
				editor.putBoolean("isOnline", true);
				editor.putBoolean("isLogined", true);
				editor.apply();

				startActivity(new Intent(getActivity(), HomeActivity.class));
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
				// Finishing the host activity removes this sign-up screen, so the back button from
				// home does not return to it.
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), jObject.getString("msg"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int dpToPx(int dp) {
		// Multiplies by the screen density and rounds to the nearest pixel; 110dp at density 1.5
		// gives 165.
		float density = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round((float) dp * density);
	}

	/**
	 * Shows the faculty names from optionsArray in a list on a see-through dialog; tapping a row
	 * closes the dialog and writes that name into tv_faculty.
	 */
	private void showFacultyOptionsDialog(){
		try{
			final Dialog dialog = new Dialog(getActivity(), R.style.filterOptionDialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter_options, null);

			ListView lv_faculty = (ListView) view.findViewById(R.id.lv_filterOptions);
			lv_faculty.setAdapter(
					new ArrayAdapter<String>(getActivity(),R.layout.universitieslist_row_layout,optionsArray));

			lv_faculty.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					tv_faculty.setText(optionsArray[position]);
				}
			});

			dialog.setContentView(view);
			dialog.show();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Finds the whole years from dob to today, subtracting one if this year's birthday is still to
	 * come; it returns 0 when dob can't be parsed, for example when it is empty.
	 */
	private int getAge(String dob) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		int age = 0;

		try {
			Date date = format.parse(dob);
			Calendar calDob = Calendar.getInstance();
			calDob.setTime(date);

			Calendar calNow = Calendar.getInstance();

			// Example: born 2000-06-15 and today 2018-06-10 gives 18 here; the month is the same
			// and day 15 is after day 10, so the result is 17.
			age = calNow.get(Calendar.YEAR) - calDob.get(Calendar.YEAR);

			if (calDob.get(Calendar.MONTH) > calNow.get(Calendar.MONTH)) {
				age--;
			} else if (calDob.get(Calendar.MONTH) == calNow
					.get(Calendar.MONTH)
					&& calDob.get(Calendar.DAY_OF_MONTH) > calNow
					.get(Calendar.DAY_OF_MONTH)) {
				age--;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return age;
	}

}
