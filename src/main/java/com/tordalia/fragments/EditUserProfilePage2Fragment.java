/*
 * Shows the user's name and age as a heading, lets faculty and enrolment be picked from
 * single-choice dialogs, and lets degree, majors and subjects be typed into text fields. On
 * creation it fills the views from the cached profile JSON and seeds the matching edited values in
 * TordaLiaApplicationGlobal, so a save sends current values even for fields the user never
 * touches. Later text changes and dialog choices overwrite those values and raise the global
 * edited flag, which EditProfileFragment checks to decide whether to save when it is destroyed.
 */
package com.tordalia.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.tordalia.R;
import com.tordalia.adapters.FilterOptionsListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.models.FiltersInfoBean;
import com.tordalia.utils.CalculateAge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditUserProfilePage2Fragment extends Fragment implements
		View.OnClickListener {

	private LinearLayout ll_enrolment, ll_faculty;
	private SharedPreferences prefs;
	/**
	 * Shared by both dialogs: each click clears and rebuilds it, and the open dialog's adapter
	 * holds this same list.
	 */
	private List<FiltersInfoBean> filtersList = new ArrayList<FiltersInfoBean>();
	private String[] optionsArray;
	private TextView tv_heading, tv_faculty, tv_enrolment;
	private EditText et_degree, et_major, et_subjects;
	private int maxCharacterLimit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// check if the root container passed in is null. if so, return null
		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(
				R.layout.fragment_edit_user_profile_page3, container, false);

		prefs = getActivity().getSharedPreferences(
				"tordaLia", Context.MODE_PRIVATE);

		// Upper length for each text field, enforced by showMaxCharacterToast.
		maxCharacterLimit = getResources().getInteger(R.integer.character_limit);

		tv_heading = (TextView) rootView.findViewById(R.id.tv_heading);
		tv_faculty = (TextView) rootView.findViewById(R.id.tv_faculty);
		tv_enrolment = (TextView) rootView.findViewById(R.id.tv_enrolment);

		et_degree = (EditText) rootView.findViewById(R.id.et_degree);
		et_major = (EditText) rootView.findViewById(R.id.et_majors);
		et_subjects = (EditText) rootView.findViewById(R.id.et_subjects);

		ll_faculty = (LinearLayout) rootView.findViewById(R.id.ll_faculty);
		ll_enrolment = (LinearLayout) rootView.findViewById(R.id.ll_enrolment);

		// Filled before the watchers are added, so loading the saved values neither counts as an
		// edit nor runs the length check.
		setUserProfilePage3Data();

		ll_faculty.setOnClickListener(this);
		ll_enrolment.setOnClickListener(this);

		et_degree.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				showMaxCharacterToast(s.toString(), et_degree);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, including the trimming done by showMaxCharacterToast,
				// so the global always holds the field's final text and the profile is marked
				// edited.
				TordaLiaApplicationGlobal.setEdited_degree(s.toString());
				TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
			}

		});

		et_major.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				showMaxCharacterToast(s.toString(), et_major);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				TordaLiaApplicationGlobal.setEdited_majors(s.toString());
				TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
			}

		});

		et_subjects.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				showMaxCharacterToast(s.toString(), et_subjects);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				TordaLiaApplicationGlobal.setEdited_subjects(s.toString());
				TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
			}

		});

		return rootView;
	}

	/**
	 * When the text exceeds the limit, drops its last character, not necessarily the one just
	 * typed, and puts the cursor at the end. setText fires the watchers again, so an overshooting
	 * paste is trimmed one character per nested call: with a limit of 10, pasting 13 characters
	 * gives 12, 11, then 10, where the check stops. A toast shows for each trim.
	 */
	private void showMaxCharacterToast(String s, EditText editText) {
		if (s.length() > maxCharacterLimit) {
			editText.setText(s.substring(0, s.length() - 1));
			editText.setSelection(editText.getText().toString().length());
			Toast.makeText(getActivity(),
					"You can only input max of 50 characters.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void setUserProfilePage3Data() {

		try {
			JSONObject jObject = new JSONObject(prefs.getString(
					"profile", ""));

			// The heading joins the first name with the age CalculateAge derives from dob. An
			// unreadable cache or any missing key throws and skips every later line, so the
			// globals below are then not seeded.
			tv_heading.setText(jObject.getString("fname") + " , "
					+ CalculateAge.getAge(jObject.getString("dob")));

			tv_faculty.setText(jObject.getString("faculty"));
			tv_enrolment.setText(jObject.getString("enrolment"));

			et_degree.setText(jObject.getString("degree"));
			et_major.setText(jObject.getString("majors"));
			et_subjects.setText(jObject.getString("subjects"));

			// Set default values in Application class for edit.
			TordaLiaApplicationGlobal.setEdited_faculty(tv_faculty.getText().toString());
			TordaLiaApplicationGlobal.setEdited_enrolment(tv_enrolment.getText().toString());
			TordaLiaApplicationGlobal.setEdited_degree(et_degree.getText().toString());
			TordaLiaApplicationGlobal.setEdited_majors(et_major.getText().toString());
			TordaLiaApplicationGlobal.setEdited_subjects(et_subjects.getText().toString());
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.ll_faculty:

			// Rebuilds the faculty options and marks as selected the one equal to the shown value,
			// ignoring case; if none matches, no option is marked.
			filtersList.clear();
			optionsArray = getResources().getStringArray(R.array.faculty_array_without_any);

			for (int i = 0; i < optionsArray.length; i++) {
				if (optionsArray[i].equalsIgnoreCase(tv_faculty.getText().toString())) {
					filtersList.add(new FiltersInfoBean(optionsArray[i], true));
				} else {
					filtersList.add(new FiltersInfoBean(optionsArray[i], false));
				}
			}

			showFilterOptionsDialog(getResources().getString(R.string.faculty), filtersList);

			break;
			
		case R.id.ll_enrolment:

			// Same as the faculty case, with the enrolment options and label.
			filtersList.clear();
			optionsArray = getResources().getStringArray(R.array.enrolment_array_without_any);

			for (int i = 0; i < optionsArray.length; i++) {
				if (optionsArray[i].equalsIgnoreCase(tv_enrolment.getText().toString())) {
					filtersList.add(new FiltersInfoBean(optionsArray[i], true));
				} else {
					filtersList.add(new FiltersInfoBean(optionsArray[i], false));
				}
			}

			showFilterOptionsDialog(getResources().getString(R.string.enrolment), filtersList);

			break;

		}

	}

	/**
	 * Shows the options as a single-choice list. A tap closes the dialog and, by comparing filter
	 * with the faculty or enrolment title, writes the chosen option to that label and its global.
	 * Only a faculty change sends the local update_faculty_receiver broadcast. A failure to build
	 * the dialog is only logged.
	 */
	private void showFilterOptionsDialog(final String filter,
			final List<FiltersInfoBean> options) {

		try {
			final Dialog dialog = new Dialog(getActivity(), R.style.filterOptionDialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter_options, null);
			ListView lv_filterOptions = (ListView) dialogView.findViewById(R.id.lv_filterOptions);

			lv_filterOptions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			lv_filterOptions.setAdapter(new FilterOptionsListAdapter(getActivity(), options));

			lv_filterOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					dialog.dismiss();
					// Set before the branch, so any tap counts as an edit, even one that picks the
					// value already shown.
					TordaLiaApplicationGlobal.setIsUserEditedProfile(true);

					if (filter.equalsIgnoreCase(getResources().getString(R.string.faculty))) {
						tv_faculty.setText(options.get(position).getFilter());
						TordaLiaApplicationGlobal.setEdited_faculty(tv_faculty
								.getText().toString());
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("update_faculty_receiver"));
					} else if (filter.equalsIgnoreCase(getResources().getString(R.string.enrolment))) {
						tv_enrolment.setText(options.get(position).getFilter());
						TordaLiaApplicationGlobal.setEdited_enrolment(tv_enrolment
								.getText().toString());
					}
							
				}
			});

			dialog.setContentView(dialogView);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}
