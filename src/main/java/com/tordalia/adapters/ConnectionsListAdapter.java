/*
 * Feeds an expandable list in which each group is a headed section of connection entries, and each
 * child row shows an avatar, a name, and for entries whose accepted flag is "n" an optional quoted
 * message plus accept and reject buttons. Tapping a button posts the stored user id and the
 * entry's id to the accept or remove endpoint behind a non-cancelable progress dialog. On a
 * success response the owning ConnectionsListFragment receives fresh requests, new connections and
 * friends arrays, and an accept also stores the returned profile in shared preferences. The
 * Scrollable methods supply the quick-scroll indicator from the group header.
 */
package com.tordalia.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belneza.tordalia.R;
import com.belneza.tordalia.RequestConnectionsInfoBean;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.fragments.ConnectionsListFragment;
import com.tordalia.models.ConnectionsInfoBean;
import com.tordalia.quickscroll.Scrollable;
import com.tordalia.utils.CircleTransformation;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConnectionsListAdapter extends BaseExpandableListAdapter implements
		Scrollable {

	private Activity activity;
	private LayoutInflater layoutInflater;
	private List<RequestConnectionsInfoBean> tempList;
	private int imageWidth;
	private ConnectionDetector cd;
	private SharedPreferences prefs;
	/**
	 * Must be the fragment passed to the constructor, which the cast there requires to be a
	 * ConnectionsListFragment, or construction fails with a ClassCastException.
	 */
	private ConnectionsListFragment mConnectionsListFragment;

	public ConnectionsListAdapter(Activity activity,
			List<RequestConnectionsInfoBean> tempList, Fragment fragment) {
		this.activity = activity;
		this.tempList = tempList;
		layoutInflater = LayoutInflater.from(this.activity);
		imageWidth = (int) this.activity.getResources().getDimension(
				R.dimen.user_image_width_list);

		cd = new ConnectionDetector(this.activity);
		prefs = this.activity.getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		mConnectionsListFragment = (ConnectionsListFragment) fragment;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return tempList.get(groupPosition).getConnectionsList()
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {

		// The bean is captured final so the accept and reject listeners send the id of the entry
		// bound at this position.
		final ConnectionsInfoBean infoBean = (ConnectionsInfoBean) getChild(
				groupPosition, childPosition);

		ViewHolderChild holderChild;
		if (convertView == null) {
			holderChild = new ViewHolderChild();
			convertView = layoutInflater.inflate(
					R.layout.connectionslist_row_layout, null);

			holderChild.iv_accept = (ImageView) convertView
					.findViewById(R.id.iv_accept);
			holderChild.iv_reject = (ImageView) convertView
					.findViewById(R.id.iv_reject);
			holderChild.iv_userImage = (ImageView) convertView
					.findViewById(R.id.iv_userImage);
			holderChild.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holderChild.tv_userMsg = (TextView) convertView
					.findViewById(R.id.tv_msg);
			convertView.setTag(holderChild);
		} else {
			holderChild = (ViewHolderChild) convertView.getTag();
		}

		if (infoBean != null) {
			// Size parameters are appended to the image URL so the server returns a square image,
			// e.g. width 120 gives "&w=120&h=120&zc=1", which CircleTransformation then crops to a
			// circle.
			Picasso.with(activity)
					.load(infoBean.getImage()
							+ "&w="
							+ imageWidth
							+ "&h="
							+ imageWidth
							+ "&zc=1")
					.transform(new CircleTransformation())
					.into(holderChild.iv_userImage);
			holderChild.tv_userName.setText(infoBean.getFname() + " "
					+ infoBean.getLname());

			// Accept and reject controls appear only when the accepted flag is "n", case ignored;
			// any other value hides them and the message.
			if (infoBean.getAccepted().equalsIgnoreCase("n")) {
				holderChild.iv_accept.setVisibility(View.VISIBLE);
				holderChild.iv_reject.setVisibility(View.VISIBLE);

				// A non-empty message is wrapped in single quotes, e.g. hi becomes 'hi'; an empty
				// one hides the view so no empty quotes show.
				if (infoBean.getMessage().isEmpty()) {
					holderChild.tv_userMsg.setVisibility(View.GONE);
				} else {
					holderChild.tv_userMsg.setVisibility(View.VISIBLE);
					holderChild.tv_userMsg.setText("'" + infoBean.getMessage()
							+ "'");
				}
			} else {
				holderChild.iv_accept.setVisibility(View.GONE);
				holderChild.iv_reject.setVisibility(View.GONE);
				holderChild.tv_userMsg.setVisibility(View.GONE);
			}
		}

		holderChild.iv_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Action 0 marks an accept, which handleResponse uses to also save the returned
				// profile; reject uses action 1 against the remove-friend endpoint.
				callWebService(TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_ACCEPT_REQUEST,
						groupPosition, childPosition, infoBean.getId(),
						(ExpandableListView) parent, 0);
			}
		});

		holderChild.iv_reject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callWebService(TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_REMOVE_FRIEND,
						groupPosition, childPosition, infoBean.getId(),
						(ExpandableListView) parent, 1);
			}
		});

		return convertView;
	}

	protected void callWebService(String url, final int groupPosition,
			final int childPosition, final String user_id,
			final ExpandableListView listView, final int action) {
		// Without a connection no request is made and no dialog opens; the user only sees the
		// no-internet dialog.
		if (cd.isConnectingToInternet()) {
			final TransparentProgressDialog pDialog = new TransparentProgressDialog(
					activity);
			pDialog.setCancelable(false);
			pDialog.show();

			StringRequest strReq = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							handleResponse(response, groupPosition,
									childPosition, listView, action);
							// Dismissal follows handleResponse, which catches every exception
							// itself, so the dialog closes even when the body cannot be parsed.
							pDialog.dismiss();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							pDialog.dismiss();
							if (activity != null) {
								Toast.makeText(
										activity,
										"There is a problem performing actions right now, please try again later",
										Toast.LENGTH_LONG).show();
							}
						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					// user1 is the logged-in id from preferences, an empty string if none is
					// stored; user2 is the id of the tapped entry.
					params.put("user1", prefs.getString("user_id", ""));
					params.put("user2", user_id);
					return params;
				}
			};
			// Adding request to request queue, untagged so that the list's onStop does not
			// cancel it before its listeners close the dialog
			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
		} else {
			cd.showNoInternetDialog();
		}
	}

	protected void handleResponse(String response, int groupPosition,
			int childPosition, ExpandableListView listView, int action) {
		try {
			JSONObject jObject = new JSONObject(response);
			// Any success value other than "1" leaves the list and preferences unchanged; missing
			// keys or malformed JSON throw and are caught below, also leaving everything as it
			// was.
			if (jObject.getString("success").equals("1")) {
				// The list is refreshed by the fragment from the server's three arrays rather than
				// by editing this adapter's data in place.
				mConnectionsListFragment.setListData(
						jObject.getJSONArray("requests"),
						jObject.getJSONArray("new_connections"),
						jObject.getJSONArray("friends"));
				if (action == 0) { // update profile if accept operation is
									// performed
					prefs.edit()
							.putString("profile",
									jObject.getString("profile"))
							.apply();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return tempList.get(groupPosition).getConnectionsList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return tempList.get(groupPosition).getHeader();
	}

	@Override
	public int getGroupCount() {
		return tempList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		final String headerTitle = (String) getGroup(groupPosition);

		ViewHolderGroup holderGroup;
		if (convertView == null) {
			holderGroup = new ViewHolderGroup();
			convertView = layoutInflater.inflate(
					R.layout.connections_section_header, null);

			holderGroup.tv_header = (TextView) convertView
					.findViewById(R.id.tv_header);

			convertView.setTag(holderGroup);
		} else {
			holderGroup = (ViewHolderGroup) convertView.getTag();
		}

		if (headerTitle != null) {
			holderGroup.tv_header.setText(headerTitle);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which change when the fragment reloads the sections, so they are
		// reported as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class ViewHolderChild {
		ImageView iv_accept, iv_reject, iv_userImage;
		TextView tv_userName, tv_userMsg;
	}

	static class ViewHolderGroup {
		TextView tv_header;
	}

	/**
	 * From Scrollable interface.
	 */
	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		// The indicator depends only on the group, so every child in a section shows that
		// section's header while quick scrolling.
		final RequestConnectionsInfoBean rcib = tempList.get(groupposition);
		return rcib.getHeader();
	}

	/**
	 * From Scrollable interface.
	 */
	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		// Returns the child index within its group; the group index is ignored.
		return childposition;
	}
}
