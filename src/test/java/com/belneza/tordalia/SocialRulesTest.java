/*
 * Checks, one at a time, the rules under the social screens. Some tests give
 * ConnectionsListFragment and RecentMsgsListAdapter hand-made data; others push the compose,
 * report and blocked-user screens into their refusals. Results are read from list adapters,
 * toasts, dialogs, popups and the server's printed output. Users, friendships, the wait limit and
 * the row and text lookups come from SocialJobsTest and ServiceTestHelper, so rows are read
 * exactly as in that class.
 */
package com.belneza.tordalia;

import static com.belneza.tordalia.ServiceTestHelper.call;
import static com.belneza.tordalia.ServiceTestHelper.logInAs;
import static com.belneza.tordalia.ServiceTestHelper.newUser;
import static com.belneza.tordalia.ServiceTestHelper.waitFor;
import static com.belneza.tordalia.SocialJobsTest.WAIT;
import static com.belneza.tordalia.SocialJobsTest.connect;
import static com.belneza.tordalia.SocialJobsTest.row;
import static com.belneza.tordalia.SocialJobsTest.serverOutput;
import static com.belneza.tordalia.SocialJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.tordalia.adapters.RecentMsgsListAdapter;
import com.tordalia.fragments.ConnectionsListFragment;
import com.tordalia.models.MessagesInfoBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The rules that connections, messages, blocking and reporting rest on. */
@RunWith(RobolectricTestRunner.class)
public class SocialRulesTest {

	/**
	 * The same preparation as SocialJobsTest, run before each test.
	 */
	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
	}

	// Friends group under the upper-cased first letter, requests come before new connections, each
	// tab has its own empty text, search narrows the shown tab by name, only connections can be
	// removed, and the quick-scroll strip pops up the letter of the part of the list touched
	@Test
	public void connectionsListSectionsSearchLongPressAndQuickScroll() throws Exception {
		// A new user has no connections, so the requests tab starts with its empty text.
		HomeActivity home = connectionsOf(newUser("Mara"));
		TextView empty = (TextView) home.findViewById(R.id.tv_noConnectionsText);
		waitFor(empty::isShown, WAIT);
		assertEquals("You have no new requests.", empty.getText().toString());
		home.findViewById(R.id.tv_all).performClick();
		assertEquals("You have no connections yet.", empty.getText().toString());

		ConnectionsListFragment fragment = (ConnectionsListFragment) home.getFragmentManager()
				.findFragmentByTag("connectionsList");
		ExpandableListView list = list(home);
		// setListData takes requests, new connections and friends in that order; "alan" and "Anna"
		// both fall under A, and "bo" under B.
		fragment.setListData(rows("n", "Ivy", "Ian"), rows("y", "Jon"), rows("y", "alan", "Anna", "bo", "Carl"));
		assertEquals(List.of("A:2", "B:1", "C:1"), sections(list));
		((EditText) home.findViewById(R.id.et_search)).setText("CARL");
		assertEquals(List.of("C:1"), sections(list));
		home.findViewById(R.id.tv_mutual).performClick();
		assertEquals(List.of("Requests:2", "New Connections:1"), sections(list));

		// A part with no rows is left out rather than shown with 0.
		fragment.setListData(rows("n"), rows("y", "Jon"), rows("y", "Jon"));
		assertEquals(List.of("New Connections:1"), sections(list));
		fragment.setListData(rows("n", "Ivy"), rows("y"), rows("y", "Jon"));
		assertEquals(List.of("Requests:1"), sections(list));
		home.findViewById(R.id.tv_all).performClick();
		assertEquals(List.of("J:1"), sections(list));

		// on the requests tab a pending request has no long-press action, a new connection offers Remove
		home.findViewById(R.id.tv_mutual).performClick();
		fragment.setListData(rows("n", "Ivy"), rows("y", "Jon"), rows("y", "alan", "Jon", "Zak"));
		waitFor(() -> row(list, "Jon Test") != null, WAIT);
		// The latest dialog is the same before and after the press, so a pending request opens
		// none.
		Dialog before = ShadowDialog.getLatestDialog();
		row(list, "Ivy Test").performLongClick();
		assertSame(before, ShadowDialog.getLatestDialog());
		row(list, "Jon Test").performLongClick();
		assertEquals("Remove", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_unblock)).getText()
				.toString());
		// Cancel closes the dialog without removing Jon.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();

		// the strip, on the connections tab: A, alan, J, Jon, Z, Zak
		home.findViewById(R.id.tv_all).performClick();
		View strip = home.findViewById(R.id.quickscroll);
		// The strip has a height only after layout, and the touch heights depend on it.
		waitFor(() -> strip.getHeight() > 0, WAIT);
		// The strip's bottom row (height - 1) maps to the end of the list, whose last section is
		// Z, and its top (0) maps to A; the popup shows on down and move and hides on up.
		PopupWindow popup = touch(strip, MotionEvent.ACTION_DOWN, strip.getHeight() - 1);
		assertTrue(popup.isShowing());
		assertEquals("Z", ((TextView) popup.getContentView()).getText().toString());
		touch(strip, MotionEvent.ACTION_MOVE, 0);
		assertEquals("A", ((TextView) popup.getContentView()).getText().toString());
		touch(strip, MotionEvent.ACTION_UP, 0);
		assertFalse(popup.isShowing());
	}

	// The last message shows as text, "Image" or "Location"; the badge shows the unread count unless
	// read is "y"; the date reads dd/MM/yy, empty when it does not parse; recycled rows follow
	@Test
	public void recentConversationRows() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<MessagesInfoBean> beans = new ArrayList<MessagesInfoBean>();
		// Gson reads these single-quoted strings leniently; Ann has no message, and Bo's createdOn
		// "x" does not parse.
		for (String json : new String[] {
				"{fname:'Ann',lname:'Lee',type:'2',read:'n',unread_count:'3',createdOn:'2024-03-05 10:20:00'}",
				"{fname:'Bo',lname:'Ng',type:'4',message:'1.5,2.5',read:'Y',unread_count:'0',createdOn:'x'}",
				"{fname:'Cy',lname:'Ho',type:'1',message:'Hi',read:'y',unread_count:'0',createdOn:'2023-12-31 23:59:59'}" })
			beans.add(new Gson().fromJson(json, MessagesInfoBean.class));
		RecentMsgsListAdapter adapter = new RecentMsgsListAdapter(activity, beans);
		ListView parent = new ListView(activity);
		View view = adapter.getView(0, null, parent);
		// 2024-03-05 reads 05/03/24, and read "n" shows the count 3; type 2 shows "Image".
		assertEquals(List.of("05/03/24", "3", "Ann Lee", "Image"), texts(view));
		// Reusing Ann's view for Bo must clear her date and badge. Bo has read "Y" and count 0, so
		// he gets no badge, and "x" gives an empty date; type 4 shows "Location".
		assertEquals(List.of("", "Bo Ng", "Location"), texts(adapter.getView(1, view, parent)));
		// 2023-12-31 23:59:59 still reads 31/12/23.
		assertEquals(List.of("31/12/23", "Cy Ho", "Hi"), texts(adapter.getView(2, null, parent)));
	}

	// Nothing goes without a picked friend or without text; a refusal of the server is shown and the
	// screen stays
	@Test
	public void newMessageNeedsFriendAndTextAndShowsRefusal() throws Exception {
		String me = newUser("Mara"), ada = newUser("Ada");
		connect(me, ada);
		logInAs(me);
		SendNewMessageActivity compose = Robolectric.buildActivity(SendNewMessageActivity.class).setup().get();
		ListView friends = (ListView) compose.findViewById(R.id.lv_friends);
		// A count of 1 confirms that Ada is the only friend before any picking.
		waitFor(() -> row(friends, "Ada Test") != null && friends.getCount() == 1, WAIT);
		EditText message = (EditText) compose.findViewById(R.id.et_msg);
		message.setText("Notes");
		compose.findViewById(R.id.tv_send).performClick();
		// With text present and no friend picked, the friend toast shows.
		assertEquals("Please select at least one connection", ShadowToast.getTextOfLatestToast());
		friends.performItemClick(row(friends, "Ada Test"), 0, 0);
		// Blank text counts as no text.
		message.setText("  ");
		compose.findViewById(R.id.tv_send).performClick();
		assertEquals("Please write a message", ShadowToast.getTextOfLatestToast());

		// The friendship is removed on the server behind the screen, so the server refuses the
		// send; the refusal must show and the screen must stay.
		call("remove_friend", "user1", ada, "user2", me);
		message.setText("Notes");
		compose.findViewById(R.id.tv_send).performClick();
		waitFor(() -> "The message could not be sent".equals(ShadowToast.getTextOfLatestToast()), WAIT);
		assertFalse(compose.isFinishing());
		assertEquals(0, call("get_recent_messages", "user_id", ada).getJSONArray("messages").length());
	}

	// "Other" needs text and Cancel goes back to the choices; the last choice tapped is the reason;
	// own text goes trimmed
	@Test
	public void reportChoices() throws Exception {
		String me = newUser("Mara"), fay = newUser("Fay");
		logInAs(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportUserActivity.class)
				.putExtra("friend_id", fay).putExtra("username", "Fay");
		ReportUserActivity report = Robolectric.buildActivity(ReportUserActivity.class, intent).setup().get();
		String served = serverOutput(() -> {
			// "Other" with no text sends nothing. Cancel brings back the options without closing
			// the screen.
			report.findViewById(R.id.tv_other).performClick();
			report.findViewById(R.id.tv_save).performClick();
			report.findViewById(R.id.tv_cancel).performClick();
			assertTrue(report.findViewById(R.id.ll_reportOptions).isShown());
			assertFalse(report.isFinishing());
			report.findViewById(R.id.tv_spam).performClick();
			// Spam then Offensive: only the last choice tapped is sent.
			report.findViewById(R.id.tv_offensive).performClick();
			report.findViewById(R.id.tv_save).performClick();
			waitFor(report::isFinishing, WAIT);

			ReportUserActivity second = Robolectric.buildActivity(ReportUserActivity.class, intent).setup().get();
			second.findViewById(R.id.tv_other).performClick();
			((EditText) second.findViewById(R.id.et_report)).setText("  Sends links ");
			second.findViewById(R.id.tv_save).performClick();
			waitFor(second::isFinishing, WAIT);
		});
		String reported = "REPORT user " + me + " reports user " + fay + ": ";
		// Exactly two REPORT lines show that the empty "Other" sent nothing.
		assertEquals(List.of(reported + "Offensive", reported + "Sends links"),
				served.lines().filter(line -> line.startsWith("REPORT")).collect(Collectors.toList()));
	}

	// Unblocking takes away the row pressed; a refusal of the server is shown and the row stays
	@Test
	public void unblockRemovesThePressedRowOrShowsRefusal() throws Exception {
		String me = newUser("Mara"), gus = newUser("Gus"), hal = newUser("Hal");
		call("block_user", "user1", me, "user2", gus);
		call("block_user", "user1", me, "user2", hal);
		logInAs(me);
		BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class).setup().get();
		ListView list = (ListView) blocked.findViewById(R.id.lv_blockedUsers);
		waitFor(() -> row(list, "Hal Test") != null, WAIT);
		// Gus is unblocked on the server while his row still shows, so unblocking him from the
		// list meets the refusal and his row stays.
		call("unblock_user", "user1", me, "user2", gus);
		row(list, "Gus Test").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_unblock).performClick();
		waitFor(() -> "This user is not blocked".equals(ShadowToast.getTextOfLatestToast()), WAIT);
		assertTrue(row(list, "Gus Test") != null);

		row(list, "Hal Test").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_unblock).performClick();
		// Hal's row goes and Gus's stays, so the row removed is the pressed one and not simply the
		// first.
		waitFor(() -> row(list, "Hal Test") == null, WAIT);
		assertTrue(row(list, "Gus Test") != null);
		assertEquals(0, call("list_blocked_users", "user_id", me).getJSONArray("blocked_users").length());
	}

	/**
	 * Logs the user in and opens the connections screen from home, waiting until its list view
	 * exists.
	 */
	private static HomeActivity connectionsOf(String user) throws Exception {
		logInAs(user);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.iv_connectionList).performClick();
		waitFor(() -> home.findViewById(R.id.lv_connections) != null, WAIT);
		return home;
	}

	private static ExpandableListView list(HomeActivity home) {
		return ((PullToRefreshExpandableListView) home.findViewById(R.id.lv_connections)).getRefreshableView();
	}

	// Connection rows with the given accepted value, one per first name
	private static JSONArray rows(String accepted, String... names) throws Exception {
		// Every row shares id "9" and the last name "Test"; the tests tell rows apart by displayed
		// name.
		JSONArray rows = new JSONArray();
		for (String name : names)
			rows.put(new JSONObject().put("id", "9").put("fname", name).put("lname", "Test").put("image", "")
					.put("accepted", accepted).put("message", ""));
		return rows;
	}

	// "header:number of rows" for each section of the list
	private static List<String> sections(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			sections.add(adapter.getGroup(i) + ":" + adapter.getChildrenCount(i));
		return sections;
	}

	// A touch on the view at that height; returns the latest popup
	private static PopupWindow touch(View view, int action, float y) {
		// Down time and event time are both now; x is 5, inside the strip, and y is the given
		// height.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, y, 0));
		// The popup comes from the application shadow: the latest one shown by anything, not only
		// by this view.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
