/*
 * Hosts a navigation drawer and one fragment container, and switches screens through callFragment,
 * which closes the drawer after every switch. All state lives in the "tordaLia" preferences: the
 * online flag drives the status toggle, the unread message and alert counts drive the drawer
 * counters and the launcher badge, and other flags record whether the push registration id reached
 * the server and whether the drawer tutorial has been shown. Registration, logout and
 * online/offline changes are Volley POST requests on the application-wide queue, and each sends
 * the stored user_id. Local broadcasts, listened to only between onResume and onPause, refresh the
 * counters or show the first tutorial screen.
 */
package com.belneza.tordalia;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.fragments.ConnectionsListFragment;
import com.tordalia.fragments.EditProfileFragment;
import com.tordalia.fragments.FeedsFragment;
import com.tordalia.fragments.FiltersFragment;
import com.tordalia.fragments.MessagesFragment;
import com.tordalia.fragments.OthersFragment;
import com.tordalia.fragments.TextBooksFragment;
import com.tordalia.utils.Badge;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * This is Home Activity that hosts multiple fragments, for eg feed, connections etc.
 */

public class HomeActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Reflects the "isOnline" preference. Its listener is detached while code reverts it, so a
	 * revert does not send a second status request.
	 */
	private ToggleButton tb_status;
	private TextView tv_msgsCount, tv_alertsCount;
	private LinearLayout drawer_list;
	private DrawerLayout drawerLayout;
	private SharedPreferences prefs;
	private ImageView iv_connections, iv_filters, iv_editProfile,
			iv_connectionList, iv_books, iv_others, iv_logout, iv_menu;
	private ImageView iv_msgs;
	/**
	 * Rebuilt on every toggle change and set to either the go-online or the go-offline endpoint.
	 */
	private String online_status_url = "";
	/**
	 * Not cancelable, so the user waits on it until the logout response or error dismisses it.
	 */
	private TransparentProgressDialog pDialog;
	private ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		prefs = getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		cd = new ConnectionDetector(HomeActivity.this);
		pDialog = new TransparentProgressDialog(HomeActivity.this);
		pDialog.setCancelable(false);

		// Must run after prefs, cd and pDialog are set, because it reads preferences and may start
		// the registration request straight away.
		initialise();

	}

	private void initialise() {

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

		drawer_list = (LinearLayout) findViewById(R.id.drawer_list);
		tb_status = (ToggleButton) findViewById(R.id.tb_status);
		tv_msgsCount = (TextView) findViewById(R.id.tv_msgsCount);
		tv_alertsCount = (TextView) findViewById(R.id.tv_alertsCount);

		iv_connections = (ImageView) findViewById(R.id.iv_connections);
		iv_filters = (ImageView) findViewById(R.id.iv_filters);
		iv_editProfile = (ImageView) findViewById(R.id.iv_editProfile);
		iv_connectionList = (ImageView) findViewById(R.id.iv_connectionList);
		iv_msgs = (ImageView) findViewById(R.id.iv_msgs);
		iv_books = (ImageView) findViewById(R.id.iv_textbook);
		iv_others = (ImageView) findViewById(R.id.iv_others);
		iv_logout = (ImageView) findViewById(R.id.iv_logout);

		// The launching intent picks the first screen. A connections notification wins over a
		// message notification, and anything else opens the feeds. The container is still empty
		// here, so callFragment adds the fragment without animation.
		if (getIntent().getBooleanExtra("fromConnectionsNotifications", false)) {

			callFragment(new ConnectionsListFragment(), "connectionsList");

		} else if (getIntent().getBooleanExtra("fromMsgNotification", false)) {

			callFragment(new MessagesFragment(), "messages");

		} else {
			callFragment(new FeedsFragment(), "feeds");
		}

		// The toggle is set before its listener is attached below, so syncing it from preferences
		// does not fire a status request.
		if (prefs.getBoolean("isOnline", false)) {

			tb_status.setChecked(true);
		} else {
			tb_status.setChecked(false);
		}
		setMsgsAndAlertsCount();
		
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
				
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				
				// Show the drawer tutorial only the first time the drawer is opened
				if(prefs.getBoolean("nav_drawer_open", true)){
					prefs.edit().putBoolean("nav_drawer_open",false).apply();
					showTutorialScreenDialogWithAnimation(R.drawable.tut2_bg);
				}

				// iv_menu is only set once openDrawer has been called. If the drawer is first
				// opened by swiping, it is null and the fade is skipped.
				if (iv_menu != null) {
					// Fades the menu icon out over 100 ms while the drawer is open. The close
					// handler fades it back in over 200 ms.
					ObjectAnimator.ofFloat(iv_menu, "alpha", 1, 0)
							.setDuration(100).start();
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				if (iv_menu != null) {
					ObjectAnimator.ofFloat(iv_menu, "alpha", 0, 1)
							.setDuration(200).start();
				}
			}
		});

		tb_status.setOnCheckedChangeListener(this);
		iv_connections.setOnClickListener(this);
		iv_filters.setOnClickListener(this);
		iv_editProfile.setOnClickListener(this);
		iv_connectionList.setOnClickListener(this);
		iv_msgs.setOnClickListener(this);
		iv_books.setOnClickListener(this);
		iv_others.setOnClickListener(this);
		iv_logout.setOnClickListener(this);
		
		// Registration is tried on every creation until a response sets the flag. An error leaves
		// the flag false, so the next creation tries again.
		if (!prefs.getBoolean("regid_delievered", false)) {

			setRegid();
		}

	}

	private void setRegid() {
		// Does nothing at all when offline. Any successful response marks delivery, and the body
		// is never inspected.
		if (cd.isConnectingToInternet()) {
			StringRequest strReq = new StringRequest(Request.Method.POST,
					TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_REGISTER_FOR_GCM, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							prefs.edit().putBoolean("regid_delievered", true)
									.apply();

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					// Evaluated when Volley builds the request body. A missing user_id or reg_id
					// is sent as an empty string.
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id",
							prefs.getString("user_id", ""));
					params.put("reg_id",
							prefs.getString("reg_id", ""));

					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// device_id is added only when the telephony service returns a non-null id.
					if (telephonyManager.getDeviceId() != null)
						params.put("device_id", telephonyManager.getDeviceId());

					return params;
				}
			};

			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			// Adding request to request queue
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_connections:
			callFragment(new FeedsFragment(), "feeds");
			break;
		case R.id.iv_filters:
			callFragment(new FiltersFragment(), "filters");
			break;
		case R.id.iv_editProfile:
			callFragment(new EditProfileFragment(), "editProfile");
			break;
		case R.id.iv_connectionList:
			// Clears the alert counter only when it is nonzero, so opening the list with no alerts
			// pushes no badge update.
			if (prefs.getInt("alerts_count", 0) > 0) {
				updateBadge(1);
			}
			callFragment(new ConnectionsListFragment(), "connectionsList");
			break;
		case R.id.iv_msgs:
			// Same rule for messages: updateBadge(0) clears only the message counter.
			if (prefs.getInt("msgs_count", 0) > 0) {
				updateBadge(0);
			}
			callFragment(new MessagesFragment(), "messages");
			break;
		case R.id.iv_textbook:
			callFragment(new TextBooksFragment(), "textBooks");
			break;
		case R.id.iv_others:
			callFragment(new OthersFragment(), "others");
			break;
		// Logout asks for confirmation first. Connectivity is checked when the user confirms, not
		// when the icon is tapped.
		case R.id.iv_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					HomeActivity.this);
			builder.setTitle("Logout");
			builder.setMessage("Are you sure you want to log out?");
			builder.setPositiveButton("Log Out",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (cd.isConnectingToInternet()) {

								logoutUser();
							} else {

								cd.showNoInternetDialog();
							}

						}
					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			builder.create().show();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the blocking progress dialog, posts the user id to the logout endpoint, and on success
	 * wipes the session before returning to MainActivity.
	 */
	protected void logoutUser() {

		if (!pDialog.isShowing()) {
			pDialog.show();
		}
		StringRequest strReq = new StringRequest(Request.Method.POST,
				TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_LOG_OUT, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							// "success" is compared as the string "1". Any other value shows the
							// server's "msg" text and keeps the user logged in.
							if (obj.getString("success").equals("1")) {

								pDialog.dismiss();
								// Keep the local message counter across the prefs reset
								int mine_database_msg_id = prefs.getInt(
										"mine_database_msg_count", 1);
								// apply updates the in-memory values at once, so the puts that
								// follow land on the already cleared preferences. The clear
								// removes user_id, isOnline, the counters and regid_delievered.
								prefs.edit().clear().apply();
								prefs.edit()
										.putInt("mine_database_msg_count",
												mine_database_msg_id).apply();

								prefs.edit().putBoolean("feed_screen_open",false).apply();
								// Stored as false because the drawer listener treats a missing key
								// as not yet shown. Without it the tutorial would reappear after
								// the next login.
								prefs.edit().putBoolean("nav_drawer_open",false).apply();
								startActivity(new Intent(HomeActivity.this,
										MainActivity.class));
								// Finishing keeps Back from returning to this screen after logout.
								finish();

							} else {
								pDialog.dismiss();
								Toast.makeText(HomeActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							// A body that is not JSON, or lacks "success" or "msg", ends here: the
							// dialog closes and nothing else happens.
							pDialog.dismiss();
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						Toast.makeText(HomeActivity.this, "There is a problem logging out right now, please try again later", Toast.LENGTH_LONG).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", prefs.getString("user_id", ""));

				return params;
			}
		};

		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		// Adding request to request queue
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);

	}

	/**
	 * The action depends on the fragment now in the container. If the container is empty, the
	 * fragment is added. If "feeds" is showing and "feeds" is requested, a fresh feed replaces it
	 * without animation, which reloads it. If a different tag is requested, for example "messages"
	 * over "feeds", it replaces the current one with the slide animations. If the same non-feed
	 * tag is requested, nothing happens and the new fragment is dropped. Tags are compared
	 * ignoring case.
	 */
	private void callFragment(Fragment fragment, String tag) {
		try {
			if (getFragmentManager()
					.findFragmentById(R.id.fragment_container) == null) {
				getFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container, fragment, tag).commit();

			} else if (getFragmentManager()
					.findFragmentById(R.id.fragment_container).getTag()
					.equalsIgnoreCase("feeds") && tag.equalsIgnoreCase("feeds")) {
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_container, fragment, tag)
						.commit();

			} else if (!getFragmentManager()
					.findFragmentById(R.id.fragment_container).getTag()
					.equalsIgnoreCase(tag)) {

				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.animator.slide_up,
								R.animator.scale_fade_out,
								R.animator.scale_fade_in,
								R.animator.slide_down)
						.replace(R.id.fragment_container, fragment, tag)
						.commit();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs in every case, including a failed transaction, so a drawer tap always closes the
		// drawer.
		closeDrawer();
	}

	/**
	 * Called with the fragment's menu icon, which the drawer listener then fades. The icon must be
	 * passed before the drawer opens for the fade to apply.
	 */
	public void openDrawer(ImageView iv_menu) {
		this.iv_menu = iv_menu;
		drawerLayout.openDrawer(drawer_list);

	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(drawer_list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both receivers are active only while the activity is in the foreground. Broadcasts sent
		// while it is paused are not delivered here.
		LocalBroadcastManager.getInstance(HomeActivity.this)
				.registerReceiver(alertsReceiver,
						new IntentFilter("update_alerts_count"));
		LocalBroadcastManager.getInstance(HomeActivity.this)
				.registerReceiver(showTutorialScreenReceiver,
						new IntentFilter("show_tutorial_screen"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(HomeActivity.this)
				.unregisterReceiver(alertsReceiver);
		LocalBroadcastManager.getInstance(HomeActivity.this)
				.unregisterReceiver(showTutorialScreenReceiver);
	}

	private BroadcastReceiver alertsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setMsgsAndAlertsCount();
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Chooses the endpoint from the new state. Checking the toggle targets go-online and
		// unchecking it targets go-offline.
		if (isChecked) {
			online_status_url = TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GO_ONLINE;
		} else {
			online_status_url = TordaLiaConstants.ACTION_BASE_URL + TordaLiaConstants.ACTION_GO_OFFLINE;
		}
		if (cd.isConnectingToInternet()) {
			changeOnlineSettings(online_status_url,isChecked);

		} else {
			cd.showNoInternetDialog();
			// Revert the toggle without re-entering this listener
			tb_status.setOnCheckedChangeListener(null);
			if (isChecked) {
				tb_status.setChecked(false);
			} else {
				tb_status.setChecked(true);
			}
			tb_status.setOnCheckedChangeListener(this);

		}
	}

	/**
	 * The "isOnline" preference changes only when the server answers with success "1", and it is
	 * set to the requested state.
	 */
	private void changeOnlineSettings(final String statusUrl,final boolean isOnline) {
		StringRequest strReq = new StringRequest(Request.Method.POST,
				statusUrl, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.getString("success").equals("1")) {
								if (isOnline) {
									prefs.edit().putBoolean("isOnline", true)
											.apply();
								} else {
									prefs.edit().putBoolean("isOnline", false)
											.apply();
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Revert the toggle without re-entering the listener
						tb_status.setOnCheckedChangeListener(null);
						// isOnline is the requested state, so its negation puts the toggle back
						// where it was before the tap.
						tb_status.setChecked(!isOnline);
						tb_status.setOnCheckedChangeListener(HomeActivity.this);
						Toast.makeText(HomeActivity.this, "There is a problem changing your status right now, please try again later", Toast.LENGTH_LONG).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", prefs.getString("user_id", ""));

				return params;
			}
		};

		strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
		// Adding request to request queue
		TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);

	}

	/**
	 * Each counter hides its view at zero and otherwise shows the number. For example, msgs_count
	 * 4 shows "4" and alerts_count 0 hides the alerts view. It is also called from the alerts
	 * broadcast and from updateBadge.
	 */
	protected void setMsgsAndAlertsCount() {
		try {
			if (prefs.getInt("msgs_count", 0) == 0) {
				tv_msgsCount.setVisibility(View.GONE);
			} else {
				tv_msgsCount.setVisibility(View.VISIBLE);
				tv_msgsCount.setText(String.valueOf(prefs.getInt(
						"msgs_count", 0)));
			}

			if (prefs.getInt("alerts_count", 0) == 0) {
				tv_alertsCount.setVisibility(View.GONE);
			} else {
				tv_alertsCount.setVisibility(View.VISIBLE);
				tv_alertsCount.setText(String.valueOf(prefs.getInt(
						"alerts_count", 0)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private BroadcastReceiver showTutorialScreenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The broadcast shows the first tutorial image. The first drawer opening shows the
			// second.
			showTutorialScreenDialogWithAnimation(R.drawable.tut1_bg);
		}
	};

	
    private void showTutorialScreenDialogWithAnimation(int res_id){

		try {
			// A transparent window background leaves only the tutorial image visible. Tapping the
			// image dismisses the dialog.
			final Dialog dialog = new Dialog(HomeActivity.this,R.style.PictureOptionDialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			ImageView iv_tutorial = (ImageView) getLayoutInflater().inflate(R.layout.dialog_tutorial_screen,null);
			iv_tutorial.setImageResource(res_id);
			iv_tutorial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dialog.dismiss();

				}
			});
			dialog.setContentView(iv_tutorial);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

    /**
     * An id of 0 clears the message counter and any other value clears the alert counter. The
     * drawer counters and the launcher badge are then refreshed to the remaining total. For
     * example, with 3 alerts and 2 messages, opening messages leaves a badge of 3.
     */
    private void updateBadge(int id) {
        try {

            if(id==0){
                prefs.edit().putInt("msgs_count",0).apply();
            } else {
                prefs.edit().putInt("alerts_count",0).apply();
            }
            setMsgsAndAlertsCount();


            // One manufacturer is served through the Badge helper, which updates the existing
            // badge record or, if none exists, saves a new one for MainActivity. Every other
            // device gets the broadcast below.
            if(Build.MANUFACTURER.equalsIgnoreCase("samsung")){
                try {
                    if (Badge.isBadgingSupported(HomeActivity.this))
                    {
                        Badge badge = Badge.getBadge(HomeActivity.this);
                        if (badge != null)
                        {

                            // The badge shows the sum of both counters, read after the reset
                            // above.
                            badge.mBadgeCount = prefs.getInt("alerts_count",0)+prefs.getInt("msgs_count",0);
                            badge.update(HomeActivity.this);
                        }
                        else
                        {
                            badge = new Badge();
                            badge.mPackage = getPackageName();
                            badge.mClass = "com.belneza.tordalia.MainActivity";
                            badge.mBadgeCount = prefs.getInt("alerts_count",0)+prefs.getInt("msgs_count",0);
                            badge.save(HomeActivity.this);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                // Sends the remaining total as message text in a badge-update broadcast aimed at
                // MainActivity of this package.
                Intent badgeIntent = new Intent();
                badgeIntent
                .setAction("com.sonyericsson.home.action.UPDATE_BADGE");
                badgeIntent
                .putExtra(
                        "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                        "com.belneza.tordalia.MainActivity");
                badgeIntent
                .putExtra(
                        "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
                        true);
                badgeIntent.putExtra(
                        "com.sonyericsson.home.intent.extra.badge.MESSAGE",
                        Integer.toString(prefs.getInt("alerts_count",0)+prefs.getInt("msgs_count",0)));
                badgeIntent
                .putExtra(
                        "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                        "com.belneza.tordalia");

                sendBroadcast(badgeIntent);
            }

        } catch (Exception e) {
        	e.printStackTrace();
        }


    }

}
