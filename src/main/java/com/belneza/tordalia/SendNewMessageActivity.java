/*
 * Lets the user tick friends in a multiple-choice list and send one typed message to all of them
 * in a single POST, then stores a copy per friend in the local database and closes. Friends come
 * from the list cached in TordaLiaApplicationGlobal, which is shown at once when present and then
 * refreshed from the server and shown again. showFriends keeps friendNames (the adapter's rows)
 * and friendsList in the same order, so a checked row position picks the bean at that index. A
 * send validates the picks and the text, posts them, and calls saveSentMessages only after the
 * server reports success.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.MyFriendsInfoBean;
import com.tordalia.models.UserMessagesInfoBean;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.DatabaseHandler;
import com.tordalia.utils.TransparentProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// New message: one message sent to one or more friends picked from the friends list
public class SendNewMessageActivity extends Activity implements View.OnClickListener
{
	private ImageView iv_back;
	private TextView tv_heading, tv_send, tv_noFriends;
	private EditText et_msg;
	private ListView lv_friends;
	private ArrayAdapter<String> adapter;
	/**
	 * This is the adapter's own backing list, so showFriends clears and refills this instance
	 * rather than replacing it.
	 */
	private List<String> friendNames = new ArrayList<String>();
	/**
	 * Index i here is row i of friendNames; showFriends points it at the globally cached list.
	 */
	private List<MyFriendsInfoBean> friendsList = new ArrayList<MyFriendsInfoBean>();

	private ConnectionDetector cd;
	private SharedPreferences prefs;
	private DatabaseHandler handler;
	/**
	 * Used only by saveSentMessages to stamp stored rows; "hh:mm a" is a 12-hour clock with a
	 * marker, for example "03:07 PM".
	 */
	private SimpleDateFormat sdf_date, sdf_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_new_message);
		prefs = getSharedPreferences("tordaLia", MODE_PRIVATE);
		cd = new ConnectionDetector(SendNewMessageActivity.this);
		handler = new DatabaseHandler(SendNewMessageActivity.this);
		// Same patterns as the chat keeps for its own rows
		sdf_date = new SimpleDateFormat("dd MMMM yyyy");
		sdf_time = new SimpleDateFormat("hh:mm a");
		// Must run before showFriends, which needs lv_friends and adapter to exist.
		initialise();

		// show the friends already fetched right away, if any
		if (TordaLiaApplicationGlobal.getMyFriendsList() != null)
			showFriends();

		// Runs even when a cached list was just shown, so the rows are refreshed from the server.
		fetchFriends();
	}

	private void initialise()
	{
		iv_back = (ImageView) findViewById(R.id.iv_menu);
		iv_back.setImageResource(R.drawable.back_msg_black);
		iv_back.setVisibility(View.VISIBLE);

		tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setText("New Message");

		tv_noFriends = (TextView) findViewById(R.id.tv_noFriends);
		tv_send = (TextView) findViewById(R.id.tv_send);
		et_msg = (EditText) findViewById(R.id.et_msg);

		lv_friends = (ListView) findViewById(R.id.lv_friends);
		// Without a choice mode getCheckedItemPositions returns nothing, and onClick could never
		// find a pick.
		lv_friends.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<String>(SendNewMessageActivity.this, R.layout.sendnewmessage_friends_row_layout, friendNames);
		lv_friends.setAdapter(adapter);

		et_msg.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Only a colour cue: tv_send stays clickable, and onClick checks for empty text
				// again.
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
		tv_send.setOnClickListener(this);
	}

	// Getting the user's friends
	private void fetchFriends()
	{
		// Offline with a cached list does nothing, and the cached rows stay on screen without a
		// dialog.
		if (cd.isConnectingToInternet())
		{
			final TransparentProgressDialog pDialog = new TransparentProgressDialog(SendNewMessageActivity.this);
			pDialog.setCancelable(false);
			// the dialog only when there is nothing to show yet
			if (TordaLiaApplicationGlobal.getMyFriendsList() == null)
				pDialog.show();

			StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_LIST_FRIENDS, new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					// Dismissed in both callbacks whether or not it was shown; dismissing first
					// keeps a parse error from leaving it up.
					pDialog.dismiss();
					try
					{
						JSONObject jObject = new JSONObject(response);

						// A missing "success" or "friends" key throws JSONException, which is
						// printed and leaves the list as it was.
						if (jObject.getString("success").equals("1"))
						{
							JSONArray jArray = jObject.getJSONArray("friends");
							List<MyFriendsInfoBean> myFriendsList = new ArrayList<MyFriendsInfoBean>();
							Gson gson = new Gson();

							// Each element is read back as a JSON string and parsed by Gson into
							// one bean.
							for (int i = 0; i < jArray.length(); i++)
								myFriendsList.add(gson.fromJson(jArray.getString(i), MyFriendsInfoBean.class));

							// Cached so the next opening of this screen can show friends before
							// the request returns.
							TordaLiaApplicationGlobal.setMyFriendsList(myFriendsList);
							showFriends();
						}
						else
							Toast.makeText(SendNewMessageActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					pDialog.dismiss();
					Toast.makeText(SendNewMessageActivity.this, "There is a problem getting connections right now, please try again later", Toast.LENGTH_LONG).show();
				}
			})
			{
				@Override
				protected Map<String, String> getParams()
				{
					Map<String, String> params = new HashMap<String, String>();
					// An empty string is sent when no user_id has been stored.
					params.put("user_id", prefs.getString("user_id", ""));
					return params;
				}
			};

			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
		}
		else if (TordaLiaApplicationGlobal.getMyFriendsList() == null)
			cd.showNoInternetDialog();
	}

	// Filling the list from the kept friends; picks are cleared since the rows may have changed
	private void showFriends()
	{
		friendsList = TordaLiaApplicationGlobal.getMyFriendsList();
		friendNames.clear();

		for (int i = 0; i < friendsList.size(); i++)
			friendNames.add(friendsList.get(i).getName());

		lv_friends.clearChoices();
		adapter.notifyDataSetChanged();

		if (friendsList.size() > 0)
		{
			tv_noFriends.setVisibility(View.GONE);
			lv_friends.setVisibility(View.VISIBLE);
		}
		else
		{
			lv_friends.setVisibility(View.GONE);
			tv_noFriends.setVisibility(View.VISIBLE);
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

			case R.id.tv_send:
				// Positions never set read as false, so for friends A, B, C with rows 0 and 2
				// ticked, the picks are A and C.
				SparseBooleanArray checked = lv_friends.getCheckedItemPositions();
				List<MyFriendsInfoBean> pickedFriends = new ArrayList<MyFriendsInfoBean>();

				for (int i = 0; i < friendsList.size(); i++)
					if (checked != null && checked.get(i))
						pickedFriends.add(friendsList.get(i));

				// Checks run in this order: at least one pick, then non-blank text, then
				// connectivity.
				if (pickedFriends.size() == 0)
					Toast.makeText(SendNewMessageActivity.this, "Please select at least one connection", Toast.LENGTH_LONG).show();
				else if (et_msg.getText().toString().trim().length() == 0)
					Toast.makeText(SendNewMessageActivity.this, "Please write a message", Toast.LENGTH_LONG).show();
				else if (cd.isConnectingToInternet())
					sendMessage(pickedFriends, et_msg.getText().toString());
				else
					cd.showNoInternetDialog();

				break;

			default:
				break;
		}
	}

	// Sending the message to every picked friend
	private void sendMessage(final List<MyFriendsInfoBean> pickedFriends, final String msg)
	{
		final TransparentProgressDialog pDialog = new TransparentProgressDialog(SendNewMessageActivity.this);
		// Not cancelable, so the dialog blocks further taps on Send until the request ends.
		pDialog.setCancelable(false);
		pDialog.show();

		StringRequest strReq = new StringRequest(Request.Method.POST, TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_SEND_MESSAGE_MULTIPLE, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				pDialog.dismiss();
				try
				{
					JSONObject jObject = new JSONObject(response);

					if (jObject.getString("success").equals("1"))
					{
						// Local copies are written only on success, before the screen closes.
						saveSentMessages(pickedFriends, msg);
						finishActivity();
					}
					else
						Toast.makeText(SendNewMessageActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				pDialog.dismiss();
				Toast.makeText(SendNewMessageActivity.this, "There is a problem sending message right now, please try again later", Toast.LENGTH_LONG).show();
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				// Ids are comma-joined in pick order, so ids "12" and "40" become "12,40".
				List<String> friendIds = new ArrayList<String>();

				for (int i = 0; i < pickedFriends.size(); i++)
					friendIds.add(pickedFriends.get(i).getId());

				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", prefs.getString("user_id", ""));
				params.put("friend_ids", TextUtils.join(",", friendIds));
				params.put("type", "1");
				params.put("message", msg);
				params.put("offset", TordaLiaApplicationGlobal.getGMT());
				return params;
			}
		};

		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
	}

	// Keeping the sent message in each friend's chat, as the chat keeps its own; the server has it already
	private void saveSentMessages(List<MyFriendsInfoBean> pickedFriends, String msg)
	{
		// One timestamp is taken, so every friend's copy gets the same date and time.
		Calendar c = Calendar.getInstance();
		String date = sdf_date.format(c.getTime());
		String time = sdf_time.format(c.getTime());
		String user_id = prefs.getString("user_id", "");

		for (int i = 0; i < pickedFriends.size(); i++)
		{
			// The row id comes from the "mine_database_msg_count" counter, which starts at 1 when
			// absent.
			UserMessagesInfoBean userMsg = new UserMessagesInfoBean(prefs.getInt("mine_database_msg_count", 1), null, user_id, pickedFriends.get(i).getId(), msg, "1", "", "", "", date, time, "1",
					"1");

			handler.addMessage(userMsg);

			// apply updates the in-memory preferences at once, so the next iteration reads the new
			// value; with the counter at 5 and three friends, the rows get 5, 6 and 7 and the
			// counter ends at 8.
			prefs.edit().putInt("mine_database_msg_count", prefs.getInt("mine_database_msg_count", 1) + 1).apply();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through the same exit animation as the back icon.
		finishActivity();
	}

	private void finishActivity()
	{
		finish();
		// Called right after finish so the closing uses roller_off instead of the default
		// transition.
		overridePendingTransition(R.anim.nothing, R.anim.roller_off);
	}
}
