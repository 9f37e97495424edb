/*
 * Feeds an expandable list of connections grouped under section headers, where each
 * FriendsHeaderInfoBean in the list is one group: its header string labels the group and its
 * friends list gives the children. Group and child views are inflated once and then reused through
 * small holder objects kept in the view tag, and each child row loads a circular-cropped user
 * image through Picasso. It also answers the Scrollable queries, returning the group header as the
 * scroll indicator.
 */
package com.tordalia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.tordalia.R;
import com.tordalia.models.FriendsHeaderInfoBean;
import com.tordalia.models.FriendsInfoBean;
import com.tordalia.quickscroll.Scrollable;
import com.tordalia.utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OtherUserConnectionsListAdapter  extends BaseExpandableListAdapter  implements Scrollable{

	private Activity activity;
	private LayoutInflater layoutInflater;

	private List<FriendsHeaderInfoBean> tempList;
	private int imageWidth;


	public OtherUserConnectionsListAdapter(Activity activity, List<FriendsHeaderInfoBean> tempList) {
		this.activity=activity;
		this.tempList=tempList;

		layoutInflater = LayoutInflater.from(this.activity);
		// getDimension returns pixels as a float, and the cast drops the fraction, so 88.5 becomes
		// 88.
		imageWidth = (int) this.activity.getResources().getDimension(R.dimen.user_image_width_list);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Indexes are not range-checked here, so positions outside the group or child lists throw
		// from List.get.
		return tempList.get(groupPosition).getFriendsList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolderChild holder;
		FriendsInfoBean infoBean = (FriendsInfoBean)getChild(groupPosition, childPosition);
		if (convertView == null) {
			holder = new ViewHolderChild();
			convertView = layoutInflater.inflate(R.layout.other_user_connections_child_row_layout, null);
			holder.iv_userImage=(ImageView)convertView.findViewById(R.id.iv_userImage);
			holder.tv_userName=(TextView)convertView.findViewById(R.id.tv_userName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderChild) convertView.getTag();
		}
		if(infoBean!=null)
			
		{
			// The size parameters are appended with a leading '&', so the image string is expected
			// to already carry a query; with imageWidth 88 the suffix is &w=88&h=88&zc=1.
			Picasso.with(activity).load(infoBean.getImage()+"&w="+imageWidth+"&h="+imageWidth+"&zc=1")
			.transform(new CircleTransformation()).into(holder.iv_userImage);
			holder.tv_userName.setText(infoBean.getName());
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return tempList.get(groupPosition).getFriendsList().size();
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
		ViewHolderGroup holder;
		// The cast relies on getHeader returning a String, which getIndicatorForPosition also
		// relies on when it returns the same value.
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			holder = new ViewHolderGroup();
			convertView = layoutInflater.inflate(R.layout.connections_section_header, null);
			holder.tv_header=(TextView) convertView.findViewById(R.id.tv_header);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderGroup) convertView.getTag();
		}
		if(headerTitle!=null)
		{
			holder.tv_header.setText(headerTitle);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are declared unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The indicator is the group's header text, so quick-scroll shows the section name;
	 * childPosition plays no part.
	 */
	@Override
	public String getIndicatorForPosition(int childPosition, int groupPosition) {
		return tempList.get(groupPosition).getHeader();
	}

	@Override
	public int getScrollPosition(int childPosition, int groupPosition) {
		return childPosition;
	}

	static class ViewHolderChild {
		ImageView iv_userImage;
		TextView tv_userName;

	}

	static class ViewHolderGroup {
		TextView tv_header;

	}

}
