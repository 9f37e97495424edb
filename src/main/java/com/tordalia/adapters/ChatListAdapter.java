/*
 * Binds chat messages to rows of one shared layout, in which a sender block and a receiver block
 * each hold a text, a picture and a location variant. getView picks the block from getOwn_message
 * and the variant from getType, hides the sibling views, and fills in text, time and a sent or
 * pending icon. Images come from local storage, from the application-wide Volley ImageLoader, or
 * as a static map URL built by getImageUrlFromLatLon. A date header appears only where a row's
 * date differs from the row above, and click listeners open the full picture, a maps link, or a
 * dialog when a local photo is missing.
 */
package com.tordalia.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belneza.tordalia.R;
import com.belneza.tordalia.ShowFullPicActivity;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.UserMessagesInfoBean;

import java.io.File;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater layoutInflater;
	private List<UserMessagesInfoBean> userMsgsList;
	private ImageLoader imageLoader;
	/**
	 * Pixel sizes read once from dimension resources and truncated by the int cast; each is used
	 * for both width and height, so map images and received thumbnails are always requested
	 * square.
	 */
	private int mapImageWidth, imageWidth;
	/**
	 * Kept as a field so the dialog's own button listener can reach the dialog after create();
	 * each click on a missing sender photo replaces it with a new dialog.
	 */
	private AlertDialog alert;

	public ChatListAdapter(Activity activity,
			List<UserMessagesInfoBean> userMsgsList) {
		this.activity = activity;
		this.userMsgsList = userMsgsList;

		layoutInflater = LayoutInflater.from(this.activity);
		// One loader from the application singleton serves every NetworkImageView in the list, so
		// its cache is shared across rows and adapters.
		imageLoader = TordaLiaApplicationGlobal.getInstance().getImageLoader();

		mapImageWidth = (int) this.activity.getResources().getDimension(
				R.dimen.chat_list_map_width);
		imageWidth = (int) this.activity.getResources().getDimension(
				R.dimen.chat_list_picture_width);
	}

	@Override
	public int getCount() {
		return userMsgsList.size();
	}

	@Override
	public Object getItem(int position) {
		return userMsgsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row pays for inflation and the findViewById lookups; a recycled row reuses
		// the holder stored in its tag, which is why every branch below must reset visibility and
		// content for all views it touches.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.chatlistitems, null);

			holder.ll_sender = (LinearLayout) convertView
					.findViewById(R.id.ll_sender);
			holder.ll_receiver = (LinearLayout) convertView
					.findViewById(R.id.ll_receiver);
			holder.ll_senderMsg = (LinearLayout) convertView
					.findViewById(R.id.ll_senderMsgLayout);
			holder.ll_receiverMsg = (LinearLayout) convertView
					.findViewById(R.id.ll_receiverMsgLayout);
			holder.ll_senderLocationLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_senderLocationLayout);
			holder.ll_receiverLocationLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_receiverLocationLayout);
			holder.rl_senderPic = (RelativeLayout) convertView
					.findViewById(R.id.rl_senderPicLayout);
			holder.rl_receiverPic = (RelativeLayout) convertView
					.findViewById(R.id.rl_receiverPicLayout);

			holder.tv_senderMsg = (TextView) convertView
					.findViewById(R.id.tv_senderMsg);
			holder.tv_senderTimeMsg = (TextView) convertView
					.findViewById(R.id.tv_sendingMsgTime);
			holder.tv_senderTimePic = (TextView) convertView
					.findViewById(R.id.tv_sendingTimePic);
			holder.tv_sendingTimeMap = (TextView) convertView
					.findViewById(R.id.tv_sendingTimeLocation);
			holder.tv_receivingTimeMap = (TextView) convertView
					.findViewById(R.id.tv_receivingTimeMap);
			holder.iv_senderMapPic = (NetworkImageView) convertView
					.findViewById(R.id.iv_senderMapImage);
			holder.iv_receiverMapPic = (NetworkImageView) convertView
					.findViewById(R.id.iv_receiverMapImage);
			holder.iv_senderPic = (ImageView) convertView
					.findViewById(R.id.iv_senderpic);

			holder.tv_receiverMsg = (TextView) convertView
					.findViewById(R.id.tv_receiverMsg);
			holder.tv_receiverTimeMsg = (TextView) convertView
					.findViewById(R.id.tv_receiverMsgTime);
			holder.tv_receiverTimePic = (TextView) convertView
					.findViewById(R.id.tv_receiverTimePic);
			holder.iv_receiverPic = (NetworkImageView) convertView
					.findViewById(R.id.iv_receiverpic);

			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			// The holder rides on the view so the else branch can recover it without looking the
			// children up again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Own messages use the sender block and others use the receiver block; each branch hides
		// the opposite block because a recycled row may last have shown it.
		if (userMsgsList.get(position).getOwn_message().equals("1")) {
			if (userMsgsList.get(position).getType().equals("1")) { // For chat
				holder.ll_receiver.setVisibility(View.GONE);
				holder.ll_sender.setVisibility(View.VISIBLE);
				holder.rl_senderPic.setVisibility(View.GONE);
				holder.ll_senderLocationLayout.setVisibility(View.GONE);
				holder.ll_senderMsg.setVisibility(View.VISIBLE);
				holder.tv_senderMsg
						.setText(userMsgsList.get(position).getMessage());
				holder.tv_senderTimeMsg.setText(userMsgsList.get(position)
						.getTime());

				// Only own messages carry a delivery icon: a tick when getIs_sent is "1",
				// otherwise a clock, drawn to the right of the time text.
				if (userMsgsList.get(position).getIs_sent().equals("1")) {
					holder.tv_senderTimeMsg
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									activity.getResources().getDrawable(
											R.drawable.tick_white), null);
				} else {
					holder.tv_senderTimeMsg
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									activity.getResources().getDrawable(
											R.drawable.clock_white), null);
				}
			} else if (userMsgsList.get(position).getType().equals("2")) { // For
																			// image
				holder.ll_receiver.setVisibility(View.GONE);
				holder.ll_sender.setVisibility(View.VISIBLE);
				holder.ll_senderMsg.setVisibility(View.GONE);
				holder.ll_senderLocationLayout.setVisibility(View.GONE);
				holder.rl_senderPic.setVisibility(View.VISIBLE);
				holder.tv_senderTimePic.setText(userMsgsList.get(position)
						.getTime());

				if (userMsgsList.get(position).getIs_sent().equals("1")) {
					holder.tv_senderTimePic
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									activity.getResources().getDrawable(
											R.drawable.tick_white), null);
				} else {
					holder.tv_senderTimePic
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									activity.getResources().getDrawable(
											R.drawable.clock_white), null);
				}

				// Sent pictures are read from local storage by joining the chat photo base path
				// with the message text, which holds the file name rather than a URL.
				File imgFile = new File(
						TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS
								+ userMsgsList.get(position).getMessage());
				if (imgFile.exists()) {
					holder.iv_senderPic.setImageURI(Uri.fromFile(new File(
							TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS
									+ userMsgsList.get(position).getMessage())));
				} else {
					// a recycled row must not keep another message's picture
					holder.iv_senderPic.setImageDrawable(null);
				}
			} else if (userMsgsList.get(position).getType().equals("4")) { // For
																			// location
				holder.ll_receiver.setVisibility(View.GONE);
				holder.ll_sender.setVisibility(View.VISIBLE);
				holder.ll_senderMsg.setVisibility(View.GONE);
				holder.rl_senderPic.setVisibility(View.GONE);
				holder.ll_senderLocationLayout.setVisibility(View.VISIBLE);

				if (userMsgsList.get(position).getIs_sent().equals("1")) {
					// Location rows use the plain tick and clock drawables, while text and picture
					// rows use the white variants.
					holder.tv_sendingTimeMap
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									activity.getResources().getDrawable(
											R.drawable.chat_tick), null);
				} else {
					holder.tv_sendingTimeMap
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									activity.getResources().getDrawable(
											R.drawable.clock), null);
				}

				// The message holds the coordinates, which are turned into a static map URL; the
				// NetworkImageView fetches it through the shared loader and handles rows recycled
				// mid-download.
				holder.iv_senderMapPic.setImageUrl(
						getImageUrlFromLatLon(userMsgsList.get(position)
								.getMessage()), imageLoader);
				holder.tv_sendingTimeMap
						.setText(userMsgsList.get(position).getTime());
			}
		} else { // receiver
			// Received rows show no tick or clock, as delivery state is only tracked for own
			// messages.
			if (userMsgsList.get(position).getType().equals("1")) { // For chat
				holder.ll_receiver.setVisibility(View.VISIBLE);
				holder.ll_sender.setVisibility(View.GONE);
				holder.rl_receiverPic.setVisibility(View.GONE);
				holder.ll_receiverLocationLayout.setVisibility(View.GONE);
				holder.ll_receiverMsg.setVisibility(View.VISIBLE);
				holder.tv_receiverMsg
						.setText(userMsgsList.get(position).getMessage());
				holder.tv_receiverTimeMsg.setText(userMsgsList.get(position)
						.getTime());
			} else if (userMsgsList.get(position).getType().equals("2")) { // For
																			// image
				holder.ll_sender.setVisibility(View.GONE);
				holder.ll_receiver.setVisibility(View.VISIBLE);
				holder.ll_receiverMsg.setVisibility(View.GONE);
				holder.ll_receiverLocationLayout.setVisibility(View.GONE);
				holder.rl_receiverPic.setVisibility(View.VISIBLE);
				holder.tv_receiverTimePic.setText(userMsgsList.get(position)
						.getTime());
				// The message holds the remote image path; size parameters are appended so the
				// server returns a square thumbnail, e.g. with imageWidth 180 the URL ends in
				// "&w=180&h=180&zc=1".
				holder.iv_receiverPic
						.setImageUrl(
								TordaLiaConstants.BASE_PATH_FOR_TIMTHUMB_IMAGE
										+ userMsgsList.get(position)
												.getMessage()
										+ "&w="
										+ imageWidth
										+ "&h="
										+ imageWidth
										+ "&zc=1", imageLoader);
			} else if (userMsgsList.get(position).getType().equals("4")) { // For
																			// location
				holder.ll_sender.setVisibility(View.GONE);
				holder.ll_receiver.setVisibility(View.VISIBLE);
				holder.ll_receiverMsg.setVisibility(View.GONE);
				holder.rl_receiverPic.setVisibility(View.GONE);
				holder.ll_receiverLocationLayout.setVisibility(View.VISIBLE);

				holder.iv_receiverMapPic.setImageUrl(
						getImageUrlFromLatLon(userMsgsList.get(position)
								.getMessage()), imageLoader);
				holder.tv_receivingTimeMap.setText(userMsgsList.get(position)
						.getTime());
			}
		}

		// Setting date
		if (position > 0) {
			// The header is shown only when this row's date differs, ignoring case, from the
			// previous row's, so same-day messages share one header; for dates A, A, B rows 0 and
			// 2 show a header and row 1 hides it. This relies on the list being ordered so equal
			// dates are adjacent.
			if (userMsgsList
					.get(position)
					.getDate()
					.equalsIgnoreCase(userMsgsList.get(position - 1).getDate())) {
				holder.tv_date.setVisibility(View.GONE);
			} else {
				holder.tv_date.setVisibility(View.VISIBLE);
				holder.tv_date.setText(userMsgsList.get(position).getDate());
			}
		} else {
			holder.tv_date.setVisibility(View.VISIBLE);
			holder.tv_date.setText(userMsgsList.get(position).getDate());
		}

		// Listeners are reattached on every bind, so a recycled row always acts on its current
		// position; the position is final so the anonymous class can read it at click time.
		holder.rl_senderPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Checking for file in SD card
				File imgFile = new File(
						TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS
								+ userMsgsList.get(position).getMessage());
				// The full-screen activity gets only the file name under "image_uri", and is
				// opened only if the file is still on disk.
				if (imgFile.exists()) {
					activity.startActivity(new Intent(activity,
							ShowFullPicActivity.class).putExtra("image_uri",
							userMsgsList.get(position).getMessage()));
				} else {
					// Non-cancelable, so the single "Ok" button is the only way to close it.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							activity);
					alertDialogBuilder
							.setMessage("The file does not exist on your SD card!")
							.setCancelable(false)
							.setNegativeButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											alert.dismiss();
										}
									});

					alert = alertDialogBuilder.create();
					alert.show();
				}
			}
		});

		holder.rl_receiverPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Received pictures pass the remote path under "image_url" instead of "image_uri",
				// so the viewer can tell a remote image from a local file; the zero transitions
				// suppress the activity animation.
				activity.startActivity(new Intent(activity,
						ShowFullPicActivity.class).putExtra("image_url",
						userMsgsList.get(position).getMessage()));
				activity.overridePendingTransition(0, 0);
			}
		});

		holder.ll_senderLocationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message text is used directly as the maps destination, so it must already be
				// a "lat,lng" string, as in the map image URL.
				activity.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/?daddr="
								+ userMsgsList.get(position).getMessage())));
			}
		});

		holder.ll_receiverLocationLayout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://maps.google.com/?daddr="
										+ userMsgsList.get(position)
												.getMessage())));
					}
				});

		return convertView;
	}

	/**
	 * Returns image url of static map from latlon as center
	 */
	private String getImageUrlFromLatLon(String latlng) {
		// Builds a square static map centered on a large red marker at zoom 18; with mapImageWidth
		// 300 and latlng "12.3,45.6" the size part is "size=300x300" and the marker part is
		// "markers=size:large|color:red|12.3,45.6".
		String getMapURL = "http://maps.googleapis.com/maps/api/staticmap?" + // Url
				"zoom=18&" + // Parameter for initial zoom
				"size="
				+ mapImageWidth
				+ "x"
				+ mapImageWidth
				+ "&"
				+ // Image size
				"markers=size:large|color:red|" + // Marker related parameters
				latlng + "&" + // Parameter for latlng of location
				"sensor=false"; // Parameter required by gmaps

		return getMapURL;
	}

	/**
	 * Holds the child views found once per inflated row; all variants of both blocks live in the
	 * same layout, so one holder type serves every message type.
	 */
	static class ViewHolder {
		LinearLayout ll_sender, ll_receiver, ll_senderMsg, ll_receiverMsg,
				ll_senderLocationLayout, ll_receiverLocationLayout;

		RelativeLayout rl_senderPic, rl_receiverPic;

		TextView tv_senderMsg, tv_receiverMsg, tv_senderTimeMsg,
				tv_receiverTimeMsg, tv_senderTimePic, tv_receiverTimePic,
				tv_date, tv_sendingTimeMap, tv_receivingTimeMap;

		NetworkImageView iv_receiverPic, iv_senderMapPic, iv_receiverMapPic;

		ImageView iv_senderPic;
	}
}
