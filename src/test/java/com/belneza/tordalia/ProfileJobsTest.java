/*
 * Exercises the feed filters, profile editing and own-textbook screens inside HomeActivity's
 * fragments, and RangeSeekBar and FilterOptionsListAdapter on their own, under Robolectric against
 * the stub service. Tests reach screens through home, which logs in and waits for the feed to
 * load, and open, which taps a drawer icon and waits for the tagged fragment to resume. tapRows,
 * rows and ticked drive the options dialogs through their list adapter. Results are checked on
 * screen, in the profile JSON stored in the "tordaLia" preferences, and in the server's answers to
 * direct service calls. Gallery answers media store queries, so a picked photo resolves to a real
 * file.
 */
package com.belneza.tordalia;

import static com.belneza.tordalia.ServiceTestHelper.call;
import static com.belneza.tordalia.ServiceTestHelper.newUser;
import static com.belneza.tordalia.ServiceTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tordalia.adapters.FilterOptionsListAdapter;
import com.tordalia.fragments.EditUserProfilePage1Fragment;
import com.tordalia.fragments.EditUserProfilePage2Fragment;
import com.tordalia.fragments.EditUserProfilePage3Fragment;
import com.tordalia.fragments.EditUserProfilePage4Fragment;
import com.tordalia.models.FiltersInfoBean;
import com.tordalia.utils.RangeSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/** Feed filters, editing the own profile, the own textbooks on profile page 4. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/**
	 * Each test starts the stub and grants permissions before creating its own users.
	 */
	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
	}

	/** Feed filters: age range, men/women and a faculty saved on leaving the screen; the feed follows; reset clears. */
	@Test
	public void feedFiltersAreStoredChangeTheFeedAndResetClearsThem() throws Exception {
		String me = newUser("Filterer");
		// Only olga matches the filters set below: yara is too young for a lower bound of 30, max
		// is a man and ada is in Arts.
		String olga = user("Olga", "f", "1990-1-1", "Law"), yara = user("Yara", "f", "2004-1-1", "Law");
		String max = user("Max", "m", "1990-1-1", "Law"), ada = user("Ada", "f", "1990-1-1", "Arts");
		HomeActivity home = home(me);

		View filters = open(home, R.id.iv_filters, "filters");
		RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) filters.findViewById(R.id.ll_seekBar)).getChildAt(0);
		// On an 18-to-50 bar, 12/32 of the track is 12 steps, so the min thumb moves from 18 to
		// 30; the max stays at the end, shown as 50+.
		drag(bar, 0, 12 / 32.0);
		assertEquals("30-50+", text(filters, R.id.tv_range));
		filters.findViewById(R.id.tb_men).performClick();
		// With nothing stored every faculty row is ticked, so "Any" first clears them all and
		// "Law" then ticks only Law; the menu icon confirms the dialog.
		tapRows(filters.findViewById(R.id.tv_faculty), "Any", "Law").findViewById(R.id.iv_menu).performClick();

		// Switching to the feed leaves the filters screen, which is when they are saved.
		open(home, R.id.iv_connections, "feeds");
		waitFor(() -> profile().optJSONArray("filter_faculty").toString().equals("[\"Law\"]"), 10000);
		assertEquals("30", profile().optString("filter_age_start"));
		// The top of the range, shown as 50+, is stored as "any".
		assertEquals("any", profile().optString("filter_age_end"));
		assertEquals("n", profile().optString("filter_man"));
		// The feed is read from the server directly, so this checks that the server applied the
		// stored filters.
		List<String> feed = feed(me);
		assertTrue(feed.contains(olga));
		assertFalse(feed.contains(yara) || feed.contains(max) || feed.contains(ada));

		// Reopened, the screen shows the saved filters.
		filters = open(home, R.id.iv_filters, "filters");
		assertEquals("30-50+", text(filters, R.id.tv_range));
		assertFalse(((CompoundButton) filters.findViewById(R.id.tb_men)).isChecked());
		// On this screen the save label resets the filters.
		filters.findViewById(R.id.tv_save).performClick();
		assertEquals("Filter reset successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals("18-50+", text(filters, R.id.tv_range));
		open(home, R.id.iv_connections, "feeds");
		// After the reset the stored faculty list is empty and the age start is "any".
		waitFor(() -> profile().optJSONArray("filter_faculty").length() == 0, 10000);
		assertEquals("any", profile().optString("filter_age_start"));
		assertEquals("y", profile().optString("filter_man"));
		assertTrue(feed(me).containsAll(Arrays.asList(olga, yara, max, ada)));
	}

	/** Editing the own profile: photo and date of birth, studies and personal details across the pages, saved with edit_profile. */
	@Test
	public void editedProfileIsSavedAndStored() throws Exception {
		String me = newUser("Editor"), viewer = newUser("Viewer");
		HomeActivity home = home(me);
		open(home, R.id.iv_editProfile, "editProfile");

		// Each edit-profile page is its own fragment; page waits until the wanted one has a view.
		View page1 = page(home, EditUserProfilePage1Fragment.class);
		page1.findViewById(R.id.tv_changePhoto).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_gallery).performClick();
		// The gallery choice starts a pick for a result, which Robolectric records rather than
		// runs.
		Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Gallery.query returns this path for any URI, so it must be set, and the file written,
		// before the result is delivered.
		Gallery.path = new File(home.getCacheDir(), "picked.jpg").getPath();
		try (FileOutputStream out = new FileOutputStream(Gallery.path)) {
			// A real 64 by 48 JPEG, so the file can be decoded as an image.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Registered under the media store authority, queries on media URIs reach Gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// Gallery never reads the row id in this URI and answers the same row for any id.
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		page1.findViewById(R.id.tv_dob).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, so 6 is July: the label reads 14/07/1992 and the server gets
		// 1992-07-14.
		picker.updateDate(1992, 6, 14);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(page1, R.id.tv_dob).equals("14/07/1992"), 10000);

		View studies = page(home, EditUserProfilePage2Fragment.class);
		tapRows(studies.findViewById(R.id.ll_faculty), "Law");
		tapRows(studies.findViewById(R.id.ll_enrolment), "Exchange");
		((TextView) studies.findViewById(R.id.et_degree)).setText("Bachelor of Laws");
		((TextView) studies.findViewById(R.id.et_majors)).setText("Contracts");
		((TextView) studies.findViewById(R.id.et_subjects)).setText("LAW101");
		View personal = page(home, EditUserProfilePage3Fragment.class);
		tapRows(personal.findViewById(R.id.ll_relStatus), "Single");
		tapRows(personal.findViewById(R.id.ll_sexualOrientation), "Straight");
		tapRows(personal.findViewById(R.id.ll_religion), "Buddhist");
		((TextView) personal.findViewById(R.id.et_politicalViews)).setText("Green");
		((TextView) personal.findViewById(R.id.et_more)).setText("Likes chess");
		// The faculty picked on page 2 shows on page 1 as "FACULTY OF " followed by the name in
		// capitals.
		waitFor(() -> text(page1, R.id.tv_faculty).equals("FACULTY OF LAW"), 10000);

		// The save label sits on the edit-profile fragment itself, not on one of its pages.
		home.getFragmentManager().findFragmentByTag("editProfile").getView().findViewById(R.id.tv_saveProfile).performClick();
		waitFor(() -> "Your profile has been updated".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Read as another user sees the profile, so the server's copy is checked, not the local
		// one.
		JSONObject seen = call("get_user_details_array", "user_id", viewer, "friend_id", me).getJSONArray("profile")
				.getJSONObject(0);
		String[][] expected = { { "dob", "1992-07-14" }, { "faculty", "Law" }, { "enrolment", "Exchange" },
				{ "degree", "Bachelor of Laws" }, { "majors", "Contracts" }, { "subjects", "LAW101" },
				{ "relationship", "Single" }, { "sexual_orientation", "Straight" }, { "religion", "Buddhist" },
				{ "political_views", "Green" }, { "bio", "Likes chess" } };
		// Each field must match both on the server and in the stored profile.
		for (String[] field : expected) {
			assertEquals(field[1], seen.getString(field[0]));
			assertEquals(field[1], profile().getString(field[0]));
		}
		// The image no longer points to the default, and the stored profile names the same image
		// as the server.
		assertFalse(seen.getString("image").endsWith("default_user.png"));
		assertEquals(seen.getString("image"), profile().getString("image"));
	}

	/** Filters and profile while the server is down: leaving the filters and saving the profile each say so once. */
	@Test
	public void filtersAndProfileNotSavedWhileServerIsDownSaySo() throws Exception {
		HomeActivity home = home(newUser("Offline"));
		View filters = open(home, R.id.iv_filters, "filters");
		ServiceTestHelper.whileDown(() -> {
			// The filters are changed before the screen is left; leaving sends them, and with the
			// server down that fails with the toast awaited below.
			filters.findViewById(R.id.tb_men).performClick();
			open(home, R.id.iv_editProfile, "editProfile");
			waitFor(() -> "There is a problem updating filters right now, please try again later"
					.equals(ShadowToast.getTextOfLatestToast()), 10000);
			home.getFragmentManager().findFragmentByTag("editProfile").getView().findViewById(R.id.tv_saveProfile)
					.performClick();
			waitFor(() -> "There is a problem updating profile right now, please try again later"
					.equals(ShadowToast.getTextOfLatestToast()), 10000);
		});
		// The last dialog shown is no longer showing after the failed saves.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Own textbooks: a book's details, editing it (edit_textbook, RESULT_OK back) and deleting another. */
	@Test
	public void ownTextbooksOpenEditAndDelete() throws Exception {
		String me = newUser("Seller"), viewer = newUser("Looker");
		// Posted first, Torts is expected at row 0 and Contracts at row 1 of the list below.
		call("post_textbook", "user_id", me, "title", "Torts", "subject_code", "LAW201", "price", "40", "condition", "3");
		call("post_textbook", "user_id", me, "title", "Contracts", "subject_code", "LAW101", "price", "35");
		HomeActivity home = home(me);
		open(home, R.id.iv_editProfile, "editProfile");
		ListView list = (ListView) page(home, EditUserProfilePage4Fragment.class).findViewById(R.id.lv_textbooks);
		assertEquals(2, list.getAdapter().getCount());

		// A row view built by the adapter is passed, so the click carries a view as a real tap
		// would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity detail = Robolectric.buildActivity(TextBookDetailActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		assertEquals("Torts", text(detail, R.id.tv_title));
		assertEquals("$40", text(detail, R.id.tv_price));
		// The contact action is hidden on one's own book.
		assertFalse(detail.findViewById(R.id.tv_contact).isShown());

		// A long press on row 0 opens the edit and delete dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit).performClick();
		// Edit starts the editor for a result; the test builds the editor from the recorded
		// intent.
		Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
		EditTextBookActivity editor = Robolectric.buildActivity(EditTextBookActivity.class, edit).setup().get();
		assertEquals("Torts", text(editor, R.id.et_title));
		assertEquals("40", text(editor, R.id.et_price));
		((TextView) editor.findViewById(R.id.et_price)).setText("30");
		editor.findViewById(R.id.tv_postBook).performClick();
		waitFor(editor::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Robolectric does not pass results back on its own, so RESULT_OK is handed to home here;
		// home then reloads the list and row 0 shows $30.
		shadowOf(home).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals("$30", text(list.getAdapter().getView(0, null, list), R.id.tv_price));

		// Row 1, Contracts, is deleted; the list drops to one row once the server answers.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1, 10000);
		// The server keeps only Torts, with its edited price.
		JSONArray books = call("get_user_details_array", "user_id", viewer, "friend_id", me).getJSONArray("profile")
				.getJSONObject(0).getJSONArray("textbooks");
		assertEquals(1, books.length());
		assertEquals("Torts", books.getJSONObject(0).getString("title"));
		assertEquals("30", books.getJSONObject(0).getString("price"));
		assertEquals(1, profile().getJSONArray("textbooks").length());
	}

	/** RangeSeekBar: values set from code stay in bounds, thumbs never cross, only a drag calls the listener. */
	@Test
	public void rangeSeekBarKeepsThumbsInBoundsAndApart() throws Exception {
		RangeSeekBar<Integer> bar = new RangeSeekBar<Integer>(18, 50, RuntimeEnvironment.getApplication());
		int[] calls = { 0 };
		bar.setOnRangeSeekBarChangeListener((b, min, max) -> calls[0]++);
		// Out-of-range values are clamped: 10 becomes 18 and 70 becomes 50.
		bar.setSelectedMinValue(10);
		bar.setSelectedMaxValue(70);
		assertEquals(18, (int) bar.getSelectedMinValue());
		assertEquals(50, (int) bar.getSelectedMaxValue());
		bar.setSelectedMaxValue(30);
		// A min of 40 above the max of 30 is held at 30, and a max of 20 below the min of 30 is
		// held at 30, so the thumbs never cross.
		bar.setSelectedMinValue(40);
		assertEquals(30, (int) bar.getSelectedMinValue());
		bar.setSelectedMaxValue(20);
		assertEquals(30, (int) bar.getSelectedMaxValue());
		// Setting values from code leaves the listener uncalled.
		assertEquals(0, calls[0]);

		bar.setSelectedMinValue(18);
		// drag needs a laid-out width, here exactly 400 px, with the height the bar asks for.
		bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		bar.layout(0, 0, 400, bar.getMeasuredHeight());
		// With min 18 and max 30, 12/32 of the track is where the max thumb sits; dragging it to
		// twice the track clamps it to 50.
		drag(bar, 12 / 32.0, 2);			// the max thumb past the right end
		assertEquals(50, (int) bar.getSelectedMaxValue());
		bar.setSelectedMaxValue(30);
		// Dragging the min thumb from 18 toward the right end stops it at the max of 30.
		drag(bar, 0, 1);					// the min thumb stops at the max thumb
		assertEquals(30, (int) bar.getSelectedMinValue());
		assertEquals(30, (int) bar.getSelectedMaxValue());
		// Only the two drags called the listener, once each.
		assertEquals(2, calls[0]);
	}

	/** The filter dialogs' "Any" row, and men/women: one of them always stays on. */
	@Test
	public void filterAnyRowAndGenderRules() throws Exception {
		HomeActivity home = home(newUser("Rules"));
		View filters = open(home, R.id.iv_filters, "filters");

		// nothing stored: every row ticked; "Any" clears them all and an empty choice is refused
		Dialog dialog = tapRows(filters.findViewById(R.id.tv_religion));
		// Nothing is stored, so every row, "Any" included, starts ticked.
		assertEquals(rows(dialog).size(), ticked(dialog).size());
		tapRows(dialog, "Any");
		assertTrue(ticked(dialog).isEmpty());
		// Confirming with nothing ticked is refused with a toast, and the dialog stays open.
		dialog.findViewById(R.id.iv_menu).performClick();
		assertEquals("Please select atleast one filter option", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// ticking every other row ticks "Any"; unticking one unticks it
		List<String> others = rows(dialog).subList(1, rows(dialog).size());
		tapRows(dialog, others.toArray(new String[0]));
		assertTrue(ticked(dialog).contains("Any"));
		// Unticking one row also unticks "Any".
		tapRows(dialog, "Hindu");
		assertFalse(ticked(dialog).contains("Any") || ticked(dialog).contains("Hindu"));
		assertEquals(others.size() - 1, ticked(dialog).size());
		// from a partial choice "Any" ticks every row
		tapRows(dialog, "Any");
		assertEquals(rows(dialog).size(), ticked(dialog).size());
		// Confirmed with only Hindu unticked, the dialog closes and the choice is saved.
		tapRows(dialog, "Hindu");
		dialog.findViewById(R.id.iv_menu).performClick();
		assertFalse(dialog.isShowing());
		// the saved choice is what the dialog shows next time
		dialog = tapRows(filters.findViewById(R.id.tv_religion));
		assertEquals(others.size() - 1, ticked(dialog).size());
		assertFalse(ticked(dialog).contains("Any") || ticked(dialog).contains("Hindu"));

		CompoundButton men = (CompoundButton) filters.findViewById(R.id.tb_men);
		CompoundButton women = (CompoundButton) filters.findViewById(R.id.tb_women);
		// Both start on; men goes off, then the tap on women is refused because it would leave
		// neither on.
		men.performClick();
		women.performClick();
		assertFalse(men.isChecked());
		assertTrue(women.isChecked());
	}

	/** FilterOptionsListAdapter: the tick follows the bean, also on a recycled row. */
	@Test
	public void filterOptionRowShowsTheSelectedMark() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<FiltersInfoBean> beans = new ArrayList<FiltersInfoBean>(
				Arrays.asList(new FiltersInfoBean("Arts", true), new FiltersInfoBean("Law", false)));
		FilterOptionsListAdapter adapter = new FilterOptionsListAdapter(activity, beans);
		ListView parent = new ListView(activity);
		// Row 0, Arts, is selected, so its right-hand tick is set.
		View row = adapter.getView(0, null, parent);
		assertEquals("Arts", text(row, R.id.tv_filterOption));
		assertNotNull(mark(row));
		// Reusing the row as convertView for Law must clear the tick left over from Arts.
		row = adapter.getView(1, row, parent);
		assertEquals("Law", text(row, R.id.tv_filterOption));
		assertNull(mark(row));
		// The adapter reads the bean on every getView, so a change made after the adapter was
		// created shows on the next call.
		beans.get(1).setSelected(true);
		assertNotNull(mark(adapter.getView(1, row, parent)));
	}

	// ---- helpers ----

	/** The media store as the gallery leaves it: the picked image's row names its file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets it before the
		 * query runs.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers one DATA column and one row, whatever URI, projection or selection is asked
			// for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		/**
		 * The remaining operations are not used by these tests and answer null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A signed-up user with the given gender, date of birth and faculty; returns the user_id. */
	private static String user(String name, String gender, String dob, String faculty) throws Exception {
		// nanoTime keeps each email distinct, so users with the same name can sign up without
		// clashing.
		String id = call("signup", "email", name.toLowerCase() + System.nanoTime() + "@uni.example", "password", "secret1",
				"university_id", "1").getString("user_id");
		// Name, date of birth, gender and faculty are the fields the filter test varies between
		// users.
		call("send_more_details", "user_id", id, "fname", name, "lname", "Test", "dob", dob, "gender", gender,
				"faculty", faculty);
		return id;
	}

	/** HomeActivity as a logged-in user sees it once the feed has loaded (tutorial already seen). */
	private static HomeActivity home(String userId) throws Exception {
		ServiceTestHelper.logInAs(userId);
		prefs().edit().putBoolean("feed_screen_open", false).putBoolean("nav_drawer_open", false).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The feed's progress bar going GONE marks the feed as loaded.
		waitFor(() -> home.getFragmentManager().findFragmentByTag("feeds").getView().findViewById(R.id.pBar)
				.getVisibility() == View.GONE, 10000);
		return home;
	}

	/** Taps a drawer icon and returns the view of the screen it opens. */
	private static View open(HomeActivity home, int icon, String tag) throws Exception {
		home.findViewById(icon).performClick();
		// Right after the tap the fragment may not exist yet, so the wait checks both that it is
		// present and that it has resumed.
		waitFor(() -> home.getFragmentManager().findFragmentByTag(tag) != null
				&& home.getFragmentManager().findFragmentByTag(tag).isResumed(), 10000);
		return home.getFragmentManager().findFragmentByTag(tag).getView();
	}

	private static View page(HomeActivity home, Class<? extends Fragment> type) throws Exception {
		waitFor(() -> home.getFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null),
				10000);
		// When several fragments match, the first in the manager's list is used.
		return home.getFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
	}

	/** Taps a label that opens an options dialog, then the rows named; returns the dialog. */
	private static Dialog tapRows(View label, String... rows) {
		label.performClick();
		// The options dialog the label opened is the latest one shown.
		return tapRows(ShadowDialog.getLatestDialog(), rows);
	}

	private static Dialog tapRows(Dialog dialog, String... rows) {
		ListView list = (ListView) dialog.findViewById(R.id.lv_filterOptions);
		for (String row : rows) {
			// Rows are found by name, so every name passed must be one of the dialog's rows;
			// clicks go out in the order given.
			int i = rows(dialog).indexOf(row);
			// A fresh row view is passed as the clicked view, with position and id both i.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		return dialog;
	}

	private static List<String> rows(Dialog dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.lv_filterOptions);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((FiltersInfoBean) list.getAdapter().getItem(i)).getFilter());
		return rows;
	}

	/** The rows showing the tick. */
	private static List<String> ticked(Dialog dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.lv_filterOptions);
		List<String> ticked = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter, so every position counts, not only those laid
			// out on screen.
			View row = list.getAdapter().getView(i, null, list);
			if (mark(row) != null)
				ticked.add(text(row, R.id.tv_filterOption));
		}
		return ticked;
	}

	private static Object mark(View row) {
		// Index 2 is the right-hand drawable, which is set on a ticked row and null otherwise.
		return ((TextView) row.findViewById(R.id.tv_filterOption)).getCompoundDrawables()[2];
	}

	/** Drags a thumb from one place on the bar to another, as fractions of the track. */
	private static void drag(RangeSeekBar<?> bar, double from, double to) {
		assertTrue(bar.getWidth() > 0);
		// The thumbs are taken to have a 12 dp radius, converted to pixels with the display
		// density.
		float radius = 12 * bar.getResources().getDisplayMetrics().density;
		float start = bar.getPaddingLeft() + radius;
		// The thumb centre travels the width between the paddings, less one radius at each end.
		// With 400 px, no padding and density 1, start is 12 and length 376, so 12/32 lands at x =
		// 12 + 141 = 153.
		float length = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 2 * radius;
		long now = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Down at from, a move halfway, then up at to; the event times step by 1 ms.
		double[] places = { from, (from + to) / 2, to };
		for (int i = 0; i < 3; i++)
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now + i, actions[i], (float) (start + places[i] * length),
					bar.getHeight() / 2f, 0));
	}

	private static List<String> feed(String userId) throws Exception {
		// get_all_app_users returns the server's feed for this user, and only the ids are kept.
		JSONArray profiles = call("get_all_app_users", "user_id", userId).getJSONArray("profiles");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < profiles.length(); i++)
			ids.add(profiles.getJSONObject(i).getString("id"));
		return ids;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("tordaLia", 0);
	}

	private static JSONObject profile() {
		try {
			// With no stored profile the default "" fails to parse, which fails the test.
			return new JSONObject(prefs().getString("profile", ""));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Looks the id up anywhere in the activity's window.
		return text(activity.getWindow().getDecorView(), id);
	}
}
