/*
 * Turns the caller's list of blocked users into list rows. Each row view is inflated once and then
 * reused through a ViewHolder kept in its tag. Every getView call rebinds the circular image and
 * the name for the row's position.
 */
package com.tordalia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.tordalia.R;
import com.tordalia.models.BlockedUsersInfoBean;
import com.tordalia.utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows for the blocked users screen, showing image and full name. Taps and long presses are
 * handled by the activity.
 */
public class BlockedListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * The activity's own list instance: it adds and removes rows in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<BlockedUsersInfoBean> blockedUsersList;
	private LayoutInflater layoutInflater;
	private int imageWidth;

	public BlockedListAdapter(Activity activity, List<BlockedUsersInfoBean> blockedUsersList) {
		this.activity = activity;
		this.blockedUsersList = blockedUsersList;
		this.layoutInflater = LayoutInflater.from(this.activity);
		// Read once, in pixels; the same value is used as both width and height, so the image
		// requested is square.
		this.imageWidth = (int) this.activity.getResources().getDimension(R.dimen.user_image_width_list);
	}

	@Override
	public int getCount() {
		return blockedUsersList.size();
	}

	@Override
	public Object getItem(int position) {
		return blockedUsersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not user ids, so they change whenever the activity removes a row.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// A null view means nothing can be recycled, so findViewById runs only when a row is first
		// built.
		if (view == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.blockeduserslist_row_layout, null);
			holder.iv_userImage = (ImageView) view.findViewById(R.id.iv_userImage);
			holder.tv_userName = (TextView) view.findViewById(R.id.tv_userName);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The size is appended with "&", so getImage must already hold a query string; with
		// imageWidth 96 this adds "&w=96&h=96&zc=1".
		Picasso.with(activity)
				.load(blockedUsersList.get(position).getImage() + "&w=" + imageWidth + "&h=" + imageWidth + "&zc=1")
				.transform(new CircleTransformation()).into(holder.iv_userImage);
		// Bean fields default to "", so a missing last name gives a trailing space, not "null".
		holder.tv_userName.setText(blockedUsersList.get(position).getFname() + " "
				+ blockedUsersList.get(position).getLname());
		return view;
	}

	static class ViewHolder {
		ImageView iv_userImage;
		TextView tv_userName;
	}

}
