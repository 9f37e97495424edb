/*
 * Shows the signed-in user's connections and incoming requests in one expandable list, with two
 * tabs, a search box, a pull-to-refresh gesture and an A to Z strip down the right side. A POST
 * fetch returns three JSON arrays. setListData turns them into two group lists: connections
 * grouped by first letter, and requests and new connections under fixed headers. The adapter only
 * ever reads tempList; setListData, the tab switch and the search filter each refill tempList from
 * one of the two group lists and then notify the adapter. The tabs stay disabled while a fetch is
 * in flight, and onStop and onStart use that to resend a fetch that was cancelled.
 */
package com.tordalia.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.HomeActivity;
import com.belneza.tordalia.OtherUserProfileActivity;
import com.belneza.tordalia.R;
import com.belneza.tordalia.RequestConnectionsInfoBean;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.tordalia.adapters.ConnectionsListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.ConnectionsInfoBean;
import com.tordalia.quickscroll.QuickScroll;
import com.tordalia.utils.Badge;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, child-click and long-click listener itself, so onClick tells the menu icon
 * and the two tabs apart by view id.
 */
public class ConnectionsListFragment extends Fragment implements
		OnClickListener, OnChildClickListener, OnItemLongClickListener {

	/**
	 * Read for user_id in every request, and written for the alert count and the profile after a
	 * removal.
	 */
	private SharedPreferences prefs;
	private TextView tv_noConnectionsText, tv_requests, tv_connections;

	private ImageView iv_menu, iv_sliderBg;
	private PullToRefreshExpandableListView lv_connections;
	private EditText et_search;

	private ConnectionDetector cd;
	private QuickScroll quickscroll;
	private ConnectionsListAdapter adapter;

	/**
	 * Tag on every list fetch, so that onStop can cancel them all at once.
	 */
	public static final String CONNECTIONS_LIST_REQUESTS_TAG = "connections_list_requests_tag";
	private RelativeLayout rl_parent;
	private LinearLayout alphawords_layout;
	private static final String TAG = "connectionsList";

	/**
	 * Source groups rebuilt by setListData on each response; the adapter never shows them
	 * directly, only through tempList.
	 */
	private List<RequestConnectionsInfoBean> requestsList = new ArrayList<RequestConnectionsInfoBean>(), connectionsList = new ArrayList<RequestConnectionsInfoBean>();
	/**
	 * The one list the adapter is bound to; it must be changed in place (clear then addAll),
	 * because the adapter holds this same instance.
	 */
	private List<RequestConnectionsInfoBean> tempList = new ArrayList<RequestConnectionsInfoBean>();
	/**
	 * isFriendRequestsExists records whether the last response had any pending requests, which
	 * controls long-press removal; isConnectionsListShowing is true on the Connections tab and
	 * false on the Requests tab.
	 */
	public boolean isFriendRequestsExists = false, isConnectionsListShowing = false;
	/**
	 * True for the first fetch so the central spinner is shown; a pull-to-refresh sets it false
	 * because the pull header already shows progress.
	 */
	public boolean isShowProgressBar = true;
	private ProgressBar pBar;
	// a fetch that onStop cancelled, sent again in onStart
	private boolean isFetchCancelled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view is built and initialise,
		// including the first fetch, never runs.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_connectionslist,
				container, false);

		prefs = getActivity().getSharedPreferences("tordaLia",
				Context.MODE_PRIVATE);

		cd = new ConnectionDetector(getActivity());

		initialise(view);

		return view;
	}

	@SuppressLint("InflateParams")
	private void initialise(View view) {
		try {
			iv_menu = (ImageView) view.findViewById(R.id.iv_menu);
			iv_sliderBg = (ImageView) view.findViewById(R.id.iv_sliderBg);
			rl_parent = (RelativeLayout) view.findViewById(R.id.rl_parent);

			tv_noConnectionsText = (TextView) view
					.findViewById(R.id.tv_noConnectionsText);
			tv_requests = (TextView) view.findViewById(R.id.tv_mutual);
			tv_requests.setText("Requests");
			tv_connections = (TextView) view.findViewById(R.id.tv_all);
			tv_connections.setText("Connections");
			et_search = (EditText) view.findViewById(R.id.et_search);
			pBar = (ProgressBar) view.findViewById(R.id.pBar);

			lv_connections = (PullToRefreshExpandableListView) view
					.findViewById(R.id.lv_connections);

			// The adapter is built on tempList, so the later clear and addAll on that list, plus
			// notifyDataSetChanged, are how every screen update reaches it.
			adapter = new ConnectionsListAdapter(getActivity(), tempList, getFragmentManager().findFragmentByTag(TAG));
			lv_connections.getRefreshableView().setAdapter(adapter);

			alphawords_layout = new LinearLayout(getActivity());

			quickscroll = (QuickScroll) view.findViewById(R.id.quickscroll);
			// The quick scroller is wired to the same inner list and adapter, so it always follows
			// whatever tempList holds.
			quickscroll.init(0,
					lv_connections.getRefreshableView(), adapter,
					0);

			quickscroll.setFixedSize(5);
			quickscroll.setPopupColor(QuickScroll.BLUE_LIGHT,
					QuickScroll.BLUE_LIGHT_SEMITRANSPARENT, 1,
					Color.WHITE, 1);
			// To Add Alphabets in Right
			rl_parent.addView(createAlphabetTrack());

			// The first fetch starts here, with the spinner on; when offline only the dialog is
			// shown and the list stays empty until a refresh succeeds.
			if (cd.isConnectingToInternet()) {
				isShowProgressBar = true;
				fetchConnectionsListData();
			} else
				cd.showNoInternetDialog();

			lv_connections.getRefreshableView().setOnGroupClickListener(
					new OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent,
						View v, int groupPosition, long id) {
					// Consuming the group click stops headers from collapsing, so groups stay open
					// once expandGroups has opened them.
					return true;
				}
			});

			lv_connections.getRefreshableView().setOnChildClickListener(this);
			lv_connections.getRefreshableView().setOnItemLongClickListener(this);
			lv_connections.setOnRefreshListener(new OnRefreshListener<ExpandableListView>() {

				@Override
				public void onRefresh(
						PullToRefreshBase<ExpandableListView> refreshView) {

					if (cd.isConnectingToInternet()) {
						isShowProgressBar = false;
						fetchConnectionsListData();
					} else {
						// With no connection the pull header is still spinning, so after two
						// seconds it is closed and a toast is shown; the getActivity check skips
						// this if the fragment has been detached in the meantime.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								if (getActivity() != null) {
									lv_connections.onRefreshComplete();
									Toast.makeText(
											getActivity(),
											"Error refreshing connections.. please check your internet connection.",
											Toast.LENGTH_LONG).show();
								}
							}
						}, 2000);
					}
				}
			});

			et_search.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
					// Each keystroke filters the list of the active tab; the query is lowercased
					// here and filterData lowercases the names, so matching ignores case.
					if (isConnectionsListShowing)
						filterData(s.toString().toLowerCase(), connectionsList);
					else
						filterData(s.toString().toLowerCase(), requestsList);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			iv_menu.setOnClickListener(this);
			tv_requests.setOnClickListener(this);
			tv_connections.setOnClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	private void sendClearAlertsCountAndUpdateBadges() {
		try {
			prefs.edit().putInt("alerts_count", 0).apply();
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					new Intent("update_alerts_count"));

			// One manufacturer check picks the path: a match goes through the Badge helper,
			// updating an existing badge or saving a new one; any other device gets a launcher
			// broadcast carrying the total as a string.
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				try {
					if (Badge.isBadgingSupported(getActivity())) {
						Badge badge = Badge.getBadge(getActivity());
						if (badge != null) {
							badge.mBadgeCount = prefs.getInt("alerts_count", 0)
									+ prefs.getInt("msgs_count", 0);
							badge.update(getActivity());
						} else {
							Badge newBadge = new Badge();
							newBadge.mPackage = getActivity().getPackageName();
							newBadge.mClass = "com.belneza.tordalia.MainActivity";
							newBadge.mBadgeCount = prefs.getInt("alerts_count",
									0) + prefs.getInt("msgs_count", 0);
							newBadge.save(getActivity());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				Intent i = new Intent();
				i.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
				i.putExtra(
						"com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
						"com.belneza.tordalia.MainActivity");
				i.putExtra(
						"com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
						true);
				i.putExtra(
						"com.sonyericsson.home.intent.extra.badge.MESSAGE",
						Integer.toString(prefs.getInt("alerts_count", 0)
								+ prefs.getInt("msgs_count", 0)));
				i.putExtra(
						"com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
						"com.belneza.tordalia");
				getActivity().sendBroadcast(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both tabs are disabled until the fetch answers, either way; onStop reads that disabled state
	 * to know a fetch is still in flight.
	 */
	private void fetchConnectionsListData() {

		tv_requests.setEnabled(false);
		tv_connections.setEnabled(false);

		StringRequest strReq = new StringRequest(
				Method.POST,
				TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GET_FRIENDS_AND_REQUESTS,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The response is parsed before the spinner and the pull header are
						// cleared, and the tabs are only re-enabled after the lists and the
						// visible view have been rebuilt.
						handleResponse(response);
						if (pBar.getVisibility() == View.VISIBLE) {
							pBar.setVisibility(View.GONE);
						}

						if (lv_connections.isRefreshing())
							lv_connections.onRefreshComplete();
						tv_requests.setEnabled(true);
						tv_connections.setEnabled(true);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() != null) {
							pBar.setVisibility(View.GONE);
							if (lv_connections.isRefreshing())
								lv_connections.onRefreshComplete();
							tv_requests.setEnabled(true);
							tv_connections.setEnabled(true);
							Toast.makeText(getActivity(), "There is a problem loading connections right now, please try again later", Toast.LENGTH_LONG).show();
						}
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// The server is asked for the lists of the user id stored in preferences; if none
				// is stored, an empty string is sent.
				params.put("user_id", prefs.getString("user_id", ""));
				return params;
			}

		};

		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq,
				CONNECTIONS_LIST_REQUESTS_TAG);

		// The spinner is shown after the request is queued; a response always arrives later on the
		// main thread, so it is still hidden afterwards.
		if (isShowProgressBar) {
			pBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only a success value of the string "1" updates the lists; any other value leaves them
	 * unchanged, and malformed JSON is caught and only printed.
	 */
	protected void handleResponse(String response) {

		try {
			JSONObject jObject = new JSONObject(response);
			if (jObject.getString("success").equals("1")) {

				setListData(jObject.getJSONArray("requests"),
						jObject.getJSONArray("new_connections"),
						jObject.getJSONArray("friends"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds both group lists from a server response and refreshes the screen only for the tab
	 * that is showing; the hidden tab's list is filled and waits for a switch.
	 */
	public void setListData(JSONArray requestsArray, JSONArray newConnections,
                            JSONArray friendsArray) {
		try {

			// Kept for onItemLongClick, which uses it to know whether group 0 on the Requests tab
			// holds pending requests.
			if (requestsArray.length() > 0)
				isFriendRequestsExists = true;
			else
				isFriendRequestsExists = false;

			Gson gson = new Gson();
			connectionsList.clear();
			requestsList.clear();

			// Groups are runs of consecutive friends sharing a first letter, so the server's order
			// decides the grouping: Anna, Amir, Ben gives A [Anna, Amir] and then B [Ben], while
			// Anna, Ben, Amir gives A, B, A.
			if (friendsArray.length() > 0) {
				ConnectionsInfoBean infobean = null;
				String firstLetter = "", previousLetter = "";
				List<ConnectionsInfoBean> friendsList = new ArrayList<ConnectionsInfoBean>();

				for (int i = 0; i < friendsArray.length(); i++) {
					infobean = gson.fromJson(friendsArray.getString(i),
							ConnectionsInfoBean.class);

					firstLetter = infobean.getFname().substring(0, 1);
					// The first friend only opens a group, which is added at once only when the
					// array holds exactly one entry, because no later step would close it.
					if (previousLetter.equals("")) {
						friendsList.add(infobean);
						if (friendsArray.length() == 1) {
							connectionsList
							.add(new RequestConnectionsInfoBean(
									firstLetter.toUpperCase(Locale.US),
									friendsList));
						}
					} else {
						if (firstLetter.equalsIgnoreCase(previousLetter)) {
							friendsList.add(infobean);
							// The last friend closes the current run, since no later letter change
							// would add it.
							if (i == friendsArray.length() - 1) {
								connectionsList
								.add(new RequestConnectionsInfoBean(
										firstLetter
										.toUpperCase(Locale.US),
										friendsList));
							}
						} else {
							// A new letter closes the previous run under its own letter and starts
							// a fresh list, so groups that were already added are never changed.
							connectionsList
							.add(new RequestConnectionsInfoBean(
									previousLetter.toUpperCase(Locale.US),
									friendsList));
							friendsList = new ArrayList<ConnectionsInfoBean>();
							friendsList.add(infobean);
							if (i == friendsArray.length() - 1) {
								connectionsList
								.add(new RequestConnectionsInfoBean(
										firstLetter
										.toUpperCase(Locale.US),
										friendsList));
							}
						}
					}
					previousLetter = firstLetter;
				}

				if (isConnectionsListShowing) {
					tv_noConnectionsText.setVisibility(View.GONE);
					lv_connections.setVisibility(View.VISIBLE);
					quickscroll.setVisibility(View.VISIBLE);
					alphawords_layout.setVisibility(View.VISIBLE);

					// Only the Connections tab is redrawn here; the Requests tab is redrawn below,
					// so one response updates exactly the visible tab.
					tempList.clear();
					tempList.addAll(connectionsList);
					adapter.notifyDataSetChanged();
					expandGroups();
				}

			} else {
				if (isConnectionsListShowing) {
					lv_connections.setVisibility(View.GONE);
					quickscroll.setVisibility(View.GONE);
					alphawords_layout.setVisibility(View.GONE);
					tv_noConnectionsText.setVisibility(View.VISIBLE);
					tv_noConnectionsText.setText("You have no connections yet.");
				}
			}

			// Requests come first and new connections after, keeping the order the grouping loop
			// below expects.
			JSONArray array = concatArray(requestsArray, newConnections);

			if (array.length() > 0) {
				ConnectionsInfoBean infobean = null;
				List<ConnectionsInfoBean> friendsList = new ArrayList<ConnectionsInfoBean>();
				boolean isRequestsExists = false;

				for (int i = 0; i < array.length(); i++) {
					infobean = gson.fromJson(array.getString(i),
							ConnectionsInfoBean.class);

					// Items whose accepted value is "n" are pending requests. The first accepted
					// item closes the Requests group, and later items build the New Connections
					// group; for example two "n" entries then one accepted entry gives Requests [2
					// items] and New Connections [1 item].
					if (infobean.getAccepted().equalsIgnoreCase("n")) {
						friendsList.add(infobean);
						isRequestsExists = true;
						// A run of requests that reaches the end of the array is added here,
						// because no accepted item follows to close it.
						if (i == array.length() - 1) {
							requestsList.add(new RequestConnectionsInfoBean(
									"Requests", friendsList));
						}
					} else {
						if (isRequestsExists) {
							requestsList.add(new RequestConnectionsInfoBean(
									"Requests", friendsList));
							friendsList = new ArrayList<ConnectionsInfoBean>();
							isRequestsExists = false;
						}
						friendsList.add(infobean);
						if (i == array.length() - 1) {
							requestsList.add(new RequestConnectionsInfoBean(
									"New Connections", friendsList));
						}
					}
				}

				if (!isConnectionsListShowing) {
					tv_noConnectionsText.setVisibility(View.GONE);
					lv_connections.setVisibility(View.VISIBLE);
					quickscroll.setVisibility(View.VISIBLE);
					alphawords_layout.setVisibility(View.VISIBLE);

					tempList.clear();
					tempList.addAll(requestsList);
					adapter.notifyDataSetChanged();
					expandGroups();
				}

			} else {
				if (!isConnectionsListShowing) {
					lv_connections.setVisibility(View.GONE);
					quickscroll.setVisibility(View.GONE);
					alphawords_layout.setVisibility(View.GONE);
					tv_noConnectionsText.setVisibility(View.VISIBLE);
					tv_noConnectionsText.setText("You have no new requests.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each element of every array into one new array, in argument order; with no arrays, or
	 * only empty ones, it returns an empty array.
	 */
	public JSONArray concatArray(JSONArray... arrs) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONArray arr : arrs) {
			for (int i = 0; i < arr.length(); i++) {
				result.put(arr.get(i));
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.iv_menu:
			((HomeActivity) getActivity()).openDrawer(iv_menu);
			break;

		// Switching to Requests shows that tab's list.
		case R.id.tv_mutual:
			isConnectionsListShowing = false;
			iv_sliderBg.setImageResource(R.drawable.mutual_selected);
			// Clearing the search box runs the text watcher, which refills tempList from the list
			// chosen by the flag set just above, so the flag must be set first and the size check
			// below then sees the new tab's content.
			et_search.setText("");

			if (tempList.size() == 0) {
				lv_connections.setVisibility(View.GONE);
				quickscroll.setVisibility(View.GONE);
				alphawords_layout.setVisibility(View.GONE);
				tv_noConnectionsText.setVisibility(View.VISIBLE);
				tv_noConnectionsText.setText("You have no new requests.");
			} else {
				lv_connections.setVisibility(View.VISIBLE);
				quickscroll.setVisibility(View.VISIBLE);
				alphawords_layout.setVisibility(View.VISIBLE);
				tv_noConnectionsText.setVisibility(View.GONE);
			}

			break;

		case R.id.tv_all:
			isConnectionsListShowing = true;
			iv_sliderBg.setImageResource(R.drawable.all_selected);
			et_search.setText("");

			if (tempList.size() == 0) {
				lv_connections.setVisibility(View.GONE);
				quickscroll.setVisibility(View.GONE);
				alphawords_layout.setVisibility(View.GONE);
				tv_noConnectionsText.setVisibility(View.VISIBLE);
				tv_noConnectionsText.setText("You have no connections yet.");
			} else {
				lv_connections.setVisibility(View.VISIBLE);
				quickscroll.setVisibility(View.VISIBLE);
				alphawords_layout.setVisibility(View.VISIBLE);
				tv_noConnectionsText.setVisibility(View.GONE);
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Builds the letter strip in the field created in initialise, 30 dp wide, aligned right below
	 * the top bar, with a 20 dp top margin.
	 */
	private ViewGroup createAlphabetTrack() {
		float density = getResources().getDisplayMetrics().density;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (30 * density),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.BELOW, R.id.top);
		params.topMargin = dpToPx(20);

		alphawords_layout.setLayoutParams(params);
		alphawords_layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textparams.weight = 1;

		// Each of the 26 letters has weight 1 out of a sum of 26, so the letters share the strip's
		// height equally.
		alphawords_layout.setWeightSum(26);
		for (char character = 'A'; character <= 'Z'; character++) {
			TextView textview = new TextView(getActivity());
			textview.setLayoutParams(textparams);
			textview.setGravity(Gravity.CENTER_HORIZONTAL);
			textview.setTextColor(getResources().getColor(
					R.color.text_blue_color));
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textview.setText(Character.toString(character));
			alphawords_layout.addView(textview);
		}

		return alphawords_layout;
	}

	/**
	 * Group and child positions index tempList directly, so they always match the filtered view
	 * the adapter shows.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		try {
			startActivity(new Intent(getActivity(),
					OtherUserProfileActivity.class).putExtra("user_id",
							tempList.get(groupPosition)
									.getConnectionsList().get(childPosition)
									.getId()));
			getActivity().overridePendingTransition(R.anim.right_slide_in,
					R.anim.nothing);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int flatPos, long id) {

		try {
			// Only child rows can be long-pressed for removal; the flat position is turned back
			// into a group and child pair inside tempList.
			if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				ExpandableListView elv = (ExpandableListView) parent;
				long packedPos = elv.getExpandableListPosition(flatPos);

				// On the Connections tab, or on the Requests tab when no requests are pending, any
				// row can be removed. Otherwise group 0 is the Requests group, so only rows in
				// later groups (new connections) offer removal.
				if (isConnectionsListShowing || !isFriendRequestsExists) {
					showRemoveFriendDialog(
							(tempList
									.get(ExpandableListView
											.getPackedPositionGroup(packedPos))
											.getConnectionsList()
											.get(ExpandableListView
													.getPackedPositionChild(packedPos)))
													.getId(),
													ExpandableListView.getPackedPositionGroup(packedPos),
													ExpandableListView
													.getPackedPositionChild(packedPos));
				} else if (ExpandableListView.getPackedPositionGroup(packedPos) > 0)
					showRemoveFriendDialog(
							(tempList
									.get(ExpandableListView
											.getPackedPositionGroup(packedPos))
											.getConnectionsList()
											.get(ExpandableListView
													.getPackedPositionChild(packedPos)))
													.getId(),
													ExpandableListView.getPackedPositionGroup(packedPos),
													ExpandableListView
													.getPackedPositionChild(packedPos));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "exception caught", Toast.LENGTH_LONG)
			.show();

		}

		// The long press is always consumed, including on headers, so it never goes on to a plain
		// click.
		return true;
	}

	/**
	 * Reuses the unblock dialog layout, relabelling its action as Remove, and posts the removal
	 * with the own id as user1 and the pressed row's id as user2.
	 */
	private void showRemoveFriendDialog(final String user_id,
                                        final int groupPosition, final int childPosition) {
		try {
			final Dialog dialog = new Dialog(getActivity(),
					R.style.PictureOptionDialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			View view = getActivity().getLayoutInflater().inflate(
					R.layout.dialog_unblock_user_options, null);

			TextView tv_removeConnection = (TextView) view
					.findViewById(R.id.tv_unblock);
			tv_removeConnection.setText("Remove");
			tv_removeConnection.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The blocking progress dialog cannot be cancelled, so it stays until the
					// request answers with either a response or an error.
					if (cd.isConnectingToInternet()) {
						final TransparentProgressDialog pDialog = new TransparentProgressDialog(
								getActivity());
						pDialog.setCancelable(false);
						pDialog.show();

						StringRequest strReq = new StringRequest(
								Method.POST,
								TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_REMOVE_FRIEND,
								new Response.Listener<String>() {

									@Override
									public void onResponse(
											String response) {

										handleRemoveConnectionResponse(
												response,
												groupPosition,
												childPosition);
										pDialog.dismiss();

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(
											VolleyError error) {
										if (getActivity() != null) {
											pDialog.dismiss();
											Toast.makeText(
													getActivity(),
													"There is a problem removing connection right now, please try again later",
													Toast.LENGTH_LONG).show();
										}

									}
								}) {

							@Override
							protected Map<String, String> getParams() {
								Map<String, String> params = new HashMap<String, String>();
								params.put("user1", prefs.getString(
										"user_id", ""));
								params.put("user2", user_id);
								return params;
							}

						};

						strReq.setRetryPolicy(TordaLiaApplicationGlobal
								.getRetryPolicy());
						// Queued without the list tag, so onStop's cancelAll does not reach this
						// request.
						TordaLiaApplicationGlobal.getInstance()
						.addToRequestQueue(strReq);
					} else
						cd.showNoInternetDialog();

				}
			});
			view.findViewById(R.id.tv_cancel).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.dismiss();
						}
					});

			dialog.setContentView(view);
			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A successful removal response carries fresh copies of all three arrays, so the lists are
	 * rebuilt from it directly instead of through a new fetch; any other result shows the server's
	 * msg text.
	 */
	private void handleRemoveConnectionResponse(String response,
                                                int groupPosition, int childPosition) {

		try {
			JSONObject jObject = new JSONObject(response);

			if (jObject.getString("success").equals("1")) {

				setListData(jObject.getJSONArray("requests"),
						jObject.getJSONArray("new_connections"),
						jObject.getJSONArray("friends"));

				// Setting updated profile info
				prefs.edit()
				.putString("profile",
						jObject.getString("profile"))
						.apply();

			} else {
				Toast.makeText(getActivity(), jObject.getString("msg"),
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rounds to the nearest pixel: 20 dp at density 1.5 gives 30 px, and at density 2.0 gives 40
	 * px.
	 */
	private int dpToPx(int dp) {
		float density = getActivity().getApplicationContext().getResources()
				.getDisplayMetrics().density;
		return Math.round((float) dp * density);
	}

	/**
	 * Opens every group the adapter reports; it runs after each change to tempList because groups
	 * are shown expanded and clicks on headers cannot open them.
	 */
	private void expandGroups() {
		for (int i = 0; i < adapter.getGroupCount(); i++)
			lv_connections.getRefreshableView().expandGroup(i);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFetchCancelled) {
			isFetchCancelled = false;
			// The resent fetch uses whatever isShowProgressBar was last set to, so a fetch cut
			// short during a pull-to-refresh comes back without the spinner.
			fetchConnectionsListData();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Stops any list fetch still in flight so that its callbacks do not run on a stopped
			// fragment.
			TordaLiaApplicationGlobal.getInstance().getRequestQueue()
			.cancelAll(CONNECTIONS_LIST_REQUESTS_TAG);
			// the tabs stay disabled while a fetch has not answered
			isFetchCancelled = !tv_requests.isEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds tempList from the given source groups, keeping only people whose first and last
	 * name, joined without a space and lowercased, contain the query; for example "nnab" matches
	 * Anna Babic, whose joined name is "annababic".
	 */
	@SuppressLint("DefaultLocale")
	private void filterData(String query,
                            List<RequestConnectionsInfoBean> originalList) {

		tempList.clear();

		// An empty query copies the source groups back unchanged; the tab switch relies on this.
		if (query.isEmpty()) {
			tempList.addAll(originalList);
		} else {
			List<ConnectionsInfoBean> friendsList, tempFriendsList;
			for (RequestConnectionsInfoBean mRequestConnectionsInfoBean : originalList) {

				friendsList = mRequestConnectionsInfoBean.getConnectionsList();
				tempFriendsList = new ArrayList<ConnectionsInfoBean>();
				for (ConnectionsInfoBean friendsInfoBean : friendsList) {
					if ((friendsInfoBean.getFname() + friendsInfoBean
							.getLname()).toLowerCase().contains(query)) {
						tempFriendsList.add(friendsInfoBean);
					}
				}

				// Groups left with no matches are dropped, and a kept group becomes a new object
				// holding only its matches, so the source lists are never changed.
				if (tempFriendsList.size() > 0) {
					RequestConnectionsInfoBean filteredGroup = new RequestConnectionsInfoBean(
							mRequestConnectionsInfoBean.getHeader(),
							tempFriendsList);
					tempList.add(filteredGroup);
				}

			}
		}
		adapter.notifyDataSetChanged();
		expandGroups();
	}

}
