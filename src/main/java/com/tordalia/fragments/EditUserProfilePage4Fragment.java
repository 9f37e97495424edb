/*
 * Lists the user's textbooks from the cached profile JSON. A tap opens the book's detail screen,
 * and a long press offers edit, delete or cancel. Edit starts an activity for result, and an OK
 * result under the edit request code rebuilds the list from the cached profile. Delete posts the
 * book's id to the server through Volley. On success it stores the returned profile in preferences
 * and removes the row locally. booksList backs the adapter and is also read by the click handlers
 * and the request parameters, so its positions must match the list rows.
 */
package com.tordalia.fragments;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.EditTextBookActivity;
import com.belneza.tordalia.R;
import com.belneza.tordalia.TextBookDetailActivity;
import com.google.gson.Gson;
import com.tordalia.adapters.TextBooksListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.TextBooksInfoBean;
import com.tordalia.utils.CalculateAge;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditUserProfilePage4Fragment extends Fragment implements AdapterView.OnItemClickListener {

	private ConnectionDetector cd;
	private ListView lv_textBooks;
	private TextView tv_heading, tv_noTextBooksText;
	/**
	 * Refilled in place and followed by notifyDataSetChanged rather than replaced with a new list
	 * or adapter.
	 */
	private List<TextBooksInfoBean> booksList = new ArrayList<TextBooksInfoBean>();
	private TextBooksListAdapter adapter;
	private SharedPreferences prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		if (container == null) {
			return null;
		}
		v = inflater.inflate(R.layout.fragment_edit_user_profile_page4, container, false);
    	
    	prefs = getActivity().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
    	
		// Used by delete to check connectivity before posting, and to show the no-internet dialog
		// otherwise.
		cd = new ConnectionDetector(getActivity());
		
		tv_heading = (TextView)v.findViewById(R.id.tv_heading);
		tv_noTextBooksText = (TextView)v.findViewById(R.id.tv_noTextBooksText);
		lv_textBooks = (ListView)v.findViewById(R.id.lv_textbooks);
		
		adapter = new TextBooksListAdapter(getActivity(), booksList, false);
    	lv_textBooks.setAdapter(adapter);
    	
    	// Called after the adapter is attached so notifyDataSetChanged has a list view to refresh.
    	setUserProfilePage4Data();
    	
    	lv_textBooks.setOnItemClickListener(this);
		lv_textBooks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showEditDeleteDialog(position);
				return true;
			}
		});
		return v;
	}
    
    private void setUserProfilePage4Data() {
    	try {
			// No cached profile, or no "textbooks" key, throws here, and the catch shows the
			// empty-state text instead of the list.
			JSONObject jObject = new JSONObject(prefs.getString("profile", ""));
			tv_heading.setText(jObject.getString("fname")+" , "+CalculateAge.getAge(jObject.getString("dob")));
			setTextBooksData(jObject.getJSONArray("textbooks"));
		} catch (Exception e) {
			lv_textBooks.setVisibility(View.GONE);
			tv_noTextBooksText.setVisibility(View.VISIBLE);
			e.printStackTrace();
		}
    }
	
	private void setTextBooksData(JSONArray jArray) {
		try {
			// An empty array shows the empty-state text and hides the list.
			if (jArray.length() > 0) {
				tv_noTextBooksText.setVisibility(View.GONE);
				lv_textBooks.setVisibility(View.VISIBLE);
				
				booksList.clear();
				Gson gson = new Gson();
	            for(int i=0;i<jArray.length();i++){ 
	                // getString returns each element's JSON text, which Gson maps onto one bean
	                // per element, keeping array order as list order.
	                TextBooksInfoBean infobean = gson.fromJson(jArray.getString(i), TextBooksInfoBean.class);
	                booksList.add(infobean);
	            }
				adapter.notifyDataSetChanged();
			} else {
				lv_textBooks.setVisibility(View.GONE);
				tv_noTextBooksText.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bean travels as an intent extra, so the detail screen gets its own serialised or
		// parcelled copy.
		startActivity(new Intent(getActivity(), TextBookDetailActivity.class).putExtra("book_detail",booksList.get(position)));
		getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Other request codes and any cancelled result leave the list as it is. The rebuild reads
		// preferences, so it shows an edit only if the edit was written back to the cached
		// profile.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == TordaLiaConstants.EDIT_TEXT_BOOK) {
				setUserProfilePage4Data();
			} 
		}
	}
    
    /**
     * The position captured at long press is reused for the edit extra, the delete request's
     * textbook_id and the row removal.
     */
    protected void showEditDeleteDialog(final int position) {
		final Dialog dialog = new Dialog(getActivity(), R.style.PictureOptionDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View dialogView = (View)getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_delete_textbook, null);

		dialogView.findViewById(R.id.tv_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivityForResult(new Intent(getActivity(), EditTextBookActivity.class).putExtra("textbook_detail",booksList.get(position)),TordaLiaConstants.EDIT_TEXT_BOOK);
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			}
		});	

		dialogView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cd.isConnectingToInternet()) {
					final TransparentProgressDialog pDialog = new TransparentProgressDialog(getActivity());
					// The non-cancellable progress dialog blocks the screen until the response or
					// error listener dismisses it.
					pDialog.setCancelable(false);
					pDialog.show();
					
					StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_DELETE_TEXTBOOK, new Response.Listener<String>() { 
						@Override
						public void onResponse(String response) {
							try {
								pDialog.dismiss();
								
								JSONObject jObject = new JSONObject(response);
								// Success is the string "1". Any other value shows the server's
								// "msg" text, and the list is left unchanged.
								if (jObject.getString("success").equals("1")) {
									// Replacing the cached profile with the server's copy keeps a
									// later rebuild from preferences consistent with the deletion.
									prefs.edit().putString("profile", jObject.getJSONObject("profile").toString()).apply();
									
									if (booksList.size() > 0) {
										booksList.remove(position);
									}
									
									adapter.notifyDataSetChanged();
									// Removing the last book switches to the empty-state text.
									if (adapter.getCount() == 0) {
										lv_textBooks.setVisibility(View.GONE);
										tv_noTextBooksText.setVisibility(View.VISIBLE);
									}
								} else {
									Toast.makeText(getActivity(), jObject.getString("msg"), Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() { 
						@Override
						public void onErrorResponse(VolleyError error) {
							pDialog.dismiss();
							// The error can arrive after the fragment is detached, when
							// getActivity returns null, so the toast is shown only while attached.
							if (getActivity() != null) {
								Toast.makeText(getActivity(),"There is a problem deleting textbook right now, please try again later", Toast.LENGTH_LONG).show();
							}
						}
					}) {
						@Override
						protected Map<String, String> getParams() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("user_id", prefs.getString("user_id", ""));
							params.put("textbook_id", booksList.get(position).getId());
							return params;
						}
					};
					
					// Timeout and retry settings come from the shared policy, and the request goes
					// onto the app-wide queue.
					strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
					TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
				} else {
					cd.showNoInternetDialog();
				}
			}
		});

		dialogView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(dialogView);
		dialog.show();
	}
}
