/*
 * Holds two panels, ll_login and ll_signup, that the sign-up and have-account links switch
 * between. Every server call goes through sendRequest, which posts to ACTION_BASE_URL plus an
 * action and hands the reply to handleResponse with that same action string to pick the branch.
 * The fetched universities and the chosen one live in TordaLiaApplicationGlobal, so a recreated
 * fragment restores them without a request. A successful login stores the profile and flags in
 * SharedPreferences and opens HomeActivity; a sign-up, or a login answered with success "2",
 * stores user_id and adds UserDetailsFragment on the back stack.
 */
package com.tordalia.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.tordalia.models.UniversitiesInfoBean;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First screen over MainActivity's video: log in, forgot password, and the first sign-up step
 * (university, e-mail, password) that hands over to UserDetailsFragment.
 */
public class LoginSignupFragment extends Fragment implements View.OnClickListener {

	private LinearLayout ll_login, ll_signup;
	private EditText et_email, et_password, et_signupEmail, et_signupPassword, et_nominate;
	private TextView tv_login, tv_forgotPassword, tv_signUp, tv_university, tv_nominate, tv_register, tv_haveAccount;
	private ListView lv_universities;
	private SharedPreferences prefs;
	private ConnectionDetector cd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_loginsignup, container, false);

		// The same "tordaLia" preferences file the other screens read user_id and profile from.
		prefs = getActivity().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		cd = new ConnectionDetector(getActivity());

		ll_login = (LinearLayout) view.findViewById(R.id.ll_login);
		ll_signup = (LinearLayout) view.findViewById(R.id.ll_signup);
		et_email = (EditText) view.findViewById(R.id.et_email);
		et_password = (EditText) view.findViewById(R.id.et_password);
		et_signupEmail = (EditText) view.findViewById(R.id.et_signupEmail);
		et_signupPassword = (EditText) view.findViewById(R.id.et_signupPassword);
		et_nominate = (EditText) view.findViewById(R.id.et_nominate);
		tv_login = (TextView) view.findViewById(R.id.tv_login);
		tv_forgotPassword = (TextView) view.findViewById(R.id.tv_forgotPassword);
		tv_signUp = (TextView) view.findViewById(R.id.tv_signUp);
		tv_university = (TextView) view.findViewById(R.id.tv_university);
		tv_nominate = (TextView) view.findViewById(R.id.tv_nominate);
		tv_register = (TextView) view.findViewById(R.id.tv_register);
		tv_haveAccount = (TextView) view.findViewById(R.id.tv_haveAccount);
		lv_universities = (ListView) view.findViewById(R.id.lv_universities);

		// universities already fetched in this run are shown again without a request
		if (TordaLiaApplicationGlobal.getUniversitiesList() != null) {
			setUniversitiesList();
		}
		// Restores a university chosen earlier in this run.
		if (TordaLiaApplicationGlobal.getUnivInfoBean() != null) {
			tv_university.setText(TordaLiaApplicationGlobal.getUnivInfoBean().getName());
		}

		lv_universities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions match the global list because setUniversitiesList builds the names
				// from it in order.
				TordaLiaApplicationGlobal.setUnivInfoBean(TordaLiaApplicationGlobal.getUniversitiesList().get(position));
				tv_university.setText(TordaLiaApplicationGlobal.getUnivInfoBean().getName());
			}
		});

		tv_login.setOnClickListener(this);
		tv_forgotPassword.setOnClickListener(this);
		tv_signUp.setOnClickListener(this);
		tv_nominate.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		tv_haveAccount.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// A fresh map on each click, filled only by the branch that sends a request.
		Map<String, String> params = new HashMap<String, String>();
		switch (v.getId()) {
		case R.id.tv_login:
			// The e-mail is trimmed but the password is not, so spaces in a password are sent as
			// typed.
			if (et_email.getText().toString().trim().isEmpty()) {
				Toast.makeText(getActivity(), "Please enter your e-mail", Toast.LENGTH_LONG).show();
			} else if (et_password.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), "Please enter your password", Toast.LENGTH_LONG).show();
			} else {
				params.put("email", et_email.getText().toString().trim());
				params.put("password", et_password.getText().toString());
				sendRequest(TordaLiaConstants.ACTION_LOGIN, params);
			}
			break;
		case R.id.tv_forgotPassword:
			// the password goes to the e-mail typed in the login field
			if (et_email.getText().toString().trim().isEmpty()) {
				Toast.makeText(getActivity(), "Please enter your e-mail", Toast.LENGTH_LONG).show();
			} else {
				params.put("email", et_email.getText().toString().trim());
				sendRequest(TordaLiaConstants.ACTION_FORGOT_PASSWORD, params);
			}
			break;
		case R.id.tv_signUp:
			ll_login.setVisibility(View.GONE);
			ll_signup.setVisibility(View.VISIBLE);
			// get the universities list once
			if (TordaLiaApplicationGlobal.getUniversitiesList() == null) {
				// The universities request sends an empty map.
				sendRequest(TordaLiaConstants.ACTION_GET_UNIVERSITITES_LIST, params);
			}
			break;
		case R.id.tv_haveAccount:
			ll_signup.setVisibility(View.GONE);
			ll_login.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_nominate:
			if (et_nominate.getText().toString().trim().isEmpty()) {
				Toast.makeText(getActivity(), "Please enter your university's name", Toast.LENGTH_LONG).show();
			} else {
				params.put("university_name", et_nominate.getText().toString().trim());
				// The sign-up e-mail is sent as typed, even when it is empty.
				params.put("email", et_signupEmail.getText().toString().trim());
				sendRequest(TordaLiaConstants.ACTION_NOMINATE_UNIVERSITY, params);
			}
			break;
		case R.id.tv_register:
			// Checks run in this order: university chosen, e-mail, password.
			if (TordaLiaApplicationGlobal.getUnivInfoBean() == null) {
				Toast.makeText(getActivity(), "Please select your university", Toast.LENGTH_LONG).show();
			} else if (et_signupEmail.getText().toString().trim().isEmpty()) {
				Toast.makeText(getActivity(), "Please enter your e-mail", Toast.LENGTH_LONG).show();
			} else if (et_signupPassword.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), "Please enter your password", Toast.LENGTH_LONG).show();
			} else {
				params.put("email", et_signupEmail.getText().toString().trim());
				params.put("password", et_signupPassword.getText().toString());
				params.put("university_id", TordaLiaApplicationGlobal.getUnivInfoBean().getId());
				sendRequest(TordaLiaConstants.ACTION_SIGNUP, params);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts params to ACTION_BASE_URL + action; the reply goes to handleResponse with the same action.
	 */
	private void sendRequest(final String action, final Map<String, String> params) {
		// check for internet connection
		if (!cd.isConnectingToInternet()) {
			// Offline shows a dialog and sends nothing, and no progress dialog appears.
			cd.showNoInternetDialog();
			return;
		}
		final TransparentProgressDialog pDialog = new TransparentProgressDialog(getActivity());
		pDialog.setCancelable(false);
		pDialog.show();

		StringRequest strReq = new StringRequest(Request.Method.POST,
				TordaLiaConstants.ACTION_BASE_URL + action,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// A reply arriving after the fragment left its activity is dropped without
				// touching the views.
				if (getActivity() != null) {
					pDialog.dismiss();
					handleResponse(action, response);
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getActivity() != null) {
					pDialog.dismiss();
					Toast.makeText(getActivity(), "There is a problem connecting right now, please try again later", Toast.LENGTH_LONG).show();
				}
			}
		})
		{
			@Override
			protected Map<String, String> getParams() {
				// The map filled in onClick is sent unchanged.
				return params;
			}
		};
		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
	}

	/**
	 * A missing key or malformed JSON is printed and ignored.
	 */
	protected void handleResponse(String action, String response) {
		try {
			JSONObject jObject = new JSONObject(response);
			// Tested before the general failure test, since "2" is not "1" and would otherwise
			// only show a toast.
			if (action.equals(TordaLiaConstants.ACTION_LOGIN) && jObject.getString("success").equals("2")) {
				// signed up before but the details were never sent: ask for them now
				showUserDetails(jObject.getString("user_id"), null);
			} else if (!jObject.getString("success").equals("1")) {
				// wrong password, e-mail taken, ...
				Toast.makeText(getActivity(), jObject.getString("msg"), Toast.LENGTH_LONG).show();
			} else if (action.equals(TordaLiaConstants.ACTION_GET_UNIVERSITITES_LIST)) {
				// Each element is parsed by Gson into one bean, cached globally and then shown.
				JSONArray jArray = jObject.getJSONArray("universities");
				List<UniversitiesInfoBean> universitiesList = new ArrayList<UniversitiesInfoBean>();
				Gson gson = new Gson();
				for (int i = 0; i < jArray.length(); i++) {
					universitiesList.add(gson.fromJson(jArray.getString(i), UniversitiesInfoBean.class));
				}
				TordaLiaApplicationGlobal.setUniversitiesList(universitiesList);
				setUniversitiesList();
			} else if (action.equals(TordaLiaConstants.ACTION_LOGIN)) {
				// The stored profile is the inner "profile" object, and user_id is its "id".
				jObject = jObject.getJSONObject("profile");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("profile", jObject.toString());
				editor.putString("user_id", jObject.getString("id"));
				editor.putBoolean("isOnline", true);
				editor.putBoolean("isLogined", true);
				editor.apply();

				startActivity(new Intent(getActivity(), HomeActivity.class));
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
				// Finishing the host activity keeps Back on the home screen from returning to this
				// login screen.
				getActivity().finish();
			} else if (action.equals(TordaLiaConstants.ACTION_SIGNUP)) {
				// The name comes from the chosen bean; the success "2" login path passes null
				// instead.
				showUserDetails(jObject.getString("user_id"), TordaLiaApplicationGlobal.getUnivInfoBean().getName());
			} else {
				// forgot password, nominate university
				Toast.makeText(getActivity(), jObject.getString("msg"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Second sign-up step: UserDetailsFragment sends more details for this user_id, so it is
	 * stored now; the user is not logged in yet.
	 */
	private void showUserDetails(String userId, String universityName) {
		// Saved with apply before the next fragment opens, since that fragment sends its details
		// for this id.
		prefs.edit().putString("user_id", userId).apply();

		UserDetailsFragment fragment = new UserDetailsFragment();
		Bundle args = new Bundle();
		args.putString("university_name", universityName);
		fragment.setArguments(args);
		// on the back stack, as UserDetailsFragment goes back with popBackStackImmediate
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.slide_up,
						R.animator.scale_fade_out,
						R.animator.scale_fade_in,
						R.animator.slide_down)
				.hide(LoginSignupFragment.this)
				.add(R.id.fragment_container, fragment)
				.addToBackStack(null)
				.commit();
	}

	private void setUniversitiesList() {
		List<String> names = new ArrayList<String>();
		for (UniversitiesInfoBean univInfoBean : TordaLiaApplicationGlobal.getUniversitiesList()) {
			names.add(univInfoBean.getName());
		}
		// A new adapter each time, built from the global list in its order.
		lv_universities.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.universitieslist_row_layout, names));
	}
}
