/*
 * Lets a buyer search for textbooks by keyword or scanned barcode, filtered by a price range and a
 * book condition. initialise builds the views and the price RangeSeekBar. Tapping search, or a
 * successful scan returned through onActivityResult, calls searchTextBook, which posts the filters
 * with Volley. The request's getParams fills the shared params map when the request is sent.
 * handlSearchTextBooksResponse later forwards that same map, with the result array, to
 * TextBookSearchResultsActivity, so the results screen gets the filters that were sent.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.RangeSeekBar;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.HashMap;
import java.util.Map;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class LookingForTextBookActivity extends Activity implements View.OnClickListener {

	/**
	 * Created in code rather than inflated from the layout, so it stays null until setPriceSeekBar
	 * runs from initialise.
	 */
	private RangeSeekBar<Integer> priceSeekBar;
	private SeekBar bookConditionSeekbar;
	private TextView tv_heading, tv_search, tv_scanBarcode, tv_condition,
			tv_priceRange;
	private ImageView iv_back;
	private EditText et_bookCode;
	private ConnectionDetector cd;
	private SharedPreferences prefs;
	/**
	 * Reused across searches: getParams overwrites the same five keys on each request, and the
	 * whole map is later passed on as an intent extra.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookingfortextbook);
		// The same preferences file supplies "user_id" when the search request is built.
		prefs = getSharedPreferences("tordaLia",
				Context.MODE_PRIVATE);
		cd = new ConnectionDetector(this);
		initialise();
	}

	/**
	 * Initialization of view from XML
	 */
	private void initialise() {
		tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setText("I'm Buying");

		tv_search = (TextView) findViewById(R.id.tv_search);
		tv_scanBarcode = (TextView) findViewById(R.id.tv_scanBarcode);

		tv_priceRange = (TextView) findViewById(R.id.tv_priceRange);
		tv_condition = (TextView) findViewById(R.id.tv_condition);

		et_bookCode = (EditText) findViewById(R.id.et_bookCode);

		iv_back = (ImageView) findViewById(R.id.iv_menu);
		iv_back.setImageResource(R.drawable.back_msg_black);
		iv_back.setVisibility(View.VISIBLE);

		// Must run after tv_priceRange is looked up, because setPriceSeekBar writes the first
		// price label into it.
		setPriceSeekBar(TordaLiaConstants.MIN_BOOK_PRICE, TordaLiaConstants.MAX_BOOK_PRICE);// min value , max value

		bookConditionSeekbar = (SeekBar) findViewById(R.id.seekBar);
		bookConditionSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Maps slider position to a label: 0 any, 1 old, 2 ok, 3 new, and every
						// higher value brand new.
						if (progress == 0) {
							tv_condition.setText(getResources().getString(
									R.string.any));

						} else if (progress == 1) {
							tv_condition.setText(getResources().getString(
									R.string.old));

						} else if (progress == 2) {
							tv_condition.setText(getResources().getString(
									R.string.ok));

						} else if (progress == 3) {
							tv_condition.setText(getResources().getString(
									R.string.new_book));

						} else {
							tv_condition.setText(getResources().getString(
									R.string.brand_new));

						}
					}
				});

		iv_back.setOnClickListener(this);
		tv_scanBarcode.setOnClickListener(this);
		tv_search.setOnClickListener(this);
	}

	/**
	 * Range SeekBar Initialization
	 * 
	 * @param minValue
	 * @param maxValue
	 */
	private void setPriceSeekBar(int minValue, int maxValue) {
		priceSeekBar = new RangeSeekBar<Integer>(minValue, maxValue,
				LookingForTextBookActivity.this);

		priceSeekBar.setNotifyWhileDragging(true);

		priceSeekBar
				.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

					@Override
					public void onRangeSeekBarValuesChanged(
							RangeSeekBar<?> bar, Integer minValue,
							Integer maxValue) {
						// A range whose upper thumb sits at MAX_BOOK_PRICE gets a trailing plus,
						// marking it as open-ended with no upper limit.
						if (maxValue == TordaLiaConstants.MAX_BOOK_PRICE)
							tv_priceRange.setText("$" + minValue + " - $"
									+ maxValue + "+");
						else
							tv_priceRange.setText("$" + minValue + " - $"
									+ maxValue);

					}
				});

		// Written once here because the listener only fires on changes; this first label always
		// ends with the plus sign.
		tv_priceRange.setText("$"
				+ String.valueOf(priceSeekBar.getSelectedMinValue()) + " - $"
				+ String.valueOf(priceSeekBar.getSelectedMaxValue()) + "+");
		((LinearLayout) this.findViewById(R.id.ll_priceSeekBar))
				.addView(priceSeekBar);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Slides this screen out to the right, the same animation the back icon uses in onClick.
		overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_scanBarcode:
			// Opens the scanner with the custom camera layout; its result comes back through
			// onActivityResult under IntentIntegrator.REQUEST_CODE.
			IntentIntegrator.initiateScan(LookingForTextBookActivity.this,
					R.layout.camera_preview, R.id.viewfinder_view,
					R.id.preview_view, true);
			break;

		case R.id.tv_search:
			searchTextBook();

			break;
		case R.id.iv_menu:
			finish();
			overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);

			break;

		default:
			break;
		}

	}

	/**
	 * Search Text Books.
	 */
	private void searchTextBook() {

		// With no connection only the no-internet dialog is shown and no request is queued.
		if (cd.isConnectingToInternet()) {
			final TransparentProgressDialog pDialog = new TransparentProgressDialog(
					LookingForTextBookActivity.this);
			// Not cancelable, so it stays up until one of the two listeners below dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
			StringRequest strReq = new StringRequest(Request.Method.POST,
					TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_SEARCH_TEXTBOOK,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Exceptions inside the handler are caught there, so the dialog is
							// still dismissed after a malformed response.
							handlSearchTextBooksResponse(response);
							pDialog.dismiss();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							pDialog.dismiss();
							Toast.makeText(
									LookingForTextBookActivity.this,
									"There is a problem searching books right now, please try again later",
									Toast.LENGTH_LONG).show();
						}
					}) {

				@Override
				protected Map<String, String> getParams() {

					// A missing user_id is sent as an empty string.
					params.put("user_id", prefs.getString("user_id",
							""));
					// A thumb at either end of the scale is sent as "any" instead of a number, so
					// a minimum at MIN_BOOK_PRICE gives range_start "any".
					params.put(
							"range_start",
							priceSeekBar.getSelectedMinValue() == TordaLiaConstants.MIN_BOOK_PRICE ? "any"
									: String.valueOf(priceSeekBar
											.getSelectedMinValue()));
					params.put(
							"range_end",
							priceSeekBar.getSelectedMaxValue() == TordaLiaConstants.MAX_BOOK_PRICE ? "any"
									: String.valueOf(priceSeekBar
											.getSelectedMaxValue()));
					// The value sent is the slider position plus one: progress 0 (any) goes as "1"
					// and progress 3 (new) goes as "4".
					params.put("condition", String.valueOf(bookConditionSeekbar.getProgress() + 1));
					// The keyword is trimmed, and it is still sent when empty, so a search can run
					// on the sliders alone.
					params.put("keyword", et_bookCode.getText().toString()
							.trim());

					return params;
				}
			};
			// The retry policy and the request queue both come from the application-wide global.
			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
		} else
			cd.showNoInternetDialog();

	}

	/**
	 * Handle the search text books response. Here we show the results to user.
	 * 
	 * @param response
	 */
	protected void handlSearchTextBooksResponse(String response) {
		try {
			JSONObject jObject = new JSONObject(response);
			// Only a "success" value of "1" is acted on; any other value leaves the screen
			// unchanged with no message.
			if (jObject.getString("success").equals("1")) {
				JSONArray jArray = jObject.getJSONArray("textbooks");
				// A non-empty array is passed as its JSON string form; an empty array shows "No
				// Book Found" instead.
				if (jArray.length() > 0) {
					Intent i = new Intent(LookingForTextBookActivity.this,
							TextBookSearchResultsActivity.class);
					i.putExtra("searchresults", jArray.toString());
					// Holds the values getParams wrote when the request was sent, so the results
					// screen receives the filters behind these results.
					i.putExtra("params", params);
					startActivity(i);
					overridePendingTransition(R.anim.right_slide_in,
							R.anim.nothing);
				} else
					Toast.makeText(this, "No Book Found", Toast.LENGTH_LONG)
							.show();
			}
		} catch (Exception e) {
			// Malformed JSON or missing keys end up here and are only logged.
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans and results for other request codes are ignored.
		if (resultCode == RESULT_OK
				&& requestCode == IntentIntegrator.REQUEST_CODE) {
			try {
				IntentResult result = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, data);
				if (result != null) {
					String contents = result.getContents();
					// Null contents means nothing was decoded. Otherwise the code fills the search
					// box and a search runs at once with the current slider settings.
					if (contents != null) {

						et_bookCode.setText(contents);

						searchTextBook();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
