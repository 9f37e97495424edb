/*
 * Lets the user edit match filters: an age range on a range seek bar, men and women toggles, and
 * six multi-select categories kept as JSON arrays. onCreateView must run first, since it sets up
 * prefs, the connection check and every view that the click, toggle and dialog handlers use. Saved
 * values come from the "profile" JSON in shared preferences, and each edit sets isFiltersChanged.
 * onPause posts all filters to the server when that flag is set and a connection exists. A
 * successful reply overwrites the stored profile, which is what the next load reads.
 */
package com.tordalia.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.HomeActivity;
import com.belneza.tordalia.R;
import com.tordalia.adapters.FilterOptionsListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.FiltersInfoBean;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the menu icon, the reset text and the six category rows, and as
 * the checked-change listener for both toggles, so onClick and onCheckedChanged dispatch on view
 * id.
 */
public class FiltersFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private TextView tv_heading, tv_faculty, tv_range, tv_onOffCampus, tv_enrolment, tv_relStatus, tv_sexOrientation,
			tv_religion, tv_reset;
	private ImageView iv_menu;
	private ToggleButton tb_men, tb_women;
	private ConnectionDetector cd;
	private SharedPreferences prefs;
	private RangeSeekBar<Integer> seekBar;
	/**
	 * Age bounds as sent to the server: a number as text, or "any" when the bar sits at its own
	 * minimum or maximum.
	 */
	private String filter_age_start = "any";
	private String filter_age_end = "any";
	/**
	 * Gender flags hold "y" or "n"; unchecking a toggle while the other flag is "n" re-checks it,
	 * so a user cannot switch both off.
	 */
	private String filter_man = "n";
	private String filter_woman = "n";
	/**
	 * Selected values per category; null until a profile is loaded or reset is pressed, and an
	 * empty array means every option is accepted, which is also what getParams sends for null.
	 */
	private JSONArray filter_faculty, filter_enrolment, filter_online, filter_relationship_status,
			filter_sexual_orientation, filter_religion;
	private String[] optionsArray;
	/**
	 * Rows for the open dialog, cleared and refilled by each category branch of onClick; the
	 * dialog edits these beans in place.
	 */
	private List<FiltersInfoBean> filtersList = new ArrayList<>();
	/**
	 * isFilterExists is only scratch state for one option during the matching loops in onClick.
	 */
	private boolean isFiltersChanged = false, isFilterExists = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container no view is built and nothing below, including prefs and the
		// connection check, is set up.
		if (container == null)
			return null;
		View view = inflater.inflate(R.layout.fragment_filters, container, false);
		// Private preferences file that holds the stored "profile" JSON and the "user_id" sent
		// with updates.
		prefs = getActivity().getSharedPreferences("tordaLia",
				HomeActivity.MODE_PRIVATE);
		cd = new ConnectionDetector(getActivity());
		initialise(view);
		return view;
	}

	private void initialise(View view) {
		iv_menu = (ImageView) view.findViewById(R.id.iv_menu);
		tb_men = (ToggleButton) view.findViewById(R.id.tb_men);
		tb_women = (ToggleButton) view.findViewById(R.id.tb_women);
		tv_heading = (TextView) view.findViewById(R.id.tv_heading);
		tv_heading.setText("Filter");
		tv_reset = (TextView) view.findViewById(R.id.tv_save);
		tv_reset.setText("Reset");
		tv_reset.setVisibility(View.VISIBLE);
		tv_range = (TextView) view.findViewById(R.id.tv_range);
		tv_faculty = (TextView) view.findViewById(R.id.tv_faculty);
		tv_onOffCampus = (TextView) view.findViewById(R.id.tv_onOffCampus);
		tv_enrolment = (TextView) view.findViewById(R.id.tv_enrolment);
		tv_relStatus = (TextView) view.findViewById(R.id.tv_relStatus);
		tv_sexOrientation = (TextView) view.findViewById(R.id.tv_sexOrientation);
		tv_religion = (TextView) view.findViewById(R.id.tv_religion);
		// The bar is built in code between the two age constants and added into the ll_seekBar
		// layout further down.
		seekBar = new RangeSeekBar<Integer>(TordaLiaConstants.MIN_AGE_FILTER, TordaLiaConstants.MAX_AGE_FILTER, getActivity());
		seekBar.setNotifyWhileDragging(true);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				// Either end of the bar maps to "any" rather than a number; for example a
				// selection of 25 to 30 that touches neither end shows "25-30" and sets start "25"
				// and end "30", while a maximum at the top shows a trailing "+" and sends end
				// "any".
				if (maxValue == TordaLiaConstants.MAX_AGE_FILTER) {
					tv_range.setText(minValue + "-" + maxValue + "+");
					filter_age_end = "any";
				} else {
					tv_range.setText(minValue + "-" + maxValue);
					filter_age_end = String.valueOf(maxValue);
				}
				if (minValue == TordaLiaConstants.MIN_AGE_FILTER)
					filter_age_start = "any";
				else
					filter_age_start = String.valueOf(minValue);
				// Any drag marks the filters dirty so onPause will upload them.
				isFiltersChanged = true;
			}
		});
		((LinearLayout) view.findViewById(R.id.ll_seekBar)).addView(seekBar);

		// Runs before the toggle listeners are attached below, so setting the toggles from saved
		// data does not call onCheckedChanged or mark the filters changed.
		setFilterData();

		iv_menu.setOnClickListener(this);
		tv_reset.setOnClickListener(this);
		tv_faculty.setOnClickListener(this);
		tv_onOffCampus.setOnClickListener(this);
		tv_enrolment.setOnClickListener(this);
		tv_relStatus.setOnClickListener(this);
		tv_sexOrientation.setOnClickListener(this);
		tv_religion.setOnClickListener(this);
		tb_men.setOnCheckedChangeListener(this);
		tb_women.setOnCheckedChangeListener(this);
	}

	/*** Setting filters data ***/
	private void setFilterData() {
		try {
			// With no stored profile every field keeps its default: ages "any", both gender flags
			// "n" and the six arrays null. A missing key or a non-numeric age throws into the
			// catch below, so fields after that point keep the values they had.
			if (!prefs.getString("profile", "").equals("")) {
				JSONObject jObject = new JSONObject(prefs.getString("profile", ""));
				filter_age_start = jObject.getString("filter_age_start");
				filter_age_end = jObject.getString("filter_age_end");
				if (filter_age_start.equalsIgnoreCase("any"))
					seekBar.setSelectedMinValue(TordaLiaConstants.MIN_AGE_FILTER);
				else
					seekBar.setSelectedMinValue(Integer.parseInt(filter_age_start));
				if (filter_age_end.equalsIgnoreCase("any"))
					seekBar.setSelectedMaxValue(TordaLiaConstants.MAX_AGE_FILTER);
				else
					seekBar.setSelectedMaxValue(Integer.parseInt(filter_age_end));
				// The label is built from the bar's values after setting them, adding "+" when the
				// maximum is at the top, in the same format as the drag listener.
				if (seekBar.getSelectedMaxValue() == TordaLiaConstants.MAX_AGE_FILTER)
					tv_range.setText(String.valueOf(seekBar.getSelectedMinValue()) + "-"
							+ String.valueOf(seekBar.getSelectedMaxValue()) + "+");
				else
					tv_range.setText(String.valueOf(seekBar.getSelectedMinValue()) + "-"
							+ String.valueOf(seekBar.getSelectedMaxValue()));

				filter_man = jObject.getString("filter_man");
				filter_woman = jObject.getString("filter_woman");
				// Any case of "y" is stored back as the lowercase literal, and any other value
				// becomes "n".
				if (filter_man.equalsIgnoreCase("y")) {
					filter_man = "y";
					tb_men.setChecked(true);
				} else {
					filter_man = "n";
					tb_men.setChecked(false);
				}
				if (filter_woman.equalsIgnoreCase("y")) {
					filter_woman = "y";
					tb_women.setChecked(true);
				} else {
					filter_woman = "n";
					tb_women.setChecked(false);
				}
				filter_faculty = jObject.getJSONArray("filter_faculty");
				filter_online = jObject.getJSONArray("filter_online");
				filter_enrolment = jObject.getJSONArray("filter_enrolment");
				filter_relationship_status = jObject.getJSONArray("filter_relationship_status");
				filter_sexual_orientation = jObject.getJSONArray("filter_sexual_orientation");
				filter_religion = jObject.getJSONArray("filter_religion");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_menu:
			((HomeActivity) getActivity()).openDrawer(iv_menu);
			break;
		case R.id.tv_faculty:
			try {
				// Each category branch builds one bean per entry of its string-array resource,
				// marking which entries appear in the saved array, then opens the dialog. An empty
				// saved array marks every entry, matching its meaning of all; when the saved array
				// is null no rows are added.
				filtersList.clear();
				optionsArray = getResources().getStringArray(R.array.filter_faculty_array);
				if (filter_faculty != null) {
					if (filter_faculty.length() == 0) {
						for (int i = 0; i < optionsArray.length; i++) {
							filtersList.add(new FiltersInfoBean(optionsArray[i], true));
						}
					} else {
						isFilterExists = false;
						for (int i = 0; i < optionsArray.length; i++) {
							for (int j = 0; j < filter_faculty.length(); j++) {
								// Matching ignores case; for example a saved ["arts"] against
								// entries All, Arts, Science marks only Arts, so the first entry
								// is marked only if its own text was saved.
								if (filter_faculty.getString(j).equalsIgnoreCase(optionsArray[i])) {
									isFilterExists = true;
									break;
								}
							}
							if (isFilterExists)
								filtersList.add(new FiltersInfoBean(optionsArray[i], true));
							else
								filtersList.add(new FiltersInfoBean(optionsArray[i], false));
							isFilterExists = false;
						}
					}
				}
				// The row's text is both the dialog title and the key the dialog's back handler
				// compares with the string resources to pick which array to rebuild.
				showFilterOptionsDialog(tv_faculty.getText().toString(), filtersList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_relStatus:
			try {
				filtersList.clear();
				// Same steps as the faculty branch, over the relationship status options and
				// array.
				optionsArray = getResources().getStringArray(R.array.filter_relstatus_array);
				if (filter_relationship_status != null) {
					if (filter_relationship_status.length() == 0) {
						for (int i = 0; i < optionsArray.length; i++) {
							filtersList.add(new FiltersInfoBean(optionsArray[i], true));
						}
					} else {
						isFilterExists = false;
						for (int i = 0; i < optionsArray.length; i++) {
							for (int j = 0; j < filter_relationship_status.length(); j++) {
								if (filter_relationship_status.getString(j).equalsIgnoreCase(optionsArray[i])) {
									isFilterExists = true;
									break;
								}
							}
							if (isFilterExists)
								filtersList.add(new FiltersInfoBean(optionsArray[i], true));
							else
								filtersList.add(new FiltersInfoBean(optionsArray[i], false));
							isFilterExists = false;
						}
					}
				}
				showFilterOptionsDialog(tv_relStatus.getText().toString(), filtersList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_sexOrientation:
			try {
				filtersList.clear();
				// Same steps as the faculty branch, over the sexual orientation options and array.
				optionsArray = getResources().getStringArray(R.array.filter_sexual_orientation_array);
				if (filter_sexual_orientation != null) {
					if (filter_sexual_orientation.length() == 0) {
						for (int i = 0; i < optionsArray.length; i++) {
							filtersList.add(new FiltersInfoBean(optionsArray[i], true));
						}
					} else {
						isFilterExists = false;
						for (int i = 0; i < optionsArray.length; i++) {
							for (int j = 0; j < filter_sexual_orientation.length(); j++) {
								if (filter_sexual_orientation.getString(j).equalsIgnoreCase(optionsArray[i])) {
									isFilterExists = true;
									break;
								}
							}
							if (isFilterExists)
								filtersList.add(new FiltersInfoBean(optionsArray[i], true));
							else
								filtersList.add(new FiltersInfoBean(optionsArray[i], false));
							isFilterExists = false;
						}
					}
				}
				showFilterOptionsDialog(tv_sexOrientation.getText().toString(), filtersList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_religion:
			try {
				filtersList.clear();
				// Same steps as the faculty branch, over the religion options and array.
				optionsArray = getResources().getStringArray(R.array.filter_religion_array);
				if (filter_religion != null) {
					if (filter_religion.length() == 0) {
						for (int i = 0; i < optionsArray.length; i++) {
							filtersList.add(new FiltersInfoBean(optionsArray[i], true));
						}
					} else {
						isFilterExists = false;
						for (int i = 0; i < optionsArray.length; i++) {
							for (int j = 0; j < filter_religion.length(); j++) {
								if (filter_religion.getString(j).equalsIgnoreCase(optionsArray[i])) {
									isFilterExists = true;
									break;
								}
							}
							if (isFilterExists)
								filtersList.add(new FiltersInfoBean(optionsArray[i], true));
							else
								filtersList.add(new FiltersInfoBean(optionsArray[i], false));
							isFilterExists = false;
						}
					}
				}
				showFilterOptionsDialog(tv_religion.getText().toString(), filtersList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_enrolment:
			try {
				filtersList.clear();
				// Same steps as the faculty branch, over the enrolment options and array.
				optionsArray = getResources().getStringArray(R.array.filter_enrolment_array);
				if (filter_enrolment != null) {
					if (filter_enrolment.length() == 0) {
						for (int i = 0; i < optionsArray.length; i++) {
							filtersList.add(new FiltersInfoBean(optionsArray[i], true));
						}
					} else {
						isFilterExists = false;
						for (int i = 0; i < optionsArray.length; i++) {
							for (int j = 0; j < filter_enrolment.length(); j++) {
								if (filter_enrolment.getString(j).equalsIgnoreCase(optionsArray[i])) {
									isFilterExists = true;
									break;
								}
							}
							if (isFilterExists)
								filtersList.add(new FiltersInfoBean(optionsArray[i], true));
							else
								filtersList.add(new FiltersInfoBean(optionsArray[i], false));
							isFilterExists = false;
						}
					}
				}
				showFilterOptionsDialog(tv_enrolment.getText().toString(), filtersList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_onOffCampus:
			try {
				filtersList.clear();
				// Same steps as the faculty branch, over the on/off campus options, which are
				// stored in filter_online.
				optionsArray = getResources().getStringArray(R.array.filter_online_array);
				if (filter_online != null) {
					if (filter_online.length() == 0) {
						for (int i = 0; i < optionsArray.length; i++) {
							filtersList.add(new FiltersInfoBean(optionsArray[i], true));
						}
					} else {
						isFilterExists = false;
						for (int i = 0; i < optionsArray.length; i++) {
							for (int j = 0; j < filter_online.length(); j++) {
								if (filter_online.getString(j).equalsIgnoreCase(optionsArray[i])) {
									isFilterExists = true;
									break;
								}
							}
							if (isFilterExists)
								filtersList.add(new FiltersInfoBean(optionsArray[i], true));
							else
								filtersList.add(new FiltersInfoBean(optionsArray[i], false));
							isFilterExists = false;
						}
					}
				}
				showFilterOptionsDialog(tv_onOffCampus.getText().toString(), filtersList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// The toolbar's save slot was relabelled Reset in initialise, so its id leads to
		// resetData.
		case R.id.tv_save:
			resetData();
			break;
		default:
			break;
		}
	}

	/** Resetting filters data **/
	private void resetData() {
		// Reset counts as a change so the defaults reach the server on the next pause; both
		// genders are turned on and every category becomes an empty array, which means all.
		isFiltersChanged = true;
		filter_age_start = "any";
		filter_age_end = "any";
		seekBar.setSelectedMinValue(TordaLiaConstants.MIN_AGE_FILTER);
		seekBar.setSelectedMaxValue(TordaLiaConstants.MAX_AGE_FILTER);
		tv_range.setText("18-50+");
		filter_man = "y";
		filter_woman = "y";
		// The toggle listeners are attached by now, so these calls can reach onCheckedChanged,
		// which sets the same "y" values.
		tb_men.setChecked(true);
		tb_women.setChecked(true);
		filter_faculty = new JSONArray();
		filter_enrolment = new JSONArray();
		filter_online = new JSONArray();
		filter_relationship_status = new JSONArray();
		filter_sexual_orientation = new JSONArray();
		filter_religion = new JSONArray();
		Toast.makeText(getActivity(), "Filter reset successfully!", Toast.LENGTH_LONG).show();
	}

	/*** This method shows multiple options for selection. ***/
	private void showFilterOptionsDialog(final String filter, final List<FiltersInfoBean> options) {
		try {
			// Builds a transparent multi-choice list dialog over the options list passed in; the
			// adapter and both handlers read and change the same bean objects, so selections made
			// here are the ones the back handler reads.
			final Dialog dialog = new Dialog(getActivity(), R.style.multiplefilterOptionsselectDialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_multiplefilter_select_options, null);
			final ListView lv_filterOptions = (ListView) view.findViewById(R.id.lv_filterOptions);
			lv_filterOptions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			lv_filterOptions.setItemsCanFocus(false);
			ImageView iv_back = (ImageView) view.findViewById(R.id.iv_menu);
			iv_back.setImageResource(R.drawable.back_msg_black);
			iv_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing is refused while no row is selected: the dialog stays open and a
					// toast asks for a choice.
					int selectedItemsCount = 0;
					for (int i = 0; i < options.size(); i++)
						if (options.get(i).isSelected())
							selectedItemsCount++;
					if (selectedItemsCount > 0) {
						// The array for the category whose string resource equals the title is
						// replaced: empty when row 0 is selected, otherwise the texts of the
						// selected rows from index 1 on. For example, with rows All, Arts, Science
						// and only Science selected, the array becomes ["Science"].
						if (filter.equalsIgnoreCase(getResources().getString(R.string.faculty))) {
							filter_faculty = new JSONArray();
							if (!options.get(0).isSelected()) {
								for (int i = 1; i < options.size(); i++) {
									if (options.get(i).isSelected())
										filter_faculty.put(options.get(i).getFilter());
								}
							}
						} else if (filter.equalsIgnoreCase(getResources().getString(R.string.onoff_campus))) {
							filter_online = new JSONArray();
							if (!options.get(0).isSelected()) {
								for (int i = 1; i < options.size(); i++) {
									if (options.get(i).isSelected())
										filter_online.put(options.get(i).getFilter());
								}
							}
						} else if (filter.equalsIgnoreCase(getResources().getString(R.string.enrolment))) {
							filter_enrolment = new JSONArray();
							if (!options.get(0).isSelected()) {
								for (int i = 1; i < options.size(); i++) {
									if (options.get(i).isSelected())
										filter_enrolment.put(options.get(i).getFilter());
								}
							}
						} else if (filter.equalsIgnoreCase(getResources().getString(R.string.relationship_status))) {
							filter_relationship_status = new JSONArray();
							if (!options.get(0).isSelected()) {
								for (int i = 1; i < options.size(); i++) {
									if (options.get(i).isSelected())
										filter_relationship_status.put(options.get(i).getFilter());
								}
							}
						} else if (filter.equalsIgnoreCase(getResources().getString(R.string.sexual_orientation))) {
							filter_sexual_orientation = new JSONArray();
							if (!options.get(0).isSelected()) {
								for (int i = 1; i < options.size(); i++) {
									if (options.get(i).isSelected())
										filter_sexual_orientation.put(options.get(i).getFilter());
								}
							}
						} else if (filter.equalsIgnoreCase(getResources().getString(R.string.religion))) {
							filter_religion = new JSONArray();
							if (!options.get(0).isSelected()) {
								for (int i = 1; i < options.size(); i++) {
									if (options.get(i).isSelected())
										filter_religion.put(options.get(i).getFilter());
								}
							}
						}
						// A title matching none of the six resources still dismisses without
						// changing any array.
						dialog.dismiss();
					} else
						Toast.makeText(getActivity(), "Please select atleast one filter option", Toast.LENGTH_LONG)
								.show();
				}
			});
			((TextView) view.findViewById(R.id.tv_heading)).setText(filter);
			final FilterOptionsListAdapter adapter = new FilterOptionsListAdapter(getActivity(), options);
			lv_filterOptions.setAdapter(adapter);
			lv_filterOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					// Row 0 works as select-all: tapping it sets every row to the opposite of row
					// 0's current state.
					if (position == 0) {
						if (options.get(0).isSelected()) {
							for (int i = 0; i < options.size(); i++)
								options.get(i).setSelected(false);
						} else {
							for (int i = 0; i < options.size(); i++)
								options.get(i).setSelected(true);
						}
						adapter.notifyDataSetChanged();
					} else {
						// Unselecting any other row also clears row 0, since not everything is
						// chosen any more.
						if (options.get(position).isSelected()) {
							options.get(position).setSelected(false);
							options.get(0).setSelected(false);
						} else {
							options.get(position).setSelected(true);
						}
						int count = 0;
						for (int i = 0; i < options.size(); i++) {
							if (options.get(i).isSelected())
								count++;
						}
						// When every row but row 0 is selected, row 0 turns on too; for example
						// with All plus three options, choosing the third option gives a count of
						// 3, which equals 4 minus 1.
						if (count == options.size() - 1)
							options.get(0).setSelected(true);
						adapter.notifyDataSetChanged();
					}
					// Any tap marks the filters changed, though the category arrays are rebuilt
					// only when the back icon closes the dialog.
					isFiltersChanged = true;
				}
			});
			dialog.setContentView(view);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every toggle event marks the filters changed, including one caused by a setChecked call
		// in this class.
		isFiltersChanged = true;
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.tb_men:
				filter_man = "y";
				break;
			case R.id.tb_women:
				filter_woman = "y";
				break;
			default:
				break;
			}
		} else {
			switch (buttonView.getId()) {
			case R.id.tb_men:
				// Unchecking men while women is "n" checks men again, which re-enters this method
				// with isChecked true and keeps filter_man at "y"; the women branch below mirrors
				// this.
				if (filter_woman == "n") {
					tb_men.setChecked(true);
					filter_man = "y";
				} else
					filter_man = "n";
				break;
			case R.id.tb_women:
				if (filter_man == "n") {
					tb_women.setChecked(true);
					filter_woman = "y";
				} else
					filter_woman = "n";
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uploads only when a connection exists and something was edited since the view was
		// created.
		if (cd.isConnectingToInternet() ) {
			if(isFiltersChanged)
				updateFilters();
		}
	}

	/**
	 * This method updates the filter options to server.
	 **/
	private void updateFilters() {
		// Posts to the filters endpoint through the app's shared Volley queue with its common
		// retry policy; the reply goes to handlUpdateFiltersResponse, and a failure shows a toast
		// only while the fragment is still attached to an activity.
		StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_UPDATE_FILTERS,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handlUpdateFiltersResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// isFiltersChanged stays set, so the next pause sends the filters again
						if (getActivity() != null)
							Toast.makeText(getActivity(), "There is a problem updating filters right now, please try again later", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", prefs.getString("user_id", ""));
				params.put("filter_age_start", filter_age_start);
				params.put("filter_age_end", filter_age_end);
				params.put("filter_man", filter_man);
				params.put("filter_woman", filter_woman);
				params.put("filter_faculty", filter_faculty != null ? filter_faculty.toString() : new JSONArray().toString());
				params.put("filter_enrolment", filter_enrolment != null ? filter_enrolment.toString() : new JSONArray().toString());
				params.put("filter_online", filter_online != null ? filter_online.toString() : new JSONArray().toString());
				params.put("filter_relationship_status", filter_relationship_status != null ? filter_relationship_status.toString() : new JSONArray().toString());
				params.put("filter_sexual_orientation", filter_sexual_orientation != null ? filter_sexual_orientation.toString() : new JSONArray().toString());
				params.put("filter_religion", filter_religion != null ? filter_religion.toString() : new JSONArray().toString());
				return params;
			}
		};
		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
	}

	/**
	 * Only a reply whose "success" field is the string "1" replaces the stored profile with the
	 * returned "profile" object, so the next setFilterData shows the server's values. Any other
	 * reply, or a parse failure, leaves the stored profile as it was.
	 */
	protected void handlUpdateFiltersResponse(String response) {
		try {
			JSONObject jObject = new JSONObject(response);
			if (jObject.getString("success").equals("1")) {
				prefs.edit().putString("profile", jObject.getJSONObject("profile").toString()).apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
