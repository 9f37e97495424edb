/*
 * Lists textbook search results handed over in the intent as a JSON array string under
 * "searchresults", together with the request parameters map under "params". Each array element is
 * parsed with Gson into a bean, and the shared booksList read by the adapter is sorted by
 * sortMode: 0 for most recent, 1 for price, 2 for condition. Pull-to-refresh posts the same
 * parameters to the search endpoint again, and on success it replaces the list and reapplies the
 * current sort. A fading sort panel, opened from the header button, disables the list while shown,
 * and back closes the panel before leaving. Tapping a row opens the detail screen with the contact
 * button enabled.
 */
package com.belneza.tordalia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordalia.adapters.TextBooksListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.TextBooksInfoBean;
import com.tordalia.utils.ConnectionDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextBookSearchResultsActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView iv_back;
	private TextView tv_heading;
	private TextView tv_sort;
	private TextView tv_recent;
	private TextView tv_price;
	private TextView tv_condition;
	private LinearLayout ll_sortLayout;
	private PullToRefreshListView lv_searchResults;

	/**
	 * This is the same list instance the adapter reads. It is cleared and refilled in place and
	 * never reassigned, so notifyDataSetChanged is enough to refresh the rows.
	 */
	private List<TextBooksInfoBean> booksList = new ArrayList<TextBooksInfoBean>();
	private TextBooksListAdapter adapter;
	/**
	 * Starts empty and is replaced by the intent's map when one is present. getParams in
	 * searchTextBook returns whichever map is current as the POST form fields.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * Set true in onPause and false in onResume. showDelayAndShowMessage reads it to skip the
	 * toast while the screen is not in front.
	 */
	private boolean isActivityStopped = false;
	/**
	 * Holds the selected ordering, which is reapplied after each refresh: 0 for most recent (the
	 * default), 1 for price, 2 for condition. Any other value keeps the parsed order.
	 */
	private int sortMode = 0;

	private ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textbooksearchresults);

		cd = new ConnectionDetector(TextBookSearchResultsActivity.this);

		tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setText("Results");

		// The header's generic save button (R.id.tv_save) acts as the Sort button, and onClick
		// matches on that id.
		tv_sort = (TextView) findViewById(R.id.tv_save);
		tv_sort.setText("Sort");
		tv_sort.setVisibility(View.VISIBLE);

		tv_price = (TextView) findViewById(R.id.tv_price);

		tv_condition = (TextView) findViewById(R.id.tv_condition);

		tv_recent = (TextView) findViewById(R.id.tv_recent);

		iv_back = (ImageView) findViewById(R.id.iv_menu);
		iv_back.setImageResource(R.drawable.back_msg_black);

		ll_sortLayout = (LinearLayout) findViewById(R.id.ll_sortLayout);

		lv_searchResults = (PullToRefreshListView) findViewById(R.id.lv_searchResults);

		adapter = new TextBooksListAdapter(this, booksList, true);
		lv_searchResults.setAdapter(adapter);

		setResultsList();

		iv_back.setOnClickListener(this);

		tv_sort.setOnClickListener(this);

		tv_recent.setOnClickListener(this);

		tv_price.setOnClickListener(this);

		tv_condition.setOnClickListener(this);

		lv_searchResults.setOnItemClickListener(this);

	}

	/**
	 * The refresh listener is registered only here, so pull-to-refresh works even when the intent
	 * had no results. Malformed "searchresults" JSON throws before registration, and in that case
	 * the listener is never attached and the list stays empty.
	 */
	private void setResultsList() {
		try {
			if (getIntent().getSerializableExtra("params") != null) {
				params = (HashMap<String, String>) getIntent()
						.getSerializableExtra("params");
			}

			if (getIntent().getStringExtra("searchresults") != null) {

				setResultsInList(new JSONArray(getIntent().getStringExtra(
						"searchresults")));
			}

			lv_searchResults
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// An offline refresh sends no request, and the spinner is ended
							// through the delayed message path instead.
							if (cd.isConnectingToInternet()) {
								searchTextBook();
							} else {
								showDelayAndShowMessage();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the failure message after 2000 ms and ends the refresh spinner. While paused only the
	 * spinner is ended, at once.
	 */
	protected void showDelayAndShowMessage() {
		try {
			if (!isActivityStopped) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								TextBookSearchResultsActivity.this,
								"There is a problem refreshing books right now, please try again later",
								Toast.LENGTH_LONG).show();
						lv_searchResults.onRefreshComplete();
					}
				}, 2000);
			} else
				lv_searchResults.onRefreshComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * An empty array returns without touching booksList, so a refresh with no hits keeps the
	 * previous rows on screen. A parse error partway through leaves the list holding only the
	 * beans added before it.
	 */
	private void setResultsInList(JSONArray jArray) {
		try {

			if (jArray.length() > 0) {

				Gson gson = new Gson();
				booksList.clear();

				for (int i = 0; i < jArray.length(); i++) {

					TextBooksInfoBean infobean = gson.fromJson(
							jArray.getString(i), TextBooksInfoBean.class);
					booksList.add(infobean);

				}

				adapter.notifyDataSetChanged();
				
				// The sort runs after the first notify and notifies again. Modes 1 and 2 also run
				// hideSortLayout, whose fade ends with the panel GONE and the list enabled.
				if(sortMode==0)
					sortByMostRecent();
				else if(sortMode==1)
					sortByPrice();
				else if(sortMode==2)
					sortByCondition();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Volley delivers both callbacks on the main thread, so they can touch views directly.
	 */
	private void searchTextBook() {
		StringRequest strReq = new StringRequest(
				Request.Method.POST,
				TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_SEARCH_TEXTBOOK,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {

							JSONObject jObject = new JSONObject(response);

							// Any other "success" value, or a missing key that throws, leaves the
							// list unchanged. onRefreshComplete below runs on every non-error
							// response.
							if (jObject.getString("success").equals("1")) {

								setResultsInList(jObject
										.getJSONArray("textbooks"));

							} 

						} catch (Exception e) {
							e.printStackTrace();
						}
						lv_searchResults.onRefreshComplete();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or server errors end the spinner through the same 2000 ms
						// message path used when offline.
						showDelayAndShowMessage();
					}
				})

		{
			@Override
			protected Map<String, String> getParams() {

				return params;
			}

		};

		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());

		// Adding request to request queue
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Each sort option puts the chat_tick drawable on the right of its own label and clears
		// the other two, so exactly one option shows as selected. sortByCondition also hides the
		// panel.
		case R.id.tv_condition: {
			sortMode = 2;
			tv_recent.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			tv_condition.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.chat_tick), null);
			tv_price.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);

			sortByCondition();

		}
			break;

		case R.id.tv_price: {
			sortMode = 1;
			tv_recent.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			tv_condition.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
			tv_price.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.chat_tick), null);

			sortByPrice();

			hideSortLayout();

		}
			break;

		// Unlike the other two options, this sort leaves the panel open, because sortByMostRecent
		// does not call hideSortLayout.
		case R.id.tv_recent: {
			sortMode = 0;
			tv_recent
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(R.drawable.chat_tick),
							null);
			tv_condition.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
			tv_price.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);

			sortByMostRecent();
		}
			break;

		// With the panel open, the back icon only closes it; otherwise it leaves the screen.
		case R.id.iv_menu: {
			if (ll_sortLayout.getVisibility() == View.VISIBLE)
				hideSortLayout();
			else
				finishActivity();
		}
			break;

		// Taps while the panel is already visible are ignored, so the fade-in does not restart.
		case R.id.tv_save: {
			if (ll_sortLayout.getVisibility() == View.GONE) {
				showSortLayout();
			}
		}
			break;

		default:
			break;
		}
	}

	private void sortByPrice() {
		Collections.sort(booksList, TextBooksInfoBean.priceComparator);

		adapter.notifyDataSetChanged();
		hideSortLayout();
	}

	private void sortByCondition() {
		Collections.sort(booksList, TextBooksInfoBean.conditionComparator);

		adapter.notifyDataSetChanged();

		hideSortLayout();
	}

	private void finishActivity() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);

	}

	/**
	 * The panel is set GONE and the list re-enabled only in onAnimationEnd, after the 200 ms fade.
	 * Visibility checks made during the fade still see VISIBLE.
	 */
	private void hideSortLayout() {
		ObjectAnimator animator = ObjectAnimator.ofFloat(ll_sortLayout,
				"alpha", 1, 0);
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				ll_sortLayout.setVisibility(View.GONE);
				lv_searchResults.setEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		animator.setDuration(200);
		animator.start();

	}

	/**
	 * Visibility must be VISIBLE before the alpha animation runs so the fade is drawn. The list is
	 * disabled at once, and onItemClick also ignores taps until the panel is GONE again.
	 */
	private void showSortLayout() {
		ll_sortLayout.setVisibility(View.VISIBLE);
		ObjectAnimator animator = ObjectAnimator.ofFloat(ll_sortLayout,
				"alpha", 0, 1);
		animator.setDuration(200);
		animator.start();

		lv_searchResults.setEnabled(false);

	}

	/**
	 * Orders by TextBooksInfoBean.dateComparator, so the direction of the ordering is set by that
	 * comparator.
	 */
	protected void sortByMostRecent() {
		Collections.sort(booksList, TextBooksInfoBean.dateComparator);
        adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open sort panel, and leaves the screen only when the panel is
		// already gone.
		if (ll_sortLayout.getVisibility() == View.VISIBLE) {
			hideSortLayout();
		} else {
			super.onBackPressed();
			finishActivity();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		try {
			// Taps are ignored while the sort panel is visible or still fading out.
			if (ll_sortLayout.getVisibility() == View.GONE) {
				// Sets the global flag the detail screen reads when deciding whether to show the
				// contact button for other users' listings.
				TordaLiaApplicationGlobal.setShowContactButton(true);
				// position is offset by one for the pull-to-refresh header
				startActivity(new Intent(TextBookSearchResultsActivity.this,
						TextBookDetailActivity.class).putExtra("book_detail",
						booksList.get(position - 1)));
				overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityStopped = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityStopped = true;
	}

}
