package com.belneza.tordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordalia.fragments.FeedUserProfileFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The people feed, connecting from it, another user's profile and their connections.
 * Each test gives its users a faculty of its own and filters the viewer's feed to it, so users
 * made by other tests stay out of the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
	}

	// Feed: only the matching other user is carded; the four vertical pages show their profile
	@Test
	public void feedShowsOtherUsersPages() throws Exception {
		String me = user("Viewer", "Law8");
		String anna = user("Anna", "Law8");
		user("Bruno", "Arts8");
		ServiceTestHelper.call("edit_profile", "user_id", anna, "enrolment", "Full time", "bio", "Likes rowing");
		ServiceTestHelper.call("post_textbook", "user_id", anna, "title", "Torts Explained", "subject_code", "LAW101",
				"price", "20");
		HomeActivity home = feed(me, "Law8");

		String all = String.join("|", ServiceTestHelper.screenTexts(home));
		assertFalse(all, all.contains("Bruno"));
		FeedUserProfileFragment card = card(home);
		assertEquals("Anna\nTest", text(page(card, 0), R.id.tv_username));
		assertEquals("FACULTY OF LAW8", text(page(card, 0), R.id.tv_faculty));
		assertEquals("Full time", text(page(card, 1), R.id.tv_enrolment));
		assertEquals("Likes rowing", text(page(card, 2), R.id.tv_more));
		ListView books = (ListView) page(card, 3).findViewById(R.id.lv_textbooks);
		assertEquals(1, books.getAdapter().getCount());
		assertTrue(String.join("|", texts(page(card, 3))).contains("Torts Explained"));
	}

	// Connecting from the feed: tap sends a plain request, tapping again cancels it, a long press sends a template
	@Test
	public void connectFromFeed() throws Exception {
		String me = user("Viewer", "Law9");
		String anna = user("Anna", "Law9");
		HomeActivity home = feed(me, "Law9");
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		int first = pager.getCurrentItem();

		connectButton(card(home)).performClick();
		// the request went out: the feed moves on to the next card, which shows it pending
		ServiceTestHelper.waitFor(() -> pager.getCurrentItem() == first + 1, 10000);
		assertEquals("4", connectButton(card(home)).getTag());
		assertEquals(R.drawable.tick_pressed, icon(connectButton(card(home))));
		assertEquals("4", isFriend(me, anna));

		connectButton(card(home)).performClick();
		ServiceTestHelper.waitFor(() -> "2".equals(connectButton(card(home)).getTag()), 10000);
		assertEquals("2", isFriend(me, anna));

		ServiceTestHelper.longPress(connectButton(card(home)));
		assertEquals(R.drawable.message, icon(connectButton(card(home))));
		pickTemplate(1);
		ServiceTestHelper.waitFor(() -> "3".equals(connectButton(card(home)).getTag()), 10000);
		assertEquals(R.drawable.message_pressed, icon(connectButton(card(home))));
		JSONObject request = ServiceTestHelper.call("get_friends_and_requests", "user_id", anna)
				.getJSONArray("requests").getJSONObject(0);
		assertEquals(me, request.getString("id"));
		assertEquals("Want to study together?", request.getString("message"));
	}

	// Another user's profile: connect and cancel; a friend's profile opens the chat
	@Test
	public void otherUserProfileConnectsAndMessages() throws Exception {
		String me = user("Viewer", "Law10");
		String dan = user("Dan", "Law10");
		String cara = user("Cara", "Law10");
		befriend(me, cara);
		ServiceTestHelper.logInAs(me);

		OtherUserProfileActivity profile = profile(dan);
		ImageView connect = (ImageView) profile.findViewById(R.id.iv_connect);
		connect.performClick();
		ServiceTestHelper.waitFor(() -> "4".equals(connect.getTag()), 10000);
		assertEquals("4", isFriend(me, dan));
		connect.performClick();
		ServiceTestHelper.waitFor(() -> "2".equals(connect.getTag()), 10000);
		assertEquals("2", isFriend(me, dan));

		OtherUserProfileActivity friend = profile(cara);
		assertEquals(R.drawable.message, icon((ImageView) friend.findViewById(R.id.iv_connect)));
		friend.findViewById(R.id.iv_connect).performClick();
		Intent chat = shadowOf(friend).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(cara, chat.getStringExtra("friend_id"));
		assertEquals("Cara Test", chat.getStringExtra("username"));
	}

	// Another user's connections, from a feed card's connection count: Mutual and All tabs, search, a row opens the profile
	@Test
	public void otherUserConnectionsTabsSearchAndRows() throws Exception {
		String me = user("Viewer", "Law11");
		String eve = user("Eve", "Law11");
		String finn = user("Finn", "Arts11");
		String gus = user("Gus", "Arts11");
		befriend(me, finn);
		befriend(eve, finn);
		befriend(eve, gus);
		befriend(eve, user("Abe", "Arts11"));
		HomeActivity home = feed(me, "Law11");
		OtherUserConnectionsActivity connections = connectionsOf(home);
		assertEquals(eve, connections.getIntent().getStringExtra("user_id"));

		assertEquals(List.of("Finn Test"), rowNames(connections));
		connections.findViewById(R.id.tv_all).performClick();
		assertEquals(List.of("Abe Test", "Finn Test", "Gus Test"), rowNames(connections));
		((TextView) connections.findViewById(R.id.et_search)).setText("gu");
		assertEquals(List.of("Gus Test"), rowNames(connections));

		ExpandableListView list = (ExpandableListView) connections.findViewById(R.id.lv_connections);
		list.performItemClick(null, 1, 0);
		Intent next = shadowOf(connections).getNextStartedActivity();
		assertEquals(OtherUserProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(gus, next.getStringExtra("user_id"));
	}

	// Connecting from the feed and from a profile when the server can't be reached: a failed request
	// is told once and gives the button back; and after the feed was paused and resumed, a request
	// moves it on by one card
	@Test
	public void failedRequestsGiveTheButtonBackAndResumedFeedMovesOnce() throws Exception {
		String me = user("Viewer", "LawF");
		String anna = user("Anna", "LawF");
		user("Bo", "LawF");
		ServiceTestHelper.call("update_filters", "user_id", me, "filter_faculty", "[\"LawF\"]");
		ServiceTestHelper.logInAs(me);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		ServiceTestHelper.waitFor(() -> pager.getAdapter() != null, 10000);

		ServiceTestHelper.whileDown(() -> {
			connectButton(card(home)).performClick();
			ServiceTestHelper.waitFor(() -> connectButton(card(home)).isEnabled(), 10000);
			assertEquals("2", connectButton(card(home)).getTag());
			assertEquals("There is a problem sending friend request right now, please try again later",
					ShadowToast.getTextOfLatestToast());

			ActivityController<OtherUserProfileActivity> failed = Robolectric.buildActivity(OtherUserProfileActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), OtherUserProfileActivity.class).putExtra("user_id", anna));
			failed.setup();
			ServiceTestHelper.waitFor(() -> !failed.get().findViewById(R.id.pBar).isShown(), 10000);
			assertEquals("There is a problem loading the profile right now, please try again later",
					ShadowToast.getTextOfLatestToast());
		});
		ImageView connect = (ImageView) profile(anna).findViewById(R.id.iv_connect);
		ServiceTestHelper.whileDown(() -> {
			connect.performClick();
			ServiceTestHelper.waitFor(connect::isEnabled, 10000);
		});
		assertEquals("2", connect.getTag());
		assertEquals(R.drawable.tick, icon(connect));

		controller.pause().resume().pause().resume();
		int first = pager.getCurrentItem();
		connectButton(card(home)).performClick();
		ServiceTestHelper.waitFor(() -> "4".equals(connectButton(card(home)).getTag())
				|| pager.getCurrentItem() != first, 10000);
		settle();
		assertEquals(first + 1, pager.getCurrentItem());
	}

	// Another user's connections left while they load are fetched again on return
	@Test
	public void connectionsLeftWhileLoadingLoadOnReturn() throws Exception {
		String me = user("Viewer", "LawL");
		String eve = user("Eve", "LawL");
		befriend(eve, user("Zed", "ArtsL"));
		ServiceTestHelper.logInAs(me);
		ActivityController<OtherUserConnectionsActivity> controller = Robolectric.buildActivity(
				OtherUserConnectionsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
						OtherUserConnectionsActivity.class).putExtra("user_id", eve));
		ServiceTestHelper.whileSilent(() -> controller.setup().pause().stop());
		controller.restart().resume();
		ServiceTestHelper.waitFor(() -> controller.get().findViewById(R.id.tv_all).isEnabled(), 10000);
		controller.get().findViewById(R.id.tv_all).performClick();
		assertEquals(List.of("Zed Test"), rowNames(controller.get()));
	}

	/********************************** Rules **********************************/

	// The server's is_friend "1".."4" picks the icon and what a tap does; a refused request resets it
	@Test
	public void requestStatusIcons() throws Exception {
		String me = user("Viewer", "LawR");
		String friend = user("Fay", "LawR"), none = user("Ned", "LawR");
		String withMsg = user("Mia", "LawR"), plain = user("Pia", "LawR");
		befriend(me, friend);
		ServiceTestHelper.call("add_friend", "user1", me, "user2", withMsg, "message", "Hello");
		ServiceTestHelper.call("add_friend", "user1", me, "user2", plain, "message", "");
		ServiceTestHelper.logInAs(me);

		int[] icons = { R.drawable.message, R.drawable.tick, R.drawable.message_pressed, R.drawable.tick_pressed };
		String[] ids = { friend, none, withMsg, plain };
		for (int i = 0; i < 4; i++) {
			ImageView connect = (ImageView) profile(ids[i]).findViewById(R.id.iv_connect);
			assertEquals("" + (i + 1), connect.getTag());
			assertEquals(icons[i], icon(connect));
		}

		// "3": a tap cancels the request with its message
		ImageView connect = (ImageView) profile(withMsg).findViewById(R.id.iv_connect);
		connect.performClick();
		ServiceTestHelper.waitFor(() -> "2".equals(connect.getTag()), 10000);
		assertEquals("2", isFriend(me, withMsg));

		// "2": a long press then "Cancel" (the last template) sends nothing
		ImageView refused = (ImageView) profile(none).findViewById(R.id.iv_connect);
		ServiceTestHelper.longPress(refused);
		pickTemplate(3);
		settle();
		assertEquals("2", refused.getTag());
		assertEquals(R.drawable.tick, icon(refused));
		assertEquals("2", isFriend(me, none));

		// "2", but meanwhile blocked: the server says "0", the icon goes back and its msg is shown
		ServiceTestHelper.call("block_user", "user1", none, "user2", me);
		refused.performClick();
		ServiceTestHelper.waitFor(() -> refused.isEnabled() && ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("You can't connect with this user", ShadowToast.getTextOfLatestToast());
		assertEquals("2", refused.getTag());
		assertEquals(R.drawable.tick, icon(refused));
	}

	// A connect tap made offline leaves the button on "connect", so the next tap connects
	@Test
	public void offlineConnectTapKeepsConnect() throws Exception {
		String me = user("Viewer", "LawO");
		String hal = user("Hal", "LawO");
		ServiceTestHelper.logInAs(me);
		OtherUserProfileActivity profile = profile(hal);
		ImageView connect = (ImageView) profile.findViewById(R.id.iv_connect);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();

		shadowOf(cm).setActiveNetworkInfo(null);
		connect.performClick();
		assertEquals("No Internet Connection", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals("2", connect.getTag());
		assertEquals(R.drawable.tick, icon(connect));

		shadowOf(cm).setActiveNetworkInfo(online);
		connect.performClick();
		ServiceTestHelper.waitFor(() -> "4".equals(connect.getTag()), 10000);
		assertEquals("4", isFriend(me, hal));
	}

	// The feed leaves out self, friends, blocked users (either way) and users the filters exclude
	@Test
	public void feedExclusions() throws Exception {
		String me = user("Viewer", "LawX");
		befriend(me, user("Fred", "LawX"));
		ServiceTestHelper.call("block_user", "user1", me, "user2", user("Bea", "LawX"));
		ServiceTestHelper.call("block_user", "user1", user("Ben", "LawX"), "user2", me);
		user("Otto", "ArtsX");
		HomeActivity home = feed(me, "LawX");

		assertTrue(home.findViewById(R.id.tv_noFeedsFoundText).isShown());
		assertFalse(home.findViewById(R.id.viewPager).isShown());
	}

	// The A-Z strip: a touch near its top shows the first letter, near its bottom the last one;
	// one's own row opens no profile
	@Test
	public void connectionsQuickScrollAndOwnRow() throws Exception {
		String me = user("Viewer", "LawQ");
		String eve = user("Eve", "LawQ");
		befriend(eve, me);
		befriend(eve, user("Zed", "ArtsQ"));
		ServiceTestHelper.logInAs(me);
		OtherUserConnectionsActivity connections = Robolectric.buildActivity(OtherUserConnectionsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OtherUserConnectionsActivity.class)
						.putExtra("user_id", eve)).setup().get();
		ServiceTestHelper.waitFor(() -> connections.findViewById(R.id.tv_all).isEnabled(), 10000);
		connections.findViewById(R.id.tv_all).performClick();
		settle();
		assertEquals(List.of("Viewer Test", "Zed Test"), rowNames(connections));

		View strip = connections.findViewById(R.id.quickscroll);
		ExpandableListView list = (ExpandableListView) connections.findViewById(R.id.lv_connections);
		assertEquals("V", touchStrip(connections, strip, 0.05f));
		assertEquals("Z", touchStrip(connections, strip, 0.95f));

		list.performItemClick(null, 1, 0);
		assertNull(shadowOf(connections).getNextStartedActivity());
	}

	/********************************** Helpers **********************************/

	// A user who signed up, in the given faculty
	private static String user(String name, String faculty) throws Exception {
		String id = ServiceTestHelper.newUser(name);
		ServiceTestHelper.call("edit_profile", "user_id", id, "faculty", faculty);
		return id;
	}

	private static void befriend(String a, String b) throws Exception {
		ServiceTestHelper.call("add_friend", "user1", a, "user2", b, "message", "");
		ServiceTestHelper.call("accept_friend", "user1", b, "user2", a);
	}

	private static String isFriend(String viewer, String other) throws Exception {
		return ServiceTestHelper.call("get_user_details_array", "user_id", viewer, "friend_id", other)
				.getJSONArray("profile").getJSONObject(0).getString("is_friend");
	}

	// HomeActivity's feed for a viewer whose stored filters keep only the given faculty
	private static HomeActivity feed(String me, String faculty) throws Exception {
		ServiceTestHelper.call("update_filters", "user_id", me, "filter_faculty", "[\"" + faculty + "\"]");
		ServiceTestHelper.logInAs(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		ServiceTestHelper.waitFor(() -> pager.getAdapter() != null
				|| home.findViewById(R.id.tv_noFeedsFoundText).isShown(), 10000);
		return home;
	}

	private static FeedUserProfileFragment card(HomeActivity home) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		return (FeedUserProfileFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	private static ImageView connectButton(FeedUserProfileFragment card) {
		return (ImageView) card.getView().findViewById(R.id.iv_connect);
	}

	// The view of one vertical page of a card, once the pager has shown it
	private static View page(FeedUserProfileFragment card, int index) throws Exception {
		card.verticalViewPager.setCurrentItem(index, false);
		settle();
		return ((Fragment) card.verticalViewPager.getAdapter().instantiateItem(card.verticalViewPager, index)).getView();
	}

	private static OtherUserProfileActivity profile(String userId) throws Exception {
		OtherUserProfileActivity profile = Robolectric.buildActivity(OtherUserProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OtherUserProfileActivity.class)
						.putExtra("user_id", userId)).setup().get();
		ServiceTestHelper.waitFor(() -> profile.findViewById(R.id.iv_connect).getTag() != null, 10000);
		return profile;
	}

	// Taps the connection count of the current card and opens the screen it asks for
	private static OtherUserConnectionsActivity connectionsOf(HomeActivity home) throws Exception {
		card(home).getView().findViewById(R.id.tv_connections).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		OtherUserConnectionsActivity connections = Robolectric.buildActivity(OtherUserConnectionsActivity.class,
				intent).setup().get();
		ServiceTestHelper.waitFor(() -> connections.findViewById(R.id.tv_all).isEnabled(), 10000);
		return connections;
	}

	// The names of the rows the connections list shows
	private static List<String> rowNames(Activity activity) throws Exception {
		settle();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_connections);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_userName);
			if (name != null)
				names.add(name.getText().toString());
		}
		return names;
	}

	// Touches the A-Z strip at a fraction of its height and returns the letter its popup shows
	private static String touchStrip(Activity activity, View strip, float fraction) throws Exception {
		int[] at = new int[2];
		strip.getLocationInWindow(at);
		float x = at[0] + strip.getWidth() / 2f, y = at[1] + strip.getHeight() * fraction;
		long now = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		settle();
		String letter = null;
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
			if (root != activity.getWindow().getDecorView())
				letter = String.join("", texts(root));
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		return letter;
	}

	// Picks a row of the template messages dialog a long press opened
	private static void pickTemplate(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((ListView) dialog.findViewById(R.id.lv_filterOptions)).performItemClick(null, position, position);
	}

	// Lets layout and posted work run, with the clock moving
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			found.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	private static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
