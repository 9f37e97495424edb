/*
 * Drives push handling end to end: each test makes the web-service stub log a push through a real
 * API call, picks it out with lastPushTo, and hands it to GCMBroadcastReceiver through deliver,
 * which runs the GCMIntentService the receiver starts until that service stops itself. The tests
 * then check the messages DatabaseHandler stored, the single posted notification and the intent it
 * opens, broadcasts to an open ChatActivity, and the counters in the "tordaLia" preferences. setUp
 * must run first, because it stores a logged-in session for me, the user every push here is
 * addressed to.
 */
package com.belneza.tordalia;

import static com.belneza.tordalia.ServiceTestHelper.call;
import static com.belneza.tordalia.ServiceTestHelper.newUser;
import static com.belneza.tordalia.ServiceTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.tordalia.models.UserMessagesInfoBean;
import com.tordalia.stub.WebServiceStub;
import com.tordalia.utils.DatabaseHandler;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes as the push service delivers them to GCMBroadcastReceiver, taken from the stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	private Application app;
	private String me, friend;

	@Before
	public void setUp() throws Exception {
		// startStub starts the server only once per JVM, so pushes from earlier tests stay in its
		// log; lastPushTo therefore reads from the newest end.
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
		app = RuntimeEnvironment.getApplication();
		me = newUser("Ann");
		friend = newUser("Bea");
		ServiceTestHelper.logInAs(me);
	}

	@Test
	public void chatMessagePushIsStoredNotifiedAndCounted() throws Exception {
		connect(friend, me);
		// The home screen is already showing when the push arrives, so the badge assertion checks
		// that a live screen was updated.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		sendText(friend, me, "Are you at the library?");
		deliver(lastPushTo(me));

		List<UserMessagesInfoBean> stored = new DatabaseHandler(app).getAllMessagesOfFriend(friend);
		assertEquals(1, stored.size());
		assertEquals("Are you at the library?", stored.get(0).getMessage());
		Intent opens = onlyNotificationIntent();
		assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(friend, opens.getStringExtra("friend_id"));
		assertShows(home.findViewById(R.id.tv_msgsCount), "1");
	}

	@Test
	public void chatMessagePushGoesToTheOpenChatWithThatFriend() throws Exception {
		connect(friend, me);
		// With a chat open on the sender, the push is expected to go to that screen as a broadcast
		// instead of a notification.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("friend_id", friend).putExtra("username", "Bea")).setup().get();
		sendText(friend, me, "I am outside");
		deliver(lastPushTo(me));

		Intent handed = null;
		// Keeps the last matching broadcast, so any earlier one sent during the test does not
		// decide the result.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("BroadcastUserMsg".equals(sent.getAction()))
				handed = sent;
		assertNotNull(handed);
		assertEquals("I am outside", ((UserMessagesInfoBean) handed.getSerializableExtra("userMsg")).getMessage());
		assertEquals(0, shadowOf(notifications()).size());
		// waitFor keeps idling the main looper so the chat's receiver can run and the text can
		// reach the screen.
		waitFor(() -> ServiceTestHelper.screenTexts(chat).contains("I am outside"), 10000);
	}

	@Test
	public void friendRequestPushCountsAndOpensTheConnectionsList() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		call("add_friend", "user1", friend, "user2", me, "message", "");
		deliver(lastPushTo(me));

		assertShows(home.findViewById(R.id.tv_alertsCount), "1");
		Intent opens = onlyNotificationIntent();
		assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
		// Building an activity from the notification's own intent checks where a tap on it really
		// leads.
		HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, opens).setup().get();
		waitFor(() -> opened.getFragmentManager().findFragmentByTag("connectionsList") != null, 10000);
	}

	@Test
	public void friendListedABookPushOpensTheirProfile() throws Exception {
		connect(me, friend);
		call("post_textbook", "user_id", friend, "subject_code", "CHEM101", "title", "General Chemistry", "price", "30");
		deliver(lastPushTo(me));

		Intent opens = onlyNotificationIntent();
		assertEquals(OtherUserProfileActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(friend, opens.getStringExtra("user_id"));
		OtherUserProfileActivity profile = Robolectric.buildActivity(OtherUserProfileActivity.class, opens).setup().get();
		waitFor(() -> String.join(" ", ServiceTestHelper.screenTexts(profile)).contains("Bea"), 10000);
	}

	// Rules the job rests on

	@Test
	public void pushTypeRouting() throws Exception {
		// A push with no type or an unknown type must post nothing and count nothing.
		deliver(Map.of("msg", "no type"));
		deliver(Map.of("type", "7", "msg", "unknown type"));
		assertEquals(0, shadowOf(notifications()).size());
		// The sum is zero only when both counters are still zero.
		assertEquals(0, prefs().getInt("alerts_count", 0) + prefs().getInt("msgs_count", 0));

		// an accepted request counts as an alert too
		call("add_friend", "user1", me, "user2", friend, "message", "");
		call("accept_friend", "user1", friend, "user2", me);
		deliver(lastPushTo(me));
		// Here me sent the request, so the last push to me is the acceptance, and its type is "2".
		assertEquals("2", lastPushTo(me).get("type"));
		assertEquals(1, prefs().getInt("alerts_count", 0));
		assertEquals(HomeActivity.class.getName(), onlyNotificationIntent().getComponent().getClassName());

		// a chat push counts before its payload is read: one that can't be read is counted, not stored
		deliver(Map.of("type", "3", "msg", "Bea: hi", "message", "{}"));
		assertEquals(1, prefs().getInt("msgs_count", 0));
		assertEquals(0, new DatabaseHandler(app).getCountOfMessages(friend));
	}

	@Test
	public void chatPushesGetOneNotificationPerFriendAndFreshLocalIds() throws Exception {
		// A third user gives a second sender, so notifications can be checked per friend.
		String other = newUser("Cleo");
		connect(friend, me);
		connect(other, me);
		sendText(friend, me, "first");
		deliver(lastPushTo(me));
		sendText(friend, me, "second");
		deliver(lastPushTo(me));
		sendText(other, me, "third");
		deliver(lastPushTo(me));

		// Three pushes from two friends leave two notifications, one for each friend.
		assertEquals(2, shadowOf(notifications()).size());
		assertEquals(2, new DatabaseHandler(app).getCountOfMessages(friend));
		assertEquals(1, new DatabaseHandler(app).getCountOfMessages(other));
		// The preference defaults to 1 here and ends at 4 after three stored messages, so each
		// stored message takes the next local id: 1, 2, 3, 4.
		assertEquals(4, prefs().getInt("mine_database_msg_count", 1));
		assertEquals(3, prefs().getInt("msgs_count", 0));
	}

	/** Hands the push's data to the manifest's receiver, and runs the service it starts. */
	private void deliver(Map<String, String> data) throws Exception {
		// The receive action plus the package category matches a push delivery; each data entry
		// becomes a string extra.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (Map.Entry<String, String> e : data.entrySet())
			push.putExtra(e.getKey(), e.getValue());
		new GCMBroadcastReceiver().onReceive(app, push);
		// Fails unless the receiver's next started service is GCMIntentService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
		// buildService only creates the service, so the start command is sent by hand, and the
		// next line waits until the service calls stopSelf.
		service.onStartCommand(started, 0, 1);
		waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000);
		// The condition holds at once, so this call only idles the main looper once more, running
		// whatever the service posted before it stopped.
		waitFor(() -> true, 1000);
	}

	private static Map<String, String> lastPushTo(String userId) throws Exception {
		// userId is turned into a string for comparison; an AssertionError is thrown if no logged
		// push matches.
		List<WebServiceStub.Push> pushes = ServiceTestHelper.startStub().pushes();
		for (int i = pushes.size() - 1; i >= 0; i--)
			if (userId.equals("" + pushes.get(i).userId))
				return pushes.get(i).data;
		throw new AssertionError("no push to " + userId);
	}

	private static void connect(String from, String to) throws Exception {
		call("add_friend", "user1", from, "user2", to, "message", "");
		call("accept_friend", "user1", to, "user2", from);
	}

	private static void sendText(String from, String to, String text) throws Exception {
		// The text is put into the JSON unescaped, so it must not hold quotes or backslashes; the
		// message id is the text's hashCode, and the stub must answer success "1".
		assertEquals("1", call("send_message_android", "user_id", from, "friend_id", to, "type", "1",
				"message", "[{\"id\":\"" + text.hashCode() + "\",\"message\":\"" + text + "\"}]").getString("success"));
	}

	private Intent onlyNotificationIntent() {
		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		// Exactly one notification must be posted; the intent saved in its PendingIntent is what a
		// tap would start.
		assertEquals(1, posted.size());
		return shadowOf(posted.get(0).contentIntent).getSavedIntent();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void assertShows(View count, String text) {
		// A hidden badge can still hold text, so visibility is checked before the text.
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals(text, ((TextView) count).getText().toString());
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; this is the same file that logInAs writes.
		return app.getSharedPreferences("tordaLia", 0);
	}
}
