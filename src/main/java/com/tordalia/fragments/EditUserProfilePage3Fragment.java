/*
 * Shows and edits one page of the user's profile (relationship status, sexual orientation,
 * religion, political views and bio), filled from the profile JSON cached in shared preferences.
 * onCreateView binds the views, loads the cached values and only then attaches listeners. Every
 * later change, whether typed or picked from a single-choice dialog, is copied into the static
 * holder of edited values, and the profile-edited flag is set. All three picker rows share one
 * options list and one click handler, and the chosen option is routed back by the dialog's title
 * string.
 */
package com.tordalia.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class EditUserProfilePage3Fragment extends Fragment implements View.OnClickListener{
	
	private SharedPreferences prefs;
	private LinearLayout ll_relStatus, ll_sexualOrientation, ll_religion;
	private TextView tv_heading, tv_relStatus, tv_sexualOrientation, tv_religion;
	private EditText et_politicalViews, et_more;
	/**
	 * Shared by all three pickers: onClick clears and refills it, then hands the same list to the
	 * dialog, whose item clicks read it by position.
	 */
	private List<FiltersInfoBean> filtersList = new ArrayList<FiltersInfoBean>();
	/**
	 * Read from an integer resource in onCreateView and applied to both text fields by
	 * showMaxCharacterToast.
	 */
	private int maxCharacterLimit;
	/**
	 * Holds the string array of whichever picker was opened last.
	 */
	private String optionsArray[];
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// With no container no view is built and the method returns before prefs, the views or the
		// listeners are set up.
		if (container == null) {
			return null;
		}
		v = inflater.inflate(R.layout.fragment_edit_user_profile_page2, container, false);
    	
    	// Private preferences file whose "profile" key holds the cached profile JSON that
    	// setUserProfilePage2Data reads.
    	prefs = getActivity().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
    	
    	maxCharacterLimit = getResources().getInteger(R.integer.character_limit);
    	
    	tv_heading = (TextView)v.findViewById(R.id.tv_heading);
    	
    	tv_relStatus = (TextView)v.findViewById(R.id.tv_relStatus);
    	tv_sexualOrientation = (TextView)v.findViewById(R.id.tv_sexOrientation);
    	tv_religion = (TextView)v.findViewById(R.id.tv_religion);
    	et_politicalViews = (EditText)v.findViewById(R.id.et_politicalViews);
    	et_more = (EditText)v.findViewById(R.id.et_more);
    	
    	ll_relStatus = (LinearLayout)v.findViewById(R.id.ll_relStatus);
    	ll_sexualOrientation = (LinearLayout)v.findViewById(R.id.ll_sexualOrientation);
    	ll_religion = (LinearLayout)v.findViewById(R.id.ll_religion);
    	
    	// Runs before the text watchers are attached, so its setText calls neither fire them nor
    	// set the edited flag.
    	setUserProfilePage2Data();
    	
    	ll_relStatus.setOnClickListener(this);
    	ll_religion.setOnClickListener(this);
    	ll_sexualOrientation.setOnClickListener(this);
    	
    	et_politicalViews.addTextChangedListener(new TextWatcher() {
			// Calling setText inside showMaxCharacterToast re-enters this callback with the
			// shortened text before the outer call finishes.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showMaxCharacterToast(s.toString(), et_politicalViews);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			// Runs after any trimming too, so the holder always gets the text as it finally stands
			// in the field.
			public void afterTextChanged(Editable s) {
				TordaLiaApplicationGlobal.setEdited_political_views(s.toString());
				TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
			}
		});
    	
    	et_more.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showMaxCharacterToast(s.toString(), et_more);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			public void afterTextChanged(Editable s) {
				TordaLiaApplicationGlobal.setEdited_bio(s.toString());
				TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
			}
		});
		return v;
	}

	// Drops the last character when the text exceeds the limit and warns the user
	private void showMaxCharacterToast(String text, EditText editText) {
		// Each pass removes one character, and the setText re-enters the watcher. With a limit of
		// 50, a paste that makes the text 53 long is cut to 52, then 51, then 50, and a toast is
		// shown at each of the three passes.
		if (text.length() > maxCharacterLimit) {
			editText.setText(text.substring(0, text.length() - 1));
			// setText moves the cursor back to the start, so it is put at the end again for the
			// user to keep typing.
			editText.setSelection(editText.getText().toString().length());
			Toast.makeText(getActivity(), "You can only input max of 50 characters.", Toast.LENGTH_SHORT).show();
		}
	}
    
	private void setUserProfilePage2Data() {
		try {
			// With no cached profile the default empty string makes the JSONObject constructor
			// throw. Any missing key makes getString throw and stops the remaining lines, leaving
			// fields already set in place and the holder unseeded.
			JSONObject jObject = new JSONObject(prefs.getString("profile", ""));
			// Heading reads first name, a comma and the age computed from the stored date of
			// birth.
			tv_heading.setText(jObject.getString("fname")+" , "+CalculateAge.getAge(jObject.getString("dob")));
			tv_relStatus.setText(jObject.getString("relationship"));
			tv_sexualOrientation.setText(jObject.getString("sexual_orientation"));
			tv_religion.setText(jObject.getString("religion"));
			et_politicalViews.setText(jObject.getString("political_views"));
			et_more.setText(jObject.getString("bio"));
			
			// Seeds the holder with the stored values so it starts from the cached profile rather
			// than empty strings, without setting the edited flag.
			TordaLiaApplicationGlobal.setEdited_rel_status(tv_relStatus.getText().toString());
			TordaLiaApplicationGlobal.setEdited_sexual_orientation(tv_sexualOrientation.getText().toString());
			TordaLiaApplicationGlobal.setEdited_religion(tv_religion.getText().toString());
			TordaLiaApplicationGlobal.setEdited_political_views(et_politicalViews.getText().toString());
			TordaLiaApplicationGlobal.setEdited_bio(et_more.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_relStatus:
			filtersList.clear();
			optionsArray = getResources().getStringArray(R.array.relstatus_array_without_any);
			// The entry shown as selected is the clear-field entry when the field is empty,
			// otherwise any entry equal to the field ignoring case. For example, a field reading
			// "hindu" marks an entry "Hindu". If nothing matches, no entry is marked.
			for (int i = 0; i < optionsArray.length; i++) {
				if (optionsArray[i].equalsIgnoreCase(getResources().getString(R.string.clear_field)) && tv_relStatus.getText().toString().isEmpty()) {
					filtersList.add(new FiltersInfoBean(optionsArray[i], true));
				} else if (optionsArray[i].equalsIgnoreCase(tv_relStatus.getText().toString())) {
					filtersList.add(new FiltersInfoBean(optionsArray[i], true));	
				} else {
					filtersList.add(new FiltersInfoBean(optionsArray[i], false));
				}
			}
			showFilterOptionsDialog(getResources().getString(R.string.relationship_status), filtersList);
			break;
		// Same marking pattern as the relationship case, over the orientation array and field.
		case R.id.ll_sexualOrientation:
			filtersList.clear();
			optionsArray = getResources().getStringArray(R.array.sexual_orientation_array_without_any);
			for (int i = 0; i < optionsArray.length; i++) {
				if (optionsArray[i].equalsIgnoreCase(getResources().getString(R.string.clear_field)) && tv_sexualOrientation.getText().toString().isEmpty()) {
					filtersList.add(new FiltersInfoBean(optionsArray[i], true));
				} else if (optionsArray[i].equalsIgnoreCase(tv_sexualOrientation.getText().toString())) {
					filtersList.add(new FiltersInfoBean(optionsArray[i], true));	
				} else {
					filtersList.add(new FiltersInfoBean(optionsArray[i], false));
				}
			}
			showFilterOptionsDialog(getResources().getString(R.string.sexual_orientation), filtersList);
			break;	
		// Same marking pattern again, over the religion array and field.
		case R.id.ll_religion:
			filtersList.clear();
			optionsArray = getResources().getStringArray(R.array.religion_array_without_any);
			for (int i = 0; i < optionsArray.length; i++) {
				if (optionsArray[i].equalsIgnoreCase(getResources().getString(R.string.clear_field)) && tv_religion.getText().toString().isEmpty()) {
					filtersList.add(new FiltersInfoBean(optionsArray[i], true));
				} else if (optionsArray[i].equalsIgnoreCase(tv_religion.getText().toString())) {
					filtersList.add(new FiltersInfoBean(optionsArray[i], true));	
				} else {
					filtersList.add(new FiltersInfoBean(optionsArray[i], false));
				}
			}
			showFilterOptionsDialog(getResources().getString(R.string.religion), filtersList);
			break;
		}
	}
	
	
	/**
	 * filter is the dialog title and also selects, in the item handler, which field receives the
	 * choice. options is the shared filtersList.
	 */
	private void showFilterOptionsDialog(final String filter, final List<FiltersInfoBean> options) {
		try {
			final Dialog dialog = new Dialog(getActivity(), R.style.filterOptionDialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			View dialogView = (View)getActivity().getLayoutInflater().inflate(R.layout.dialog_filter_options, null);
			
			ListView lv_filterOptions = (ListView) dialogView.findViewById(R.id.lv_filterOptions);
			// Single-choice mode lets the list show at most one checked row.
			lv_filterOptions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv_filterOptions.setAdapter(new FilterOptionsListAdapter(getActivity(), options));
			lv_filterOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog is dismissed before the choice is applied, so the field update
					// happens with it closed.
					dialog.dismiss();
					
					TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
					
					// Routing matches the title against the same string resources onClick passed
					// in, so changing one of those strings changes both sides together.
					if (filter.equalsIgnoreCase(getResources().getString(R.string.relationship_status))) {
						// Picking the clear-field entry empties the field instead of storing the
						// entry's label, so the holder receives an empty string.
						if (options.get(position).getFilter().equalsIgnoreCase(getResources().getString(R.string.clear_field))) {
							tv_relStatus.setText("");
						} else {
							tv_relStatus.setText(options.get(position).getFilter());
						}
						TordaLiaApplicationGlobal.setEdited_rel_status(tv_relStatus.getText().toString());
						
					} else if (filter.equalsIgnoreCase(getResources().getString(R.string.sexual_orientation))) {
						if (options.get(position).getFilter().equalsIgnoreCase(getResources().getString(R.string.clear_field))) {
							tv_sexualOrientation.setText("");
						} else {
							tv_sexualOrientation.setText(options.get(position).getFilter());
						}
						TordaLiaApplicationGlobal.setEdited_sexual_orientation(tv_sexualOrientation.getText().toString());
					} else if (filter.equalsIgnoreCase(getResources().getString(R.string.religion))) {
						if (options.get(position).getFilter().equalsIgnoreCase(getResources().getString(R.string.clear_field))) {
							tv_religion.setText("");
						} else {
							tv_religion.setText(options.get(position).getFilter());
						}
						TordaLiaApplicationGlobal.setEdited_religion(tv_religion.getText().toString());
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
