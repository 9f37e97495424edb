/*
 * Drives the textbook screens under Robolectric against the service that
 * ServiceTestHelper.startStub brings up before each test, seeding listings directly through the
 * service with post and reading them back with call. The framework never starts screens by itself,
 * so each test clicks, takes the intent the screen started through nextStarted, and builds the
 * next activity from that intent. Because nextStarted consumes intents, they are checked in the
 * order they were started. Every test tags its books with uniqueCode and searches by that code,
 * which keeps the books it asserts on apart from those of other tests.
 */
package com.belneza.tordalia;

import static com.belneza.tordalia.ServiceTestHelper.call;
import static com.belneza.tordalia.ServiceTestHelper.logInAs;
import static com.belneza.tordalia.ServiceTestHelper.newUser;
import static com.belneza.tordalia.ServiceTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordalia.utils.RangeSeekBar;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Textbooks: buying through search, results, details and contact; selling through
 * the form, the barcode lookup and the multipart post; then the filters the search sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TextBookJobsTest {

	/**
	 * Appended to each code by uniqueCode, so two codes made within the same nanoTime reading
	 * still differ.
	 */
	private static final AtomicInteger codes = new AtomicInteger();

	/**
	 * The phone's gallery, where the selling screen also saves the picture it uploads: under
	 * Robolectric's legacy graphics the platform's insertImage cannot decode the file and throws.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowGallery {
		@Implementation
		protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description) {
			// No test here asserts on this URI; the fixed value only has to be returned instead of
			// an exception.
			return "content://media/external/images/media/1";
		}
	}

	/**
	 * Runs before every test, so the service and the granted permissions are in place before any
	 * screen is built.
	 */
	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
	}

	/** Buying: keyword search, most recent first, sort by price, pull to refresh, details, contact. */
	@Test
	public void buyingFindsSortsRefreshesAndContactsTheSeller() throws Exception {
		// Prices 40, 15 and 90 make price order differ from posting order, so the sort check below
		// can tell the two orders apart.
		String code = uniqueCode(), seller = newUser("Seller");
		post(seller, code + "1", "Cell Biology", "40", "2", "");
		post(seller, code + "2", "Calculus", "15", "5", "");
		post(seller, code + "3", "Microeconomics", "90", "4", "");
		logInAs(newUser("Buyer"));
		// Goes through the home screen's textbook item and its buying option, as a user would.
		LookingForTextBookActivity search = openFromTextbooks(R.id.tv_buying, LookingForTextBookActivity.class);
		((EditText) search.findViewById(R.id.et_bookCode)).setText(code);
		search.findViewById(R.id.tv_search).performClick();
		// Robolectric records the started intent without launching it, so the results screen is
		// built here from that intent.
		TextBookSearchResultsActivity results = Robolectric.buildActivity(TextBookSearchResultsActivity.class,
				nextStarted(search, TextBookSearchResultsActivity.class)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) results.findViewById(R.id.lv_searchResults);
		// Newest first is the reverse of posting order: the third post comes first and the first
		// post comes last.
		assertEquals(Arrays.asList("Microeconomics", "Calculus", "Cell Biology"), titles(list));

		View sortPanel = results.findViewById(R.id.ll_sortLayout);
		// The sort panel is opened first; the price option is then looked up inside the panel, not
		// on the whole screen.
		results.findViewById(R.id.tv_save).performClick();
		sortPanel.findViewById(R.id.tv_price).performClick();	// the rows have a tv_price too
		// The panel hides once a sort option is chosen, which marks the point at which the rows
		// can be read again.
		waitFor(() -> sortPanel.getVisibility() == View.GONE, 10000);
		// 15, 40, 90: cheapest first.
		assertEquals(Arrays.asList("Calculus", "Cell Biology", "Microeconomics"), titles(list));

		// listed meanwhile: a refresh repeats the search and keeps the price order
		post(seller, code + "4", "Contract Law", "5", "3", "");
		// Pulling the list repeats the search with the same parameters.
		ServiceTestHelper.pull(list);
		waitFor(() -> titles(list).size() == 4, 10000);
		// Contract Law is both the newest and the cheapest, so the other three rows prove the
		// order: by recency they would read Microeconomics, Calculus, Cell Biology.
		assertEquals(Arrays.asList("Contract Law", "Calculus", "Cell Biology", "Microeconomics"), titles(list));

		// The list's refresh header takes position 0, so position 1 opens the first book, Contract
		// Law, as the detail check confirms.
		list.getRefreshableView().performItemClick(null, 1, 0);
		TextBookDetailActivity detail = Robolectric.buildActivity(TextBookDetailActivity.class,
				nextStarted(results, TextBookDetailActivity.class)).setup().get();
		// Condition 3 is shown as "Ok", and the price is shown with a "$" prefix.
		assertTrue(ServiceTestHelper.screenTexts(detail).containsAll(
				Arrays.asList("Contract Law", "Subject Code : " + code + "4", "$5", "Ok")));
		detail.findViewById(R.id.tv_contact).performClick();
		// The contact button opens the seller's profile, passing the seller's id in the user_id
		// extra.
		assertEquals(seller, nextStarted(detail, OtherUserProfileActivity.class).getStringExtra("user_id"));
	}

	/** Selling: a scanned barcode fills title, author and photo; the post lists the book and the stored profile follows. */
	@Test
	@Config(shadows = ShadowGallery.class)
	public void sellingFillsFromTheBarcodeAndPostsTheBook() throws Exception {
		String code = uniqueCode(), seller = newUser("Seller");
		logInAs(seller);
		TextBookSellingActivity sell = openFromTextbooks(R.id.tv_selling, TextBookSellingActivity.class);
		// Starts the scanner for a result; scanned below checks that request and answers it with
		// the ISBN.
		sell.findViewById(R.id.tv_scanBarcode).performClick();
		scanned(sell, "9780001000124");
		TextView addPhoto = (TextView) sell.findViewById(R.id.tv_addPhoto);
		// The lookup fills the form asynchronously; the photo label switching to "Edit Photo"
		// marks that the cover photo has been set.
		waitFor(() -> addPhoto.getText().toString().equals("Edit Photo"), 10000);
		assertEquals("Foundations of Cell Biology", text(sell, R.id.et_title));
		assertEquals("Mara Ellison and Tomas Reyes", text(sell, R.id.et_author));

		((EditText) sell.findViewById(R.id.et_bookCode)).setText(code);
		((EditText) sell.findViewById(R.id.et_edition)).setText("3rd");
		((EditText) sell.findViewById(R.id.et_price)).setText("35");
		((SeekBar) sell.findViewById(R.id.seekBar)).setProgress(3);
		// The bar's progress 3 is labelled "New", and the same progress is sent as condition "4"
		// (see the listing check below).
		assertEquals("New", text(sell, R.id.tv_condition));
		sell.findViewById(R.id.tv_postBook).performClick();
		// A successful post closes the screen, so the test waits for it to finish before reading
		// the toast.
		waitFor(sell::isFinishing, 10000);
		assertEquals("Your textbook has been posted", ShadowToast.getTextOfLatestToast());

		// After posting, the stored profile JSON under "profile" in the "tordaLia" preferences
		// carries the new book in its textbooks array.
		JSONArray stored = new JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("tordaLia", 0)
				.getString("profile", "")).getJSONArray("textbooks");
		assertEquals(1, stored.length());
		assertEquals("Foundations of Cell Biology", stored.getJSONObject(0).getString("title"));
		// A different user searching by this test's unique code sees exactly the one book just
		// posted.
		JSONArray listed = call("search_textbooks", "user_id", newUser("Buyer"), "keyword", code).getJSONArray("textbooks");
		assertEquals(1, listed.length());
		JSONObject book = listed.getJSONObject(0);
		// The condition arrives as "4", one above the seek bar's progress of 3.
		assertEquals(Arrays.asList(seller, "Mara Ellison and Tomas Reyes", "3rd", "9780001000124", "35", "4"),
				Arrays.asList(book.getString("user_id"), book.getString("author"), book.getString("edition"),
						book.getString("isbn"), book.getString("price"), book.getString("condition")));
		assertFalse("the thumbnail went up as the book's photo", book.getString("image").endsWith("default_book.png"));
	}

	/** Selling: the camera's photo is shown even when the screen was recreated while the camera was open. */
	@Test
	public void cameraPhotoShowsAfterTheScreenWasRecreated() throws Exception {
		// External storage is marked mounted, which the camera option relies on for its output
		// file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logInAs(newUser("Seller"));
		// The controller is kept rather than the activity, so that the screen can be recreated
		// later.
		ActivityController<TextBookSellingActivity> sell = Robolectric.buildActivity(TextBookSellingActivity.class).setup();
		sell.get().findViewById(R.id.tv_addPhoto).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
		// The camera is told where to write its photo through EXTRA_OUTPUT; the test writes a file
		// at that path itself.
		Uri output = shadowOf(sell.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			// A 64 by 48 JPEG stands in the place where the camera would write the photo.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A new instance replaces the one that started the camera, so it must recover the output
		// path on its own.
		sell.recreate();
		// The result carries no data intent, just as a camera that has written to EXTRA_OUTPUT
		// returns none.
		shadowOf(sell.get()).callOnActivityResult(1888, Activity.RESULT_OK, null);
		assertEquals("Edit Photo", text(sell.get(), R.id.tv_addPhoto));
	}

	/** Selling mistake: the subject code left empty shows the toast, and nothing is posted. */
	@Test
	public void sellingWithoutSubjectCodeIsRefused() throws Exception {
		// A unique title, so the search at the end can only match it if this book had been posted.
		String title = "Untitled " + uniqueCode();
		logInAs(newUser("Seller"));
		TextBookSellingActivity sell = openFromTextbooks(R.id.tv_selling, TextBookSellingActivity.class);
		((EditText) sell.findViewById(R.id.et_title)).setText(title);
		((EditText) sell.findViewById(R.id.et_price)).setText("20");
		sell.findViewById(R.id.tv_postBook).performClick();
		waitFor(() -> true, 500);
		assertEquals("Please complete the required fields", ShadowToast.getTextOfLatestToast());
		// The screen stays open so the user can complete the form.
		assertFalse(sell.isFinishing());
		assertEquals(0, call("search_textbooks", "user_id", newUser("Buyer"), "keyword", title)
				.getJSONArray("textbooks").length());
	}

	/**
	 * The filters the search sends: ends of the price bar as "any", the condition one above the bar's
	 * step, the keyword trimmed; a scanned code replaces the keyword and searches at once; no match
	 * opens nothing.
	 */
	@Test
	public void searchSendsThePriceRangeAndConditionItShows() throws Exception {
		// 1000000000 plus a remainder of 9000000000 lies between 1000000000 and 9999999999, so
		// this always gives a 13-digit code starting with 979.
		String code = uniqueCode(), isbn = "979" + (1000000000L + Math.abs(System.nanoTime()) % 9000000000L);
		String seller = newUser("Seller");
		post(seller, code + "A", "Cheap", "10", "1", "");
		// Only Middle carries the ISBN, so the scan below can match nothing else.
		post(seller, code + "B", "Middle", "30", "3", isbn);
		post(seller, code + "C", "Dear", "250", "5", "");
		logInAs(newUser("Buyer"));
		LookingForTextBookActivity search = Robolectric.buildActivity(LookingForTextBookActivity.class).setup().get();
		// RangeSeekBar is generic, so the cast from the layout's first child cannot be checked.
		@SuppressWarnings("unchecked")
		RangeSeekBar<Integer> price = (RangeSeekBar<Integer>) ((LinearLayout) search.findViewById(R.id.ll_priceSeekBar)).getChildAt(0);
		SeekBar condition = (SeekBar) search.findViewById(R.id.seekBar);
		EditText keyword = (EditText) search.findViewById(R.id.et_bookCode);

		// The surrounding spaces test that the keyword is trimmed before it is sent.
		keyword.setText("  " + code + " ");
		// Both ends of the bar are sent as "any", and progress 0 is sent as condition "1"; all
		// three books match.
		assertSearch(search, "any", "any", "1", code, 3);
		price.setSelectedMinValue(20);
		condition.setProgress(2);
		assertEquals("Ok", text(search, R.id.tv_condition));
		// Cheap is left out on both counts, being priced at 10 and in condition 1.
		assertSearch(search, "20", "any", "3", code, 2);	// Middle and Dear: 200 is "and above"
		// Moving the minimum back to the bar's bottom sends "any" again.
		price.setSelectedMinValue(0);
		price.setSelectedMaxValue(50);
		condition.setProgress(0);
		assertSearch(search, "any", "50", "1", code, 2);	// Cheap and Middle

		search.findViewById(R.id.tv_scanBarcode).performClick();
		// The scan alone starts the search: no click on search is needed. The filters set above
		// still apply (up to 50, condition 1), and Middle at 30 passes them.
		scanned(search, isbn);
		assertEquals(isbn, keyword.getText().toString());
		assertEquals("Middle", new JSONArray(nextStarted(search, TextBookSearchResultsActivity.class)
				.getStringExtra("searchresults")).getJSONObject(0).getString("title"));

		keyword.setText(code);
		// Progress 4 sends condition 5, which only Dear has, but Dear at 250 is still above the 50
		// limit, so nothing matches.
		condition.setProgress(4);
		search.findViewById(R.id.tv_search).performClick();
		waitFor(() -> "No Book Found".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The results intent from the scan was already taken by nextStarted, so any intent found
		// here would be a new one.
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	// Searches and checks what was sent, and how many books came back to the results screen
	private static void assertSearch(Activity search, String from, String to, String condition, String keyword,
			int found) throws Exception {
		// Waits for the results screen's intent, then reads the search parameters and results that
		// the search screen put into it.
		search.findViewById(R.id.tv_search).performClick();
		Intent results = nextStarted(search, TextBookSearchResultsActivity.class);
		@SuppressWarnings("unchecked")
		HashMap<String, String> sent = (HashMap<String, String>) results.getSerializableExtra("params");
		assertEquals(Arrays.asList(from, to, condition, keyword),
				Arrays.asList(sent.get("range_start"), sent.get("range_end"), sent.get("condition"), sent.get("keyword")));
		// searchresults is a JSON array string holding one object per book found.
		assertEquals(found, new JSONArray(results.getStringExtra("searchresults")).length());
	}

	// Posts a book as another user's phone would (the stand-in takes the form as well as multipart)
	private static void post(String userId, String subjectCode, String title, String price, String condition,
			String isbn) throws Exception {
		// Every seeded book shares the same author and edition; the service answers success "1"
		// when the listing is accepted.
		assertEquals("1", call("post_textbook", "user_id", userId, "subject_code", subjectCode, "title", title,
				"author", "A. Author", "edition", "1st", "isbn", isbn, "price", price, "condition", condition)
				.getString("success"));
	}

	// HomeActivity's drawer item for textbooks, then "I'm Buying" or "I'm Selling"
	private static <T extends Activity> T openFromTextbooks(int option, Class<T> screen) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.iv_textbook).performClick();
		// The buying and selling options are looked for only after the textbook item is tapped,
		// and the lookup is polled until the option exists.
		waitFor(() -> home.findViewById(option) != null, 10000);
		home.findViewById(option).performClick();
		return Robolectric.buildActivity(screen, nextStarted(home, screen)).setup().get();
	}

	// The scanner's answer to the scan the screen asked for
	private static void scanned(Activity activity, String code) {
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// The screen must have asked through the barcode integrator's request code.
		assertEquals(IntentIntegrator.REQUEST_CODE, asked.requestCode);
		// This also consumes the scanner's intent from the started list, so later nextStarted
		// calls do not pick it up.
		assertEquals(asked.intent, shadowOf(activity).getNextStartedActivity());
		// The scanned code is returned in the SCAN_RESULT extra.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	private static Intent nextStarted(Activity activity, Class<?> screen) throws Exception {
		// A one-element array lets the lambda store the intent it polled.
		Intent[] next = new Intent[1];
		// Each poll removes the intent it reads, so each call returns the next intent started,
		// with 10000 as the wait limit.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
		// Fails if the screen started anything other than the expected activity.
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	// The titles of the result rows, top to bottom, as the list's adapter draws them
	private static List<String> titles(PullToRefreshListView list) {
		// The adapter comes from the inner ListView, not the PullToRefreshListView wrapper.
		ListView rows = list.getRefreshableView();
		ListAdapter adapter = rows.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no view to reuse.
			View title = adapter.getView(i, null, rows).findViewById(R.id.tv_title);
			// Rows without a title view, such as list headers, are skipped.
			if (title != null)
				titles.add(((TextView) title).getText().toString());
		}
		return titles;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String uniqueCode() {
		// "TB", then nanoTime in base 36 in upper case, then the counter: for example, 1000 gives
		// "RS", so the first call would give TBRS1.
		return "TB" + Long.toString(System.nanoTime(), 36).toUpperCase() + codes.incrementAndGet();
	}
}
