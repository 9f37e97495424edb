/*
 * Drives the social screens end to end under Robolectric: each test creates users and friendships
 * through call(...), logs one user in, builds the activities and clicks their views, then checks
 * what the screen shows, what the server returns and what the local DatabaseHandler holds. Server
 * replies arrive asynchronously, so every screen check goes through waitFor with the WAIT limit
 * instead of asserting right after a click. The static helpers at the end find rows by their
 * visible text and set up friendships, messages and screens. SocialRulesTest imports them as well,
 * so a change to them reaches both classes.
 */
package com.belneza.tordalia;

import static com.belneza.tordalia.ServiceTestHelper.call;
import static com.belneza.tordalia.ServiceTestHelper.logInAs;
import static com.belneza.tordalia.ServiceTestHelper.longPress;
import static com.belneza.tordalia.ServiceTestHelper.newUser;
import static com.belneza.tordalia.ServiceTestHelper.screenTexts;
import static com.belneza.tordalia.ServiceTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordalia.models.UserMessagesInfoBean;
import com.tordalia.utils.DatabaseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Connections, recent messages, new message, block and report. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	/**
	 * Time limit handed to every waitFor; SocialRulesTest imports it too, so changing it changes
	 * the worst case of both classes.
	 */
	static final long WAIT = 20000;

	/**
	 * Runs before every test, ahead of any call(...) or activity build, so each test starts with
	 * ServiceTestHelper's service started and the manifest permissions granted.
	 */
	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
	}

	/**
	 * Two pending requests (Basil with a message, Cleo without) and two accepted connections
	 * (Anna, Zeno) fill the requests tab; accepting Basil makes three connections, and rejecting
	 * Cleo leaves no requests.
	 */
	@Test
	public void connectionsRequestsAcceptRejectRemoveAndOpenProfile() throws Exception {
		// newUser returns the id used in calls; the screens show each user as the given name
		// followed by "Test".
		String me = newUser("Mara"), basil = newUser("Basil"), cleo = newUser("Cleo"), anna = newUser("Anna"),
				zeno = newUser("Zeno");
		// user1 sends the request and user2 receives it, the same order connect uses; Cleo's empty
		// message gives her row no quoted line in the expected texts.
		call("add_friend", "user1", basil, "user2", me, "message", "Hi from Basil");
		call("add_friend", "user1", cleo, "user2", me, "message", "");
		connect(me, zeno);
		connect(me, anna);
		logInAs(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.iv_connectionList).performClick();
		waitFor(() -> home.findViewById(R.id.lv_connections) != null, WAIT);
		ExpandableListView list = ((PullToRefreshExpandableListView) home.findViewById(R.id.lv_connections))
				.getRefreshableView();
		// Cleo sent the newest request, and the list fills only once the fetch answers.
		waitFor(() -> row(list, "Cleo Test") != null, WAIT);

		// the requests tab: the requests (newest first, with their message), then the new connections
		List<String> texts = screenTexts(home);
		// lastIndexOf picks the list's own "Requests" header over any earlier on-screen text
		// reading "Requests"; the slice ends at Zeno, the last new connection.
		assertEquals(List.of("Requests", "Cleo Test", "Basil Test", "'Hi from Basil'", "New Connections", "Anna Test",
				"Zeno Test"), texts.subList(texts.lastIndexOf("Requests"), texts.indexOf("Zeno Test") + 1));

		row(list, "Basil Test").findViewById(R.id.iv_accept).performClick();
		// An accepted request keeps its row but hides the accept icon, so the wait checks the icon
		// rather than the row.
		waitFor(() -> row(list, "Basil Test").findViewById(R.id.iv_accept).getVisibility() == View.GONE, WAIT);
		row(list, "Cleo Test").findViewById(R.id.iv_reject).performClick();
		waitFor(() -> row(list, "Cleo Test") == null, WAIT);
		JSONObject lists = call("get_friends_and_requests", "user_id", me);
		assertEquals(0, lists.getJSONArray("requests").length());
		// In this data the server lists Basil second among the friends, after Anna.
		assertEquals("Basil", lists.getJSONArray("friends").getJSONObject(1).getString("fname"));
		// Accepting also rewrites the profile JSON stored in the "tordaLia" preferences: three
		// connections, namely Anna, Zeno and Basil.
		assertEquals("3", new JSONObject(home.getSharedPreferences("tordaLia", 0).getString("profile", ""))
				.getString("connections_count"));

		// pull to refresh shows a request sent meanwhile
		String dora = newUser("Dora");
		call("add_friend", "user1", dora, "user2", me, "message", "");
		ServiceTestHelper.pull(home.findViewById(R.id.lv_connections));
		waitFor(() -> row(list, "Dora Test") != null, WAIT);

		// the connections tab: friends under their letters, A to Z
		home.findViewById(R.id.tv_all).performClick();
		// The connections tab leaves out pending requests, so Dora's row vanishing shows that the
		// tab has redrawn.
		waitFor(() -> row(list, "Dora Test") == null, WAIT);
		texts = screenTexts(home);
		// Friends sit under one-letter headers in A to Z order; the slice starts right after the
		// search field's "Search" text.
		assertEquals(List.of("A", "Anna Test", "B", "Basil Test", "Z", "Zeno Test"),
				texts.subList(texts.indexOf("Search") + 1, texts.indexOf("Zeno Test") + 1));

		// long press removes a connection
		row(list, "Zeno Test").performLongClick();
		// The long-press dialog reuses the tv_unblock view as its action, labelled Remove here.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Remove", ((TextView) dialog.findViewById(R.id.tv_unblock)).getText().toString());
		dialog.findViewById(R.id.tv_unblock).performClick();
		waitFor(() -> row(list, "Zeno Test") == null, WAIT);
		// Anna and Basil remain.
		assertEquals(2, call("get_friends_and_requests", "user_id", me).getJSONArray("friends").length());

		// a row opens the profile
		int annaAt = list.getPositionForView(row(list, "Anna Test"));
		list.performItemClick(row(list, "Anna Test"), annaAt, list.getItemIdAtPosition(annaAt));
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(OtherUserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(anna, profile.getStringExtra("user_id"));
	}

	/**
	 * Cal's two messages to Mara are the newest and unread, while Mara wrote the only message to
	 * Bea. So Cal's row comes first with a count of 2, and Bea's row has no count.
	 */
	@Test
	public void recentConversationsUnreadCountsRefreshDeleteAndOpenChat() throws Exception {
		String me = newUser("Mara"), bea = newUser("Bea"), cal = newUser("Cal");
		connect(me, bea);
		connect(me, cal);
		send(me, bea, "Hello Bea");
		send(cal, me, "Lunch?");
		send(cal, me, "Still on?");
		logInAs(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Puts one of Bea's messages into the local database, so the later deletion can be seen to
		// clear it there as well.
		new DatabaseHandler(home).addMessage(new UserMessagesInfoBean(1, null, me, bea, "Hello Bea", "1", "", "", "",
				"", "", "1", "1"));
		ListView list = messagesList(home);
		waitFor(() -> row(list, "Cal Test") != null, WAIT);

		// newest conversation first, its last message, and the unread count only where there is one
		assertEquals(List.of("2", "Cal Test", "Still on?"), texts(row(list, "Cal Test")).subList(1, 4));
		assertEquals(List.of("Bea Test", "Hello Bea"), texts(row(list, "Bea Test")).subList(1, 3));
		// Bea at position 2 after Cal means one list position comes before the rows; the refreshed
		// check below puts Bea at 1.
		assertEquals(2, list.getPositionForView(row(list, "Bea Test")));

		// pull to refresh brings Bea's answer up, with its count
		send(bea, me, "Hi Mara");
		ServiceTestHelper.pull(home.findViewById(R.id.lv_recentMsgs));
		waitFor(() -> row(list, "Hi Mara") != null, WAIT);
		// Bea's new unread reply makes hers the newest conversation, with a count of 1.
		assertEquals(List.of("1", "Bea Test", "Hi Mara"), texts(row(list, "Bea Test")).subList(1, 4));
		assertEquals(1, list.getPositionForView(row(list, "Bea Test")));

		// a row opens the chat with that friend
		View calRow = row(list, "Cal Test");
		list.performItemClick(calRow, list.getPositionForView(calRow), 0);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(cal, chat.getStringExtra("friend_id"));
		// The username extra carries only the first name.
		assertEquals("Cal", chat.getStringExtra("username"));

		// long press deletes the conversation, here and on the server
		row(list, "Bea Test").performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Delete Conversation", ((TextView) dialog.findViewById(R.id.tv_unblock)).getText().toString());
		dialog.findViewById(R.id.tv_unblock).performClick();
		waitFor(() -> row(list, "Bea Test") == null, WAIT);
		JSONArray recent = call("get_recent_messages", "user_id", me).getJSONArray("messages");
		assertEquals(1, recent.length());
		assertEquals(cal, recent.getJSONObject(0).getString("user_id"));
		assertEquals(0, new DatabaseHandler(home).getCountOfMessages(bea));
	}

	/**
	 * Ada and Cyd are picked from three connections; Bob must get nothing on the server or in the
	 * local store.
	 */
	@Test
	public void newMessageToPickedFriends() throws Exception {
		String me = newUser("Mara"), ada = newUser("Ada"), bob = newUser("Bob"), cyd = newUser("Cyd");
		connect(me, ada);
		connect(me, bob);
		connect(me, cyd);
		logInAs(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		messagesList(home);
		home.findViewById(R.id.iv_writeMsg).performClick();
		SendNewMessageActivity compose = Robolectric.buildActivity(SendNewMessageActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView friends = (ListView) compose.findViewById(R.id.lv_friends);
		// Waits for all three friends, because row only searches the children that are laid out.
		waitFor(() -> friends.getCount() == 3 && row(friends, "Bob Test") != null, WAIT);

		for (String name : new String[] { "Ada Test", "Cyd Test" })
			friends.performItemClick(row(friends, name), friends.getPositionForView(row(friends, name)), 0);
		((EditText) compose.findViewById(R.id.et_msg)).setText("Exam notes");
		compose.findViewById(R.id.tv_send).performClick();
		// The compose screen finishes after the send, so isFinishing marks the end of the request.
		waitFor(compose::isFinishing, WAIT);

		for (String friend : new String[] { ada, cyd }) {
			// Index 0 is the conversation with Mara, the only one each recipient has.
			JSONObject last = call("get_recent_messages", "user_id", friend).getJSONArray("messages").getJSONObject(0);
			assertEquals(me, last.getString("user_id"));
			assertEquals("Exam notes", last.getString("message"));
			List<UserMessagesInfoBean> stored = new DatabaseHandler(home).getAllMessagesOfFriend(friend);
			assertEquals("Exam notes", stored.get(0).getMessage());
		}
		assertEquals(0, call("get_recent_messages", "user_id", bob).getJSONArray("messages").length());
		assertEquals(0, new DatabaseHandler(home).getCountOfMessages(bob));
	}

	@Test
	public void blockFromChatThenBlockedListOpensProfileAndUnblocks() throws Exception {
		String me = newUser("Mara"), eve = newUser("Eve");
		connect(me, eve);
		send(eve, me, "Hey");
		logInAs(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ActivityController<ChatActivity> chat = openChat(home, "Eve Test");
		// The block action is reached by clicking tv_save and then tv_block, in that order.
		chat.get().findViewById(R.id.tv_save).performClick();
		chat.get().findViewById(R.id.tv_block).performClick();
		waitFor(chat.get()::isFinishing, WAIT);
		// The finished chat is taken through pause, stop and destroy, as Android would do after
		// finish.
		chat.pause().stop().destroy();
		assertTrue(ShadowToast.showedToast("Eve has been blocked"));
		// Blocking also ends the friendship on the server.
		assertEquals(0, call("get_friends_and_requests", "user_id", me).getJSONArray("friends").length());

		home.findViewById(R.id.iv_others).performClick();
		// The blocked-users entry exists only after the screen behind iv_others has loaded.
		waitFor(() -> home.findViewById(R.id.tv_blockedUsers) != null, WAIT);
		home.findViewById(R.id.tv_blockedUsers).performClick();
		BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) blocked.findViewById(R.id.lv_blockedUsers);
		waitFor(() -> row(list, "Eve Test") != null, WAIT);

		// Eve is the only row, so position 0 and id 0 are enough.
		list.performItemClick(row(list, "Eve Test"), 0, 0);
		Intent profile = shadowOf(blocked).getNextStartedActivity();
		assertEquals(OtherUserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(eve, profile.getStringExtra("user_id"));

		longPress(row(list, "Eve Test"));
		// A long press must open the unblock dialog and must not start a profile.
		assertNull(shadowOf(blocked).getNextStartedActivity());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_unblock).performClick();
		// The empty-list text shows once the last blocked user is gone.
		waitFor(() -> blocked.findViewById(R.id.tv_noBlockUserText).isShown(), WAIT);
		assertEquals(0, call("list_blocked_users", "user_id", me).getJSONArray("blocked_users").length());
	}

	// The blocked list, left while a request is pending: the fetch is sent again on return, and the unblock
	// still answers and closes its progress dialog
	@Test
	public void blockedListLeftWhileRequestsArePending() throws Exception {
		String me = newUser("Mara");
		// Eve is blocked directly on the server before the screen exists.
		call("block_user", "user1", me, "user2", newUser("Eve"));
		logInAs(me);
		ActivityController<BlockedUsersActivity> blocked = Robolectric.buildActivity(BlockedUsersActivity.class);
		// The first fetch is left unanswered while the screen is set up, paused and stopped; Eve's
		// row can only appear if restart and resume send it again.
		ServiceTestHelper.whileSilent(() -> blocked.setup().pause().stop());
		blocked.restart().resume();
		ListView list = (ListView) blocked.get().findViewById(R.id.lv_blockedUsers);
		waitFor(() -> row(list, "Eve Test") != null, WAIT);

		longPress(row(list, "Eve Test"));
		confirmAndLeaveWhilePending(blocked);
	}

	// Connections and recent messages when requests fail or are left: a failed connections fetch
	// gives the tabs back, and a deletion left pending still closes its progress dialog
	@Test
	public void failedOrLeftRequestsGiveTheScreenBack() throws Exception {
		String me = newUser("Mara"), bea = newUser("Bea");
		connect(me, bea);
		send(bea, me, "Hi Mara");
		logInAs(me);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		ServiceTestHelper.whileDown(() -> {
			home.findViewById(R.id.iv_connectionList).performClick();
			// The tab must come back enabled after the failure, which is why the check includes
			// isEnabled.
			waitFor(() -> home.findViewById(R.id.tv_all) != null && home.findViewById(R.id.tv_all).isEnabled(), WAIT);
			assertTrue(ShadowToast.showedToast("There is a problem loading connections right now, please try again later"));
		});

		// With the server back, the messages screen loads Bea's conversation, and its deletion is
		// then left pending.
		ListView list = messagesList(home);
		waitFor(() -> row(list, "Bea Test") != null, WAIT);
		row(list, "Bea Test").performLongClick();
		confirmAndLeaveWhilePending(controller);
	}

	@Test
	public void reportUserFromChat() throws Exception {
		String me = newUser("Mara"), fay = newUser("Fay");
		connect(me, fay);
		send(fay, me, "Buy followers");
		logInAs(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ChatActivity chat = openChat(home, "Fay Test").get();
		chat.findViewById(R.id.tv_save).performClick();
		chat.findViewById(R.id.tv_report).performClick();
		ReportUserActivity report = Robolectric.buildActivity(ReportUserActivity.class,
				shadowOf(chat).getNextStartedActivity()).setup().get();
		assertEquals("Fay", ((TextView) report.findViewById(R.id.tv_heading)).getText().toString());

		// The report reaches the server only as a printed line, so standard output is captured
		// while the clicks run.
		String served = serverOutput(() -> {
			report.findViewById(R.id.tv_spam).performClick();
			report.findViewById(R.id.tv_save).performClick();
			waitFor(report::isFinishing, WAIT);
		});
		// The printed line reads "REPORT user <reporter> reports user <reported>: <reason>".
		assertTrue(served.contains("REPORT user " + me + " reports user " + fay + ": Spam"));
		assertEquals("Thank you, we have received your report", ShadowToast.getTextOfLatestToast());
	}

	// Confirms the options dialog while the server does not answer and leaves the screen; the
	// request still ends and closes the progress dialog it showed
	static void confirmAndLeaveWhilePending(ActivityController<?> screen) throws Exception {
		ServiceTestHelper.whileSilent(() -> {
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_unblock).performClick();
			screen.pause().stop();
		});
		// Read after whileSilent returns: by then the confirmed request's progress dialog is the
		// latest one shown.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing(), WAIT);
	}

	// Accepts a request from b to a
	static void connect(String a, String b) throws Exception {
		// b sends and a accepts, so a is user1 in accept_friend.
		call("add_friend", "user1", b, "user2", a, "message", "");
		call("accept_friend", "user1", a, "user2", b);
	}

	static void send(String from, String to, String text) throws Exception {
		// Type "1" is a text message; SocialRulesTest shows type 1 rows with their text.
		// friend_ids carries one id here.
		call("send_message_multiple_android", "user_id", from, "friend_ids", to, "type", "1", "message", text);
	}

	// The messages screen from the drawer, and its list
	static ListView messagesList(HomeActivity home) throws InterruptedException {
		home.findViewById(R.id.iv_msgs).performClick();
		waitFor(() -> home.findViewById(R.id.lv_recentMsgs) != null, WAIT);
		// The PullToRefreshListView wrapper is unwrapped, because rows live in the inner ListView.
		return ((PullToRefreshListView) home.findViewById(R.id.lv_recentMsgs)).getRefreshableView();
	}

	// The chat opened from the friend's row of the messages screen
	static ActivityController<ChatActivity> openChat(HomeActivity home, String name) throws Exception {
		ListView list = messagesList(home);
		waitFor(() -> row(list, name) != null, WAIT);
		// The chat is built from the intent that the row click started. It is returned as a set-up
		// controller so callers can drive its lifecycle.
		list.performItemClick(row(list, name), list.getPositionForView(row(list, name)), 0);
		return Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	// What the stand-in (in this process) prints while the step runs
	static String serverOutput(ServiceTestHelper.Step step) throws Exception {
		// Every byte goes both to the previous System.out and to seen, so output stays visible
		// while it is captured; autoflush passes println output through at once.
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				seen.write(b);
			}
		}, true));
		try {
			step.run();
		} finally {
			// Restoring in finally means a failed assertion inside the step does not leave the
			// capturing stream installed.
			System.setOut(out);
		}
		// Decoded as UTF-8 in one go, after the step is over.
		return seen.toString("UTF-8");
	}

	// The list row showing the text, or null
	static View row(AbsListView list, String text) {
		// Only laid-out children are searched, so a row scrolled out reads as absent; the first
		// child with the exact text among its visible texts wins.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		return null;
	}

	// The texts a row shows
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden view adds nothing, and neither do its children; texts are gathered depth first
		// in child order.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
