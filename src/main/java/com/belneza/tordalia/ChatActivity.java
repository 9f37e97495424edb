/*
 * Runs one two-person chat screen: it shows the conversation stored in the local database, lets
 * the user send text, a gallery or camera photo, or the current location, and picks up new
 * messages through repeated server polls. Each outgoing message is first added to the list and
 * stored locally with a local id taken from the "mine_database_msg_count" preference counter. The
 * matching send method then posts every unsent row of that type: "1" for text, "2" for pictures,
 * "4" for locations. handleResponse marks the acknowledged ids as sent in memory and in the
 * database, clears that type's in-flight flag and starts sends for any rows still waiting. Polling
 * chains itself while the screen is not stopped, and onStop cancels the tagged requests; incoming
 * messages from polls and from the "BroadcastUserMsg" receiver are shown only when addMessage
 * accepts them.
 */
package com.belneza.tordalia;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.tordalia.adapters.ChatListAdapter;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.UserMessagesInfoBean;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.DatabaseHandler;
import com.tordalia.utils.TransparentProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity implements OnClickListener
{
	private ImageView								iv_back, iv_upload;
	private TextView								tv_send, tv_heading, tv_showProfile, tv_block, tv_flagReport, tv_more;
	private EditText								et_msg;
	private ListView								lv_chatList;
	private RelativeLayout							rl_moreOptions;
	private ChatListAdapter							adapter;
	/**
	 * Backs the adapter and keeps the newest message last: sends, polls and broadcasts append at
	 * the end, and earlier pages are inserted at index 0.
	 */
	private List<UserMessagesInfoBean>				userMsgsList			= new ArrayList<>();

	private Button									bt_loadEarlierMsgs;

	/**
	 * The batch last built by each send method; handleResponse reads the same array back to learn
	 * which local ids the answer confirms, so a batch must stay unchanged while its request is in
	 * flight.
	 */
	private JSONArray								messageArray, picArray, locationArray;

	private ConnectionDetector						cd;

	/**
	 * Tags poll and send requests so onStop can cancel them together; the block request is queued
	 * without it.
	 */
	private static final String						CHAT_REQUESTS_TAG		= "chat_requests_tag";

	/**
	 * Path of the chosen gallery image, or of the file the camera was told to write into;
	 * onSaveInstanceState keeps it across recreation.
	 */
	private String									picturePath;

	private SimpleDateFormat						sdf_date, sdf_time;

	private SharedPreferences						prefs;
	private Editor									editor;

	/**
	 * True while the gallery or camera is open over this screen, so onPause keeps the receiver
	 * registered and onStop leaves in_chat set.
	 */
	private Boolean									isMediaActivity			= false;
	/**
	 * In-flight flags, one per message type: while one is set, its send method returns without
	 * building or queuing anything, so at most one request per type is outstanding.
	 */
	private Boolean									isTextMsgArraySending	= false;
	/**
	 * Ends both the poll chain and the resend chain; set by onStop and by a server answer of
	 * success "2" or "3", and cleared again in onResume.
	 */
	private Boolean									isActivityStopped		= false;
	private Boolean									isPicSending			= false;
	private Boolean									isLocationArraySending	= false;
	/**
	 * When set after a send answer is handled, no further sends are started from that answer.
	 */
	private Boolean									isExceptionCaught		= false;

	/**
	 * Local ids confirmed by the latest successful send answer, handed to updateStatusWithIds.
	 */
	private List<Integer>							idsArray				= new ArrayList<>();

	private DatabaseHandler							handler;

	private Bitmap									bMapRotate;
	private File									file;

	/**
	 * JSON key under which each batch entry carries its local id; handleResponse reads this key
	 * back from the batch it sent.
	 */
	private static final String						MINE_DATABASE_MSG_ID	= "id";

	/**
	 * Name of the photo being sent, relative to LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS; getParams
	 * reads and encodes that file when the request body is built.
	 */
	private String									fileName				= "";
	private String									date					= "";
	private String									time					= "";
	private String									user_id					= "";
	private String									friend_id				= "";
	private String									msg						= "";
	private String									username				= "";

	/**
	 * Poll cursor: seeded from the id of the newest stored message, replaced by each successful
	 * poll answer's timestamp, and also stored with rows confirmed by a send answer.
	 */
	private String									timestamp				= "";

	/**
	 * Set while a gallery image is in the preview screen, so the gallery result itself sends
	 * nothing.
	 */
	private boolean									isPhotoPreview			= false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// Keeps the display on while the chat screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prefs = getSharedPreferences("tordaLia", MODE_PRIVATE);
		editor = prefs.edit();
		cd = new ConnectionDetector(ChatActivity.this);
		handler = new DatabaseHandler(ChatActivity.this);
		// Formats for the date and time strings stored with each outgoing message.
		sdf_date = new SimpleDateFormat("dd MMMM yyyy");
		sdf_time = new SimpleDateFormat("hh:mm a");

		// With no stored user_id the empty default is posted in every request.
		user_id = prefs.getString("user_id", "");

		// A missing extra leaves the empty default, so the chat is then keyed by an empty friend
		// id.
		if (getIntent().getStringExtra("friend_id") != null)
			friend_id = getIntent().getStringExtra("friend_id");

		if (getIntent().getStringExtra("username") != null)
			username = getIntent().getStringExtra("username");

		// the camera's file, when this screen was recreated while the camera was open
		if (savedInstanceState != null)
			picturePath = savedInstanceState.getString("picturePath");

		// Runs after the ids and username are read, because initialise and showUserMessages use
		// them.
		initialise();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the camera output path, so onActivityResult can still find the photo if the screen
		// is recreated while the camera is open.
		outState.putString("picturePath", picturePath);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initialise()
	{
		iv_upload = (ImageView) findViewById(R.id.iv_upload);

		// The layout's menu icon is reused as a back button; its id R.id.iv_menu routes the click
		// in onClick.
		iv_back = (ImageView) findViewById(R.id.iv_menu);
		iv_back.setImageResource(R.drawable.back_msg_black);

		tv_showProfile = (TextView) findViewById(R.id.tv_showProfile);
		tv_block = (TextView) findViewById(R.id.tv_block);
		tv_flagReport = (TextView) findViewById(R.id.tv_report);

		tv_send = (TextView) findViewById(R.id.tv_send);
		tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setText(username);

		// The layout's save text is reused as the More/Less toggle for the options panel; clicks
		// arrive in onClick as R.id.tv_save.
		tv_more = (TextView) findViewById(R.id.tv_save);
		tv_more.setVisibility(View.VISIBLE);
		tv_more.setText("More");
		et_msg = (EditText) findViewById(R.id.et_msg);
		rl_moreOptions = (RelativeLayout) findViewById(R.id.rl_moreOptions);
		lv_chatList = (ListView) findViewById(R.id.lv_msgsList);

		// Needs lv_chatList, which is looked up just above.
		showUserMessages();

		// Only recolours the send label; onClick separately ignores blank text.
		et_msg.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.toString().trim().length() > 0)
					tv_send.setTextColor(getResources().getColor(R.color.text_blue_color));
				else
					tv_send.setTextColor(getResources().getColor(R.color.text_black_color));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});

		iv_back.setOnClickListener(this);
		iv_upload.setOnClickListener(this);
		tv_more.setOnClickListener(this);
		tv_showProfile.setOnClickListener(this);
		tv_block.setOnClickListener(this);
		tv_flagReport.setOnClickListener(this);
		tv_send.setOnClickListener(this);
	}

	// method to show stored messages of this chat and resend unsent ones
	private void showUserMessages()
	{
		// Stored message count for this friend decides whether a list is loaded and whether paging
		// is offered.
		int count = handler.getCountOfMessages(friend_id);

		if (count != 0)
		{

			userMsgsList = handler.getAllMessagesOfFriend(friend_id);

			// With more than 30 stored messages a header button for earlier messages is added; it
			// is created only here, so bt_loadEarlierMsgs exists only in that case.
			if (count > 30)
			{
				bt_loadEarlierMsgs = (Button) getLayoutInflater().inflate(R.layout.activity_chat_load_more_messages, null);
				bt_loadEarlierMsgs.setOnClickListener(this);
				lv_chatList.addHeaderView(bt_loadEarlierMsgs);
			}
		}

		adapter = new ChatListAdapter(ChatActivity.this, userMsgsList);
		lv_chatList.setAdapter(adapter);

		// The id of the newest stored message seeds the poll cursor; with an empty list or a null
		// id the cursor stays empty.
		if (userMsgsList.size() > 0)
			if (userMsgsList.get(userMsgsList.size() - 1).getId() != null)
				timestamp = userMsgsList.get(userMsgsList.size() - 1).getId();

		// Rows left unsent earlier are retried per type when a connection is available; each send
		// method also checks its own in-flight flag.
		if (cd.isConnectingToInternet())
		{
			if (handler.getCountOfUnsentMsgsOfSpecificType(friend_id, "1") > 0)
				sendUserMessage();

			if (handler.getCountOfUnsentMsgsOfSpecificType(friend_id, "2") > 0)
				sendPicture();

			if (handler.getCountOfUnsentMsgsOfSpecificType(friend_id, "4") > 0)
				sendUserLocation();
		}
	}

	// method to poll server for user messages
	private void getUserMessagesList()
	{

		// Offline, no request is made and no retry is scheduled; the chain starts again from
		// onResume.
		if (cd.isConnectingToInternet())
		{

			// POSTs the user, the friend, the GMT offset and the current cursor, so the server can
			// answer with messages after that cursor.
			StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GET_USER_MESSAGES_LISTING_AFTER, new Response.Listener<String>()
			{

				@Override
				public void onResponse(String response)
				{
					handlePollingResponse(response);
				}
			}, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					// A failed poll is tried again after 3000 ms through pollAgain, unless the
					// screen has stopped.
					if (!isActivityStopped)
						lv_chatList.postDelayed(pollAgain, 3000);
				}
			})
			{
				@Override
				protected Map<String, String> getParams()
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", user_id);
					params.put("friend_id", friend_id);
					params.put("offset", TordaLiaApplicationGlobal.getGMT());
					params.put("timestamp", timestamp);

					return params;
				}
			};

			// The app-wide retry policy applies before Volley's error listener is reached.
			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());

			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq, CHAT_REQUESTS_TAG);
		}

	}

	// polls again a while after a failed poll; onStop drops it
	private final Runnable							pollAgain				= new Runnable()
																			{
																				@Override
																				public void run()
																				{
																					getUserMessagesList();
																				}
																			};

	/**
	 * Parses one poll answer: success "1" moves the cursor and stores the new messages, "2" and
	 * "3" show the server's msg and close the chat, and anything else only leads to the next poll.
	 */
	protected void handlePollingResponse(String response)
	{
		try
		{
			JSONObject jObject = new JSONObject(response);

			if (jObject.getString("success").equals("1"))
			{

				// The cursor moves before the messages are stored, so the next poll asks only for
				// later messages.
				timestamp = jObject.getString("timestamp");

				JSONArray jArray = jObject.getJSONArray("messages");

				if (jArray.length() > 0)
				{
					Gson gson = new Gson();

					for (int i = 0; i < jArray.length(); i++)
					{
						// Each array element is turned into a bean by Gson from its JSON text.
						UserMessagesInfoBean infobean = gson.fromJson(jArray.getString(i), UserMessagesInfoBean.class);

						// Each incoming message takes the next local id from the shared counter,
						// which advances only when addMessage accepts the row; with the counter at
						// 7, an accepted message is stored as 7 and the counter becomes 8, while a
						// rejected one leaves it at 7.
						infobean.setMine_databse_msg_id(prefs.getInt("mine_database_msg_count", 1));
						// Incoming messages count as sent, so they never join an outgoing batch.
						infobean.setIs_sent("1");

						if (handler.addMessage(infobean))
						{
							userMsgsList.add(infobean);
							adapter.notifyDataSetChanged();

							editor.putInt("mine_database_msg_count", prefs.getInt("mine_database_msg_count", 1) + 1).apply();
						}
					}
				}
			}

			else if (jObject.getString("success").equals("2"))
			{
				if (!isActivityStopped)
				{
					// Shows the server's own text before leaving the chat.
					Toast.makeText(ChatActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
					finishActivity();
				}

				// Set even if the screen had already stopped, so this answer never starts another
				// poll.
				isActivityStopped = true;
			}

			else if (jObject.getString("success").equals("3"))
			{
				if (!isActivityStopped)
				{
					Toast.makeText(ChatActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
					finishActivity();
				}

				isActivityStopped = true;
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Polls again right after every answer, including one that failed to parse, while the
		// screen runs; this call is what keeps the polling loop going.
		if (!isActivityStopped)

			getUserMessagesList();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		try
		{
			// Set first so that answers still being delivered start neither polls nor sends.
			isActivityStopped = true;
			TordaLiaApplicationGlobal.getInstance().getRequestQueue().cancelAll(CHAT_REQUESTS_TAG);
			// Drops a delayed retry that is still waiting.
			lv_chatList.removeCallbacks(pollAgain);
			// the cancelled sends answer no more: the next send or answer sends their rows again
			isTextMsgArraySending = false;
			isPicSending = false;
			isLocationArraySending = false;

			// Leaving for the gallery or camera keeps in_chat set, since the user comes back to
			// this chat.
			if (!isMediaActivity)
			{
				editor.putBoolean("in_chat", false);
				editor.putString("", friend_id);
				editor.apply();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.iv_menu:
				finishActivity();

				break;

			case R.id.tv_save:

				// The panel slides down from 1000 px above into place while the label changes to
				// Less.
				if (rl_moreOptions.getVisibility() == View.GONE)
				{
					rl_moreOptions.setVisibility(View.VISIBLE);

					ObjectAnimator showAnimator = ObjectAnimator.ofFloat(rl_moreOptions, "translationY", -1000, 0);
					showAnimator.setDuration(300).start();
					tv_more.setText("Less");
				}

				else
					hideMoreOptions();

				break;

			case R.id.tv_showProfile:

				hideMoreOptions();

				// Opens the friend's profile with the friend id as that screen's user_id.
				startActivity(new Intent(ChatActivity.this, OtherUserProfileActivity.class).putExtra("user_id", friend_id));
				overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
				break;

			case R.id.tv_report:
			{
				hideMoreOptions();

				Intent i = new Intent(ChatActivity.this, ReportUserActivity.class);
				i.putExtra("friend_id", friend_id);
				i.putExtra("username", username);
				startActivity(i);
				overridePendingTransition(R.anim.roller_on, R.anim.nothing);
				break;
			}

			case R.id.tv_block:
				hideMoreOptions();

				// A non-cancellable progress dialog stays up until the block request answers or
				// fails.
				if (cd.isConnectingToInternet())
				{
					final TransparentProgressDialog pDialog = new TransparentProgressDialog(ChatActivity.this);
					pDialog.setCancelable(false);
					pDialog.show();

					StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_BLOCK_USER, new Response.Listener<String>()
					{

						@Override
						public void onResponse(String response)
						{
							try
							{
								JSONObject jObject = new JSONObject(response);
								// For any parseable answer the server's msg is shown and the chat
								// closes; an unparseable one only dismisses the dialog.
								Toast.makeText(ChatActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
								pDialog.dismiss();

								finishActivity();
							}

							catch (Exception e)
							{
								pDialog.dismiss();
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError error)
						{
							pDialog.dismiss();
							Toast.makeText(ChatActivity.this, "There is a problem blocking user right now, please try again later", Toast.LENGTH_LONG).show();
						}
					})
					{
						@Override
						protected Map<String, String> getParams()
						{
							Map<String, String> params = new HashMap<String, String>();
							// user1 is the signed-in user read fresh from preferences, user2 the
							// friend.
							params.put("user1", prefs.getString("user_id", ""));
							params.put("user2", friend_id);

							return params;
						}
					};

					strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());

					// Queued without CHAT_REQUESTS_TAG, so onStop does not cancel it.
					TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
				}

				else
					cd.showNoInternetDialog();

				break;

			case R.id.iv_upload:

				showUploadOptionsDialog();

				break;

			case R.id.bt_loadEarlierMsgs:

				bt_loadEarlierMsgs.setText("Loading..");

				// Asks the database for a further page, passing the number of messages already
				// shown as the offset.
				ArrayList<UserMessagesInfoBean> tempList = handler.getPreviousMessagesOfFriend(friend_id, userMsgsList.size());

				if (tempList.size() > 0)
				{
					// Fewer than 20 returned rows removes the header button; 20 or more keeps it
					// for another tap.
					if (tempList.size() < 20)
						lv_chatList.removeHeaderView(bt_loadEarlierMsgs);

					// Remembers how far the first visible row sits from the top, so the view can
					// be restored after insertion.
					View v_scroll = lv_chatList.getChildAt(0);
					int top = (v_scroll == null) ? 0 : v_scroll.getTop();

					for (int i = 0; i < tempList.size(); i++)
					{
						// Inserting each row at index 0 reverses tempList's order: rows a, b, c
						// end up as c, b, a ahead of the messages already shown.
						userMsgsList.add(0, tempList.get(i));
					}

					adapter.notifyDataSetChanged();
					// Moves the selection by the number of inserted rows with the old offset, so
					// the view stays near the rows the user was reading instead of jumping.
					lv_chatList.setSelectionFromTop(tempList.size(), top);
				}
				else
					lv_chatList.removeHeaderView(bt_loadEarlierMsgs);

				// Restored in both branches, though the button may already be removed from the
				// list.
				bt_loadEarlierMsgs.setText("Load Earlier Messages");

				break;

			case R.id.tv_send:
				if (et_msg.getText().toString().trim().length() > 0)
				{
					// The raw text is sent, untrimmed; only the emptiness check trims.
					msg = et_msg.getText().toString();
					et_msg.setText("");

					Calendar c = Calendar.getInstance();
					date = sdf_date.format(c.getTime());
					time = sdf_time.format(c.getTime());

					// The bean carries the next local id, no server id, message type "1" and the
					// formatted date and time; the counter moves on only after the row is stored.
					UserMessagesInfoBean userMsg = new UserMessagesInfoBean(prefs.getInt("mine_database_msg_count", 1), null, user_id, friend_id, msg, "1", "", "", "", date, time, "1",
							"0");

					userMsgsList.add(userMsg);
					adapter.notifyDataSetChanged();
					lv_chatList.setSelection(userMsgsList.size() - 1);

					// Stored before sending because sendUserMessage builds its batch from unsent
					// rows in the database, not from the list.
					handler.addMessage(userMsg);

					editor.putInt("mine_database_msg_count", prefs.getInt("mine_database_msg_count", 1) + 1).apply();

					sendUserMessage();
				}
				break;

		}
	}

	private void hideMoreOptions()
	{
		// Slides the panel 1000 px up; it is hidden and the label reset only when the animation
		// ends.
		ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(rl_moreOptions, "translationY", 0, -1000);

		hideAnimator.addListener(new AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				rl_moreOptions.setVisibility(View.GONE);
				tv_more.setText("More");
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

		});

		hideAnimator.setDuration(300).start();
	}

	// method to show dialog to choose upload image options
	private void showUploadOptionsDialog()
	{
		final Dialog dialog = new Dialog(ChatActivity.this, R.style.PictureOptionDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		View view = getLayoutInflater().inflate(R.layout.dialog_chat_upload_options, null);

		view.findViewById(R.id.tv_gallery).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

				// Set before the picker starts, so the following onPause and onStop keep the
				// receiver and in_chat.
				isMediaActivity = true;

				Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, TordaLiaConstants.RESULT_LOAD_IMAGE);
			}
		});

		view.findViewById(R.id.tv_camera).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

				isMediaActivity = true;
				try
				{
					dialog.dismiss();
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					try
					{
						// The camera is told to write into a new file whose path is remembered for
						// onActivityResult.
						File f = setUpPhotoFile();
						picturePath = f.getAbsolutePath();

						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
					}

					catch (IOException e)
					{
						e.printStackTrace();
						// Without an output file the camera still starts, and a null picturePath
						// makes onActivityResult send nothing.
						picturePath = null;
					}

					startActivityForResult(takePictureIntent, TordaLiaConstants.CAMERA_REQUEST);
				}

				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		view.findViewById(R.id.tv_location).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

				// Location sharing needs no extra screen, so isMediaActivity stays unchanged.
				getMyLocation();
			}
		});

		view.findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.show();
	}

	// method to send user message
	private void sendUserMessage()
	{
		// Sends every unsent text row of this chat as one batch; handleResponse marks the batch as
		// sent or the error listener frees the flag.
		try
		{
			if (!(isTextMsgArraySending))
			{
				// Reads all unsent text rows from the database, so messages stored while a batch
				// was in flight go out together in the next one.
				ArrayList<UserMessagesInfoBean> unsentMsgsList = handler.getUnsentMessagesOfSpecificType(friend_id, "1");

				if (unsentMsgsList.size() > 0)
				{
					messageArray = new JSONArray();

					for (int i = 0; i < unsentMsgsList.size(); i++)
					{
						JSONObject jObject = new JSONObject();
						jObject.put(MINE_DATABASE_MSG_ID, unsentMsgsList.get(i).getMine_databse_msg_id());
						jObject.put("message", unsentMsgsList.get(i).getMessage());

						messageArray.put(jObject);
					}
				}

				if (messageArray != null && messageArray.length() > 0)
				{
					// Set before queuing; cleared in handleResponse or on error, and by onStop
					// when the request is cancelled.
					isTextMsgArraySending = true;

					StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_SEND_USER_MESSAGE, new Response.Listener<String>()
					{

						@Override
						public void onResponse(String response)
						{
							handleResponse(response, "1");
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError error)
						{
							// An error frees the flag but nothing retries by itself: the rows stay
							// unsent until the next text send, any successful send answer, or
							// reopening the chat.
							isTextMsgArraySending = false;
						}
					})
					{
						@Override
						protected Map<String, String> getParams()
						{
							Map<String, String> params = new HashMap<String, String>();

							params.put("user_id", user_id);
							params.put("friend_id", friend_id);
							params.put("type", "1");
							// The whole batch goes as one JSON array string of id and message
							// pairs.
							params.put("message", messageArray.toString());
							params.put("offset", TordaLiaApplicationGlobal.getGMT());

							return params;
						}
					};

					strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());

					TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq, CHAT_REQUESTS_TAG);
				}
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// method to send picture
	private void sendPicture()
	{
		// Sends one unsent picture per request, since the picture's file content travels in the
		// same request.
		try
		{

			if (!(isPicSending))
			{
				// Only the first unsent picture is taken; the rest follow through the resend chain
				// in handleResponse.
				ArrayList<UserMessagesInfoBean> unsentMsgsList = handler.getUnsentMessagesOfSpecificType(friend_id, "2");

				if (unsentMsgsList.size() > 0)
				{
					picArray = null;
					picArray = new JSONArray();

					JSONObject jObject = new JSONObject();
					jObject.put(MINE_DATABASE_MSG_ID, unsentMsgsList.get(0).getMine_databse_msg_id());
					jObject.put("message", unsentMsgsList.get(0).getMessage());

					picArray.put(jObject);

					// The message text of a picture row is its file name in the chat photos
					// directory.
					fileName = unsentMsgsList.get(0).getMessage();
				}

				if (picArray != null && picArray.length() > 0)
				{
					isPicSending = true;

					StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_SEND_USER_MESSAGE, new Response.Listener<String>()
					{

						@Override
						public void onResponse(String response)
						{
							handleResponse(response, "2");
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError error)
						{
							isPicSending = false;
						}
					})
					{
						@Override
						protected Map<String, String> getParams()
						{
							Map<String, String> params = new HashMap<String, String>();

							params.put("user_id", user_id);
							params.put("friend_id", friend_id);
							params.put("type", "2");
							params.put("message", picArray.toString());
							// The file is encoded when Volley asks for the params, not when
							// queued; an unreadable file sends an empty content string.
							params.put("content", getBase64String(fileName));
							params.put("offset", TordaLiaApplicationGlobal.getGMT());

							return params;
						}
					};

					strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());

					TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq, CHAT_REQUESTS_TAG);
				}
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// method to send user location
	private void sendUserLocation()
	{
		// Sends every unsent location row as one batch, in the same way as text.
		try
		{
			if (!(isLocationArraySending))
			{
				// Each location row's text is a "latitude,longitude" string built in
				// getMyLocation.
				ArrayList<UserMessagesInfoBean> unsentMsgsList = handler.getUnsentMessagesOfSpecificType(friend_id, "4");

				if (unsentMsgsList.size() > 0)
				{
					locationArray = new JSONArray();

					for (int i = 0; i < unsentMsgsList.size(); i++)
					{
						JSONObject jObject = new JSONObject();
						jObject.put(MINE_DATABASE_MSG_ID, unsentMsgsList.get(i).getMine_databse_msg_id());
						jObject.put("message", unsentMsgsList.get(i).getMessage());

						locationArray.put(jObject);
					}
				}

				if (locationArray != null && locationArray.length() > 0)
				{
					isLocationArraySending = true;

					StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_SEND_USER_MESSAGE, new Response.Listener<String>()
					{

						@Override
						public void onResponse(String response)
						{
							handleResponse(response, "4");
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError error)
						{
							isLocationArraySending = false;
						}
					})
					{
						@Override
						protected Map<String, String> getParams()
						{
							Map<String, String> params = new HashMap<String, String>();

							params.put("user_id", user_id);
							params.put("friend_id", friend_id);
							params.put("type", "4");
							params.put("message", locationArray.toString());
							params.put("offset", TordaLiaApplicationGlobal.getGMT());

							return params;
						}
					};

					strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());

					TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq, CHAT_REQUESTS_TAG);
				}
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// method to handle send message response
	protected void handleResponse(String response, String type)
	{
		// Handles a send answer for the given type: on success "1" every local id in that type's
		// last batch is marked sent in the list and in the database, then the type's flag is freed
		// and waiting rows are sent.
		try
		{
			JSONObject jObject = new JSONObject(response);

			if (jObject.getString("success").equals("1"))
			{
				try
				{
					// Holds only the ids of the batch confirmed by this answer.
					idsArray.clear();

					if (type.equals("1"))
					{
						// Each batch id is looked up from the end of the list, stopping at the
						// first row with that local id, and that row is marked sent.
						for (int i = 0; i < messageArray.length(); i++)
						{
							idsArray.add(messageArray.getJSONObject(i).getInt(MINE_DATABASE_MSG_ID));

							for (int j = userMsgsList.size() - 1; j >= 0; j--)
							{
								if (idsArray.get(i).equals(userMsgsList.get(j).getMine_databse_msg_id()))
								{
									UserMessagesInfoBean infobean = userMsgsList.get(j);

									infobean.setIs_sent("1");
									userMsgsList.set(j, infobean);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}

					if (type.equals("2"))
					{
						for (int i = 0; i < picArray.length(); i++)
						{
							idsArray.add(picArray.getJSONObject(i).getInt(MINE_DATABASE_MSG_ID));

							for (int j = userMsgsList.size() - 1; j >= 0; j--)
							{
								if (idsArray.get(i).equals(userMsgsList.get(j).getMine_databse_msg_id()))
								{
									UserMessagesInfoBean infobean = userMsgsList.get(j);

									infobean.setIs_sent("1");
									userMsgsList.set(j, infobean);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}

					if (type.equals("4"))
					{
						for (int i = 0; i < locationArray.length(); i++)
						{
							idsArray.add(locationArray.getJSONObject(i).getInt(MINE_DATABASE_MSG_ID));

							for (int j = userMsgsList.size() - 1; j >= 0; j--)
							{
								if (idsArray.get(i).equals(userMsgsList.get(j).getMine_databse_msg_id()))
								{
									UserMessagesInfoBean infobean = userMsgsList.get(j);

									infobean.setIs_sent("1");
									userMsgsList.set(j, infobean);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}

					// Writes the confirmed state for all batch ids to the database along with the
					// current poll cursor.
					handler.updateStatusWithIds(idsArray, timestamp);

					isExceptionCaught = false;
				}

				catch (Exception e)
				{
					isExceptionCaught = true;
					e.printStackTrace();
				}

				isExceptionCaught = false;

			}

			else if (jObject.getString("success").equals("2"))
			{
				if (!isActivityStopped)
				{
					Toast.makeText(ChatActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
					finishActivity();
				}

				isActivityStopped = true;
			}

			else if (jObject.getString("success").equals("3"))
			{
				if (!isActivityStopped)
				{
					Toast.makeText(ChatActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
					finishActivity();
				}

				isActivityStopped = true;
			}
		}

		catch (Exception e)
		{
			isExceptionCaught = true;
			e.printStackTrace();
		}

		// Frees the in-flight flag of the answered type, whatever the answer was.
		if (type.equals("1"))
			isTextMsgArraySending = false;

		else if (type.equals("2"))
			isPicSending = false;

		else if (type.equals("4"))
			isLocationArraySending = false;

		// Chains further batches: any type with unsent rows is sent, so an answer for pictures can
		// also start waiting text and location sends.
		if (!isActivityStopped)
		{
			if (!isExceptionCaught)

				if (handler.getCountOfUnsentMsgsOfSpecificType(friend_id, "1") > 0)
					sendUserMessage();

			if (!isExceptionCaught)

				if (handler.getCountOfUnsentMsgsOfSpecificType(friend_id, "2") > 0)
					sendPicture();

			if (!isExceptionCaught)

				if (handler.getCountOfUnsentMsgsOfSpecificType(friend_id, "4") > 0)
					sendUserLocation();
		}
	}

	// method to read a stored chat photo and encode it as a base64 string
	protected String getBase64String(String filename)
	{
		String base64String = "";

		try
		{
			// A missing or unreadable file leaves the empty string, which is then sent as the
			// content.
			byte[] b = FileUtils.readFileToByteArray(new File(TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS + filename));
			base64String = Base64.encodeToString(b, Base64.NO_WRAP);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return base64String;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		try
		{
			// Returning from any started screen clears the flag, so later pauses unregister the
			// receiver again.
			isMediaActivity = false;

			try
			{
				if (resultCode == RESULT_OK)
				{
					if (requestCode == TordaLiaConstants.RESULT_LOAD_IMAGE)
					{
						Uri selectedImage = data.getData();
						String[] filePathColumn =
						{ MediaStore.Images.Media.DATA };

						// The gallery URI is resolved to a file path through the MediaStore DATA
						// column.
						Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
						cursor.close();

						// The preview screen decides: the picture is sent only when it returns
						// with RESULT_OK.
						isPhotoPreview = true;
						startActivityForResult(new Intent(ChatActivity.this, PhotoPreviewActivity.class).putExtra("picturepath", picturePath), TordaLiaConstants.RESULT_PREVIEW_IMAGE);
					}

					// camera photo is sent without preview
					else if (requestCode == TordaLiaConstants.CAMERA_REQUEST)
					{
						isPhotoPreview = false;
					}

					// A preview result sends the same picturePath chosen from the gallery.
					if (requestCode == TordaLiaConstants.RESULT_PREVIEW_IMAGE)
					{
						isPhotoPreview = false;
					}

					// Gallery results set isPhotoPreview and send nothing here; camera and preview
					// results clear it and send picturePath; a cancelled screen sends nothing.
					if (!isPhotoPreview)
						if (picturePath != null)
							doSamplingAndSend(picturePath);
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void doSamplingAndSend(String picturepath)
	{
		// Decodes the photo at a reduced size, turns it upright from its EXIF orientation, saves
		// it as a JPEG in the chat photos directory, stores a picture row and starts sendPicture.
		try
		{
			// If EXIF can't be read the orientation stays 0, which matches none of the rotations
			// below.
			int orientation = 0;
			try
			{
				ExifInterface exif = new ExifInterface(picturepath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}

			catch (IOException e)
			{
				e.printStackTrace();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the dimensions into options, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picturepath, options);
			int width = (int) getResources().getDimension(R.dimen.chat_list_picture_width);

			// The target is a square with chat_list_picture_width pixels per side;
			// calculateInSampleSize picks the power of two that still keeps both sides above it.
			options.inSampleSize = calculateInSampleSize(options, width, width);

			options.inJustDecodeBounds = false;
			bMapRotate = BitmapFactory.decodeFile(picturepath, options);

			// rotating bitmap
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				bMapRotate = Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth(), bMapRotate.getHeight(), matrix, true);
			}

			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(270);
				bMapRotate = Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth(), bMapRotate.getHeight(), matrix, true);
			}

			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(180);
				bMapRotate = Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth(), bMapRotate.getHeight(), matrix, true);
			}

			// A failed decode leaves nothing stored and nothing sent.
			if (bMapRotate != null)
			{
				file = getTempFile(bMapRotate);

				// The temp JPEG is copied under its own name into the chat photos directory; that
				// name becomes the message text and is what getBase64String reads back.
				FileUtils.copyFile(file, new File(TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS + file.getName()));

				// adding data to local database
				Calendar c = Calendar.getInstance();
				date = sdf_date.format(c.getTime());
				time = sdf_time.format(c.getTime());

				// Same layout as a text row, but with the file name as text and type "2".
				UserMessagesInfoBean userMsg = new UserMessagesInfoBean(prefs.getInt("mine_database_msg_count", 1), null, user_id, friend_id, file.getName(), "2", "", "", "", date,
						time, "1", "0");

				userMsgsList.add(userMsg);
				adapter.notifyDataSetChanged();
				lv_chatList.setSelection(userMsgsList.size() - 1);

				// Stored before sendPicture, which reads its picture from the unsent rows in the
				// database.
				handler.addMessage(userMsg);

				editor.putInt("mine_database_msg_count", prefs.getInt("mine_database_msg_count", 1) + 1).apply();

				sendPicture();
			}

		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Doubles the sample size while both halved sides divided by it stay above the requested size;
	 * for 4000x3000 with 200x200 it goes 2, 4, 8 and stops, as 1500/8 = 187 is not above 200, so
	 * the decode is 500x375.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The receiver stays registered while the gallery or camera is open, so broadcast messages
		// are still stored meanwhile.
		if (!isMediaActivity)
			unregisterReceiver(receiver);

	}

	/**
	 * Takes a message delivered with action "BroadcastUserMsg" in the "userMsg" extra, gives it
	 * the next local id, and shows it only if the database accepts it.
	 */
	private BroadcastReceiver	receiver	= new BroadcastReceiver()
									{

										@Override
										public void onReceive(Context context, Intent intent)
										{
											UserMessagesInfoBean userMsg = new UserMessagesInfoBean();
											userMsg = (UserMessagesInfoBean) intent.getSerializableExtra("userMsg");

											// The counter advances only for an accepted row, as in
											// polling.
											userMsg.setMine_databse_msg_id(prefs.getInt("mine_database_msg_count", 1));

											if (handler.addMessage(userMsg))
											{
												userMsgsList.add(userMsg);
												adapter.notifyDataSetChanged();

												editor.putInt("mine_database_msg_count", prefs.getInt("mine_database_msg_count", 1) + 1).apply();
											}
										}
									};

	@Override
	protected void onResume()
	{
		super.onResume();
		// Marks this chat as the one in front while the screen is visible.
		editor.putBoolean("in_chat", true);
		editor.putString("", friend_id);
		editor.apply();

		isActivityStopped = false;

		// Starts the poll chain; each answer then triggers the next poll.
		if (!isActivityStopped)
			getUserMessagesList();

		// The register overload with an export flag exists from API 33; RECEIVER_NOT_EXPORTED
		// accepts the broadcast only from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, new IntentFilter("BroadcastUserMsg"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter("BroadcastUserMsg"));
	}

	// method to get and send user location
	private void getMyLocation()
	{
		// Uses the last location held by the app-wide global; without one the user is sent to the
		// location settings instead.
		if (TordaLiaApplicationGlobal.getLocation() != null)
		{
			Location location = TordaLiaApplicationGlobal.getLocation();

			Calendar c = Calendar.getInstance();
			date = sdf_date.format(c.getTime());
			time = sdf_time.format(c.getTime());

			// The text is "latitude,longitude" from the two doubles, e.g. "12.5,77.25".
			UserMessagesInfoBean userMsg = new UserMessagesInfoBean(prefs.getInt("mine_database_msg_count", 1), null, user_id, friend_id, location.getLatitude() + "," + location.getLongitude(),
					"4", "", "", "", date, time, "1", "0");

			userMsgsList.add(userMsg);
			adapter.notifyDataSetChanged();
			lv_chatList.setSelection(userMsgsList.size() - 1);

			// Stored before sending because sendUserLocation batches unsent rows from the
			// database.
			handler.addMessage(userMsg);

			editor.putInt("mine_database_msg_count", prefs.getInt("mine_database_msg_count", 1) + 1).apply();

			sendUserLocation();
		}

		else
			showSettingsAlert();
	}

	private void showSettingsAlert()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatActivity.this);

		alertDialog.setTitle("Enable location settings");
		// The dialog closes only through one of its two buttons.
		alertDialog.setCancelable(false);
		alertDialog.setMessage("You should enable your location settings for sharing your location..!!");

		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	// method to set up temporarily photo file
	private File setUpPhotoFile() throws IOException
	{
		File imageF = null;
		// Without mounted external storage no file is made and null is returned.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// The temp file goes into the parent directory of LOCAL_STORAGE_BASE_PATH_FOR_PHOTOS.
			File storageDir = new File(TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_PHOTOS).getParentFile();
			// mkdirs returns false for a directory that already exists, so the exists check tells
			// that case apart from a real failure.
			if (storageDir != null && !storageDir.mkdirs() && !storageDir.exists())
			{
				Log.d("CameraSample", "failed to create directory");
				imageF = null;
			}
			else
			{
				// With user "5" and friend "9" the prefix is "IMG_" plus the current millis and
				// "_59"; createTempFile then adds its own unique part before ".jpg".
				String timeStamp = System.currentTimeMillis() + "_" + user_id + friend_id;
				String imageFileName = "IMG_" + timeStamp;

				imageF = File.createTempFile(imageFileName, ".jpg", storageDir);
			}
		}
		else
			Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
		return imageF;
	}

	public File getTempFile(Bitmap bmp)
	{
		try
		{
			// Writes the bitmap as a JPEG at quality 85 into a unique file in the app cache.
			File returnFile = File.createTempFile("IMG_", ".jpg", getCacheDir());
			OutputStream fOut = new FileOutputStream(returnFile);

			bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();

			// A copy is also added to the device's image collection.
			MediaStore.Images.Media.insertImage(getContentResolver(), returnFile.getAbsolutePath(), returnFile.getName(), returnFile.getName());

			return returnFile;
		}

		catch (java.lang.OutOfMemoryError e)
		{
			e.printStackTrace();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Any failure, out of memory included, returns null.
		return null;
	}

	// method to finish activity
	@SuppressLint("NewApi")
	private void finishActivity()
	{
		// A chat opened from a message notification starts HomeActivity as a fresh task, clearing
		// the old one, so leaving the chat lands on the home screen.
		if (getIntent().getBooleanExtra("fromMsgNotification", false))
		{
			startActivity(new Intent(ChatActivity.this, HomeActivity.class).putExtra("fromMsgNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
			overridePendingTransition(0, 0);
		}

		else
		{
			finish();
			// Otherwise the chat slides out to the right.
			overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);
		}
	}

	@Override
	public void onBackPressed()
	{
		// finishActivity still runs after the default back handling, so a chat opened from a
		// notification leads to HomeActivity with the right animation.
		super.onBackPressed();
		finishActivity();

	}
}
