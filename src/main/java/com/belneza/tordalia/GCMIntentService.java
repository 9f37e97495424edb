package com.belneza.tordalia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.tordalia.models.UserMessagesInfoBean;
import com.tordalia.utils.Badge;
import com.tordalia.utils.DatabaseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Handles push messages, routing on the "type" extra: "3" is a chat message, "4" is a friend
 * listing a book, and "1" or "2" is a connection alert. Unread totals are kept in the "tordaLia"
 * preferences and shown on the launcher badge.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    private DatabaseHandler handler;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @Override
    protected void onError(Context context, String msg) {
    }

    @Override
    protected void onMessage(Context context, Intent msg) {
        try {
            // A message without "type" is dropped entirely: no counter change, no broadcast and no
            // badge update.
            if (msg.getStringExtra("type") != null) {
                // These fields must be set before dispatch because sendUserMsgNotification reads
                // prefs, editor and handler from them.
                handler = new DatabaseHandler(context);
                prefs = getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
                editor = prefs.edit();
                if (msg.getStringExtra("type").equals("3")) {
                    // The unread-message count rises before the payload is parsed, so it still
                    // rises if parsing later fails.
                    int msgs_count = prefs.getInt("msgs_count", 0);
                    msgs_count++;
                    editor.putInt("msgs_count", msgs_count).apply();
                    sendUserMsgNotification(context, msg.getStringExtra("message"), msg.getStringExtra("msg"));
                } else if (msg.getStringExtra("type").equals("4")) {
                    sendFriendListedABookNotification(context, msg.getStringExtra("msg"), msg.getStringExtra("friend_id"));
                } else if (msg.getStringExtra("type").equals("1") ||
                        msg.getStringExtra("type").equals("2")) {
                    int alerts_count = prefs.getInt("alerts_count", 0);
                    alerts_count++;
                    editor.putInt("alerts_count", alerts_count).apply();
                    sendConnectionsNotification(context, msg.getStringExtra("msg"));
                }
                // This is sent after the counters are written, so receivers read the new values.
                // Any typed message sends it, including unknown types.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_alerts_count"));


                if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    try {
                        if (Badge.isBadgingSupported(context)) {
                            Badge badge = Badge.getBadge(context);
                            if (badge != null) {
                                // The badge shows the sum of both counters; for example, 3 alerts
                                // and 2 messages give 5.
                                badge.mBadgeCount = prefs.getInt("alerts_count", 0) + prefs.getInt("msgs_count", 0);
                                badge.update(context);
                            } else {
                                // With no stored badge record, one is created that points at
                                // MainActivity.
                                Badge newBadge = new Badge();
                                newBadge.mPackage = context.getPackageName();
                                newBadge.mClass = "com.belneza.tordalia.MainActivity";
                                newBadge.mBadgeCount = prefs.getInt("alerts_count", 0) + prefs.getInt("msgs_count", 0);
                                newBadge.save(context);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent it = new Intent();
                    it.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
                    it.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", "com.belneza.tordalia.MainActivity");
                    it.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
                    // The Sony home badge expects the count as a string.
                    it.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", Integer.toString(prefs.getInt("alerts_count", 0) + prefs.getInt("msgs_count", 0)));
                    it.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", "com.belneza.tordalia");
                    sendBroadcast(it);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendFriendListedABookNotification(Context context, String msgTitle, String friend_id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, OtherUserProfileActivity.class);
        intent.putExtra("fromFriendListedABookNotification", true);
        intent.putExtra("user_id", friend_id);
        // FLAG_UPDATE_CURRENT replaces the extras of the existing request-code-0 intent, so the
        // latest friend_id is opened.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(context)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(msgTitle)
                .setSmallIcon(getNotificationIcon())
                .setTicker(msgTitle)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build();
        // Notification id 0 is shared with connection alerts, so each replaces the other on
        // screen.
        mNotificationManager.notify(0, n);
        lightUpScreen(context);

    }

    private void lightUpScreen(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = isScreenOn(powerManager);
            if (!isScreenOn) {
                //noinspection deprecation
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "zircle");
                // The 10 s timeout caps the hold. ACQUIRE_CAUSES_WAKEUP turns the screen on, and
                // ON_AFTER_RELEASE keeps it lit briefly after the immediate release.
                wakeLock.acquire(10000);
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isScreenOn(PowerManager powerManager) {
        // isInteractive exists from API 20; older devices use the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            //noinspection deprecation
            return powerManager.isScreenOn();
        }

    }

    private void sendConnectionsNotification(Context context, String msgTitle) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("fromConnectionsNotifications", true);
        // With flags 0, an existing matching PendingIntent is kept unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);

        Notification n = new NotificationCompat.Builder(context)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(msgTitle)
                .setSmallIcon(getNotificationIcon())
                .setTicker(msgTitle)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build();
        mNotificationManager.notify(0, n);
        lightUpScreen(context);

    }


    /**
     * msgDetail must be JSON with friend_id, id, message, type, createdOn, fname, lname and
     * own_message. A missing key throws, and the catch below means nothing is stored or shown.
     */
    private void sendUserMsgNotification(Context context, String msgDetail, String msgTitle) {
        try {
            JSONObject jObject = new JSONObject(msgDetail);
            String friend_id = jObject.getString("friend_id");
            // The date and time strings come from the device clock on receipt, in the default
            // locale, not from createdOn.
            Calendar c = Calendar.getInstance();

            // While chatting with this friend, the message goes straight to the open chat by
            // broadcast. It is neither stored nor notified.
            if (prefs.getBoolean("in_chat", false) && !prefs.getString("", "").equals("") && friend_id.equalsIgnoreCase(prefs.getString("", ""))) {
                Intent intent = new Intent("BroadcastUserMsg");
                // Local id 0 is used because this bean is not persisted.
                UserMessagesInfoBean detailsObject = new UserMessagesInfoBean(0,
                        jObject.getString("id"),
                        prefs.getString("user_id", ""),
                        jObject.getString("friend_id"),
                        jObject.getString("message"),
                        jObject.getString("type"),
                        jObject.getString("createdOn"),
                        jObject.getString("fname"),
                        jObject.getString("lname"),
                        new SimpleDateFormat("dd MMMM yyyy").format(c.getTime()),
                        new SimpleDateFormat("hh:mm a").format(c.getTime()),
                        jObject.getString("own_message"),
                        "1");

                intent.putExtra("userMsg", detailsObject);
                sendBroadcast(intent);
            } else {

                // The local id comes from mine_database_msg_count, starting at 1. It only advances
                // after a successful insert, so a failed insert reuses the id.
                if (handler.addMessage(new UserMessagesInfoBean(prefs.getInt("mine_database_msg_count", 1),
                        jObject.getString("id"),
                        prefs.getString("user_id", ""),
                        jObject.getString("friend_id"),
                        jObject.getString("message"),
                        jObject.getString("type"),
                        jObject.getString("createdOn"),
                        jObject.getString("fname"),
                        jObject.getString("lname"),
                        new SimpleDateFormat("dd MMMM yyyy").format(c.getTime()),
                        new SimpleDateFormat("hh:mm a").format(c.getTime()),
                        jObject.getString("own_message"),
                        "1"))) {

                    editor.putInt("mine_database_msg_count",
                            prefs.getInt("mine_database_msg_count", 1) + 1).apply();

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("friend_id", friend_id);
                    intent.putExtra("username", jObject.getString("fname"));
                    intent.putExtra("fromMsgNotification", true);
                    // friend_id must parse as an int, or the catch skips the notification after
                    // the row is already stored. Using it as the request code gives each friend a
                    // separate PendingIntent.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(friend_id),
                            intent, 0);

                    Notification n = new NotificationCompat.Builder(context)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(msgTitle)
                            .setSmallIcon(getNotificationIcon())
                            .setTicker(msgTitle)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true).build();
                    // One notification per friend: a newer message replaces that friend's previous
                    // one.
                    mNotificationManager.notify(Integer.parseInt(friend_id), n);
                    lightUpScreen(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.v("registrationId", registrationId);
        prefs = context.getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
        // The registration id is kept under "reg_id".
        prefs.edit().putString("reg_id", registrationId).apply();
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    private int getNotificationIcon() {
        // Lollipop and later use ic_notif; older versions use app_icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_notif;
        } else {
            return R.drawable.app_icon;
        }
    }
}
