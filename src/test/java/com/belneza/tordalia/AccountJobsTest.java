/*
 * Robolectric tests that drive MainActivity and HomeActivity through sign-up, log-in, forgot
 * password, nominating, logging out, the on-campus toggle and push registration, all against the
 * stub web service that setUp starts. Each test acts through views and then checks three things:
 * the "tordaLia" SharedPreferences the app writes, the toasts and dialogs it shows, and the
 * server's state, read back through call. The private helpers build the flows from the bottom up:
 * registered creates an account on the server, while logIn and detailsScreen reach a screen
 * through the UI, and fillDetails fills the details form. recordRequests only sees requests queued
 * after it is called, so it must be attached before the action under test.
 */
package com.belneza.tordalia;

import static com.belneza.tordalia.ServiceTestHelper.call;
import static com.belneza.tordalia.ServiceTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.stub.WebServiceStub;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, sign up, log in, forgot password / nominate, log out, the on-campus toggle and
 * push registration, then the checks they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Timeout handed to every waitFor call that depends on a server answer or on the activity
	 * finishing.
	 */
	private static final long WAIT = 20000;
	/**
	 * Points at the same prefs file the app writes, so commits made by the activities are visible
	 * to the assertions.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		// a fresh process: no universities fetched or picked yet
		TordaLiaApplicationGlobal.setUniversitiesList(null);
		// Both are static on the application global and would otherwise carry the previous test's
		// university list and choice into this one.
		TordaLiaApplicationGlobal.setUnivInfoBean(null);
	}

	@Test
	public void startShowsLoginScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> true, WAIT);
		assertTrue(main.findViewById(R.id.tv_login).isShown());
		assertTrue(main.findViewById(R.id.et_email).isShown());
		assertFalse(main.isFinishing());
		// With no user logged in, MainActivity must start nothing and stay open on the login form.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void startGoesHomeWhenLoggedIn() throws Exception {
		ServiceTestHelper.logInAs(ServiceTestHelper.newUser("Ada"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The redirect happens during setup itself, so no waitFor is needed before reading the
		// next started activity.
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void signUpPicksUniversityAndEndsOnFeed() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tv_signUp).performClick();
		ListView universities = main.findViewById(R.id.lv_universities);
		// Waits for at least two entries because position 1 is the one clicked and its label is
		// compared later.
		waitFor(() -> universities.getAdapter() != null && universities.getAdapter().getCount() > 1, WAIT);
		String university = (String) universities.getAdapter().getItem(1);
		universities.performItemClick(null, 1, 1);
		// The nanoTime part gives every run a new address, so the sign-up never collides with an
		// account made earlier on the stub.
		String email = "nina." + System.nanoTime() + "@uni.example";
		((EditText) main.findViewById(R.id.et_signupEmail)).setText(email);
		((EditText) main.findViewById(R.id.et_signupPassword)).setText("secret1");
		main.findViewById(R.id.tv_register).performClick();
		waitFor(() -> main.findViewById(R.id.et_firstName) != null, WAIT);
		assertEquals(university, ((TextView) main.findViewById(R.id.tv_university)).getText().toString());
		String userId = prefs.getString("user_id", "");
		assertFalse(userId.isEmpty());
		// After registering, user_id is already stored, but isLogined stays false until the
		// details screen has been sent.
		assertFalse(prefs.getBoolean("isLogined", false));

		// Passing true for faculty picks Law, and May is month 4 in Calendar, so the server is
		// expected to hold 1995-05-20 and Law.
		fillDetails(main, "Nina", "Berg", born(1995, Calendar.MAY, 20), true);
		main.findViewById(R.id.iv_female).performClick();
		main.findViewById(R.id.tv_getConnected).performClick();
		waitFor(main::isFinishing, WAIT);

		assertTrue(prefs.getBoolean("isLogined", false));
		assertEquals(userId, prefs.getString("user_id", ""));
		// Logging in again through call reads the profile back from the server, proving the
		// details request carried every field.
		JSONObject profile = call("login", "email", email, "password", "secret1").getJSONObject("profile");
		assertEquals("Nina Berg 1995-05-20 f Law " + university, profile.getString("fname") + " " + profile.getString("lname")
				+ " " + profile.getString("dob") + " " + profile.getString("gender") + " " + profile.getString("faculty")
				+ " " + profile.getString("university"));
		Intent home = shadowOf(main).getNextStartedActivity();
		// Feeds the intent MainActivity started into HomeActivity, so the home screen opens with
		// what the app itself passed.
		HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertNotNull(homeActivity.getFragmentManager().findFragmentByTag("feeds"));
		// the feed's answer comes within this test, not into the next one
		waitFor(() -> !homeActivity.findViewById(R.id.pBar).isShown(), WAIT);
	}

	// Sign-up mistakes: empty first name, and the 18th birthday still to come
	@Test
	public void signUpDetailsMistakesSendNothing() throws Exception {
		// Registered without details, so logging in as this user lands on the details form rather
		// than home.
		String email = registered("Ivo", false);
		MainActivity main = detailsScreen(email);
		List<String> sent = recordRequests();
		Calendar almost18 = Calendar.getInstance();
		almost18.add(Calendar.YEAR, -18);
		// Today minus 18 years plus one day puts the 18th birthday tomorrow, one day short of old
		// enough.
		almost18.add(Calendar.DAY_OF_MONTH, 1);

		// A first name of two spaces must count as empty; the date is valid, so only the name
		// check can fail.
		fillDetails(main, "  ", "Petrov", born(1990, Calendar.JANUARY, 2), true);
		main.findViewById(R.id.tv_getConnected).performClick();
		assertEquals("Please enter your first name", ShadowToast.getTextOfLatestToast());

		// The age check comes before faculty, so faculty is not needed for the expected message.
		fillDetails(main, "Ivo", "Petrov", almost18, false);
		main.findViewById(R.id.tv_getConnected).performClick();
		assertEquals("You must be over 18 to use tordaLia", ShadowToast.getTextOfLatestToast());

		waitFor(() -> true, WAIT);
		// The recorder was attached before both attempts, so the absence of the details action
		// covers both rejected submissions.
		assertFalse(sent.toString().contains(TordaLiaConstants.ACTION_SEND_MORE_DETAILS));
		assertFalse(main.isFinishing());
		assertFalse(prefs.getBoolean("isLogined", false));
		// The server answer for this account is compared with the value the test expects, showing
		// the failed submissions left the account untouched.
		assertEquals("2", call("login", "email", email, "password", "secret1").getString("success"));
	}

	@Test
	public void logInStoresProfileAndOpensHome() throws Exception {
		String email = registered("Lena", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent home = logIn(main, email);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(prefs.getBoolean("isLogined", false));
		assertTrue(prefs.getBoolean("isOnline", false));
		JSONObject profile = new JSONObject(prefs.getString("profile", "{}"));
		assertEquals("Lena", profile.getString("fname"));
		// The stored user_id must be the id from the profile the login returned.
		assertEquals(profile.getString("id"), prefs.getString("user_id", ""));
	}

	// Log-in mistake: wrong password
	@Test
	public void logInWithWrongPasswordShowsServerMessage() throws Exception {
		String email = registered("Mark", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.et_email)).setText(email);
		((EditText) main.findViewById(R.id.et_password)).setText("wrong1");
		main.findViewById(R.id.tv_login).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, WAIT);
		assertEquals("Incorrect e-mail or password", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertFalse(prefs.getBoolean("isLogined", false));
	}

	@Test
	public void forgotPasswordAndNominateShowServerMessages() throws Exception {
		String email = registered("Omar", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.et_email)).setText(email);
		main.findViewById(R.id.tv_forgotPassword).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, WAIT);
		// Forgot password reads the address from the log-in email field filled above.
		assertEquals("We have sent a link to reset your password to " + email, ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.tv_signUp).performClick();
		((EditText) main.findViewById(R.id.et_nominate)).setText(" Eastfield College ");
		main.findViewById(R.id.tv_nominate).performClick();
		// The forgot-password toast is still the latest, so the wait keys on the nominate
		// message's first word.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Thank"), WAIT);
		assertEquals("Thank you for nominating Eastfield College, we will let you know when it joins",
				ShadowToast.getTextOfLatestToast());
	}

	// Log out, and the local message counter kept across the prefs reset
	@Test
	public void logOutFromDrawerClearsPrefsButMessageCounter() throws Exception {
		String me = ServiceTestHelper.newUser("Pia");
		ServiceTestHelper.logInAs(me);
		// Set just before home opens; the default of 1 in the later getInt means a removed key
		// would fail the check.
		prefs.edit().putInt("mine_database_msg_count", 7).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.iv_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(home::isFinishing, WAIT);

		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs.getBoolean("isLogined", false));
		assertFalse(prefs.contains("user_id"));
		assertFalse(prefs.contains("profile"));
		assertEquals(7, prefs.getInt("mine_database_msg_count", 1));
		// Logging out must also mark the user offline on the server.
		assertEquals("n", online(me));
	}

	@Test
	public void campusToggleFollowsServer() throws Exception {
		String me = ServiceTestHelper.newUser("Rui");
		ServiceTestHelper.logInAs(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ToggleButton status = home.findViewById(R.id.tb_status);
		assertTrue(status.isChecked());

		status.performClick();
		// The default of true means the wait ends only once the app has actually written false.
		waitFor(() -> !prefs.getBoolean("isOnline", true), WAIT);
		assertEquals("n", online(me));

		status.performClick();
		waitFor(() -> prefs.getBoolean("isOnline", false), WAIT);
		assertEquals("y", online(me));
	}

	// On-campus toggle without a network: it goes back and nothing is sent
	@Test
	public void campusToggleWithoutNetworkReverts() throws Exception {
		ServiceTestHelper.logInAs(ServiceTestHelper.newUser("Sol"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		List<String> sent = recordRequests();
		// With no active network, ConnectionDetector.isConnectingToInternet returns false, and the
		// app shows its "No Internet Connection" alert.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ToggleButton status = home.findViewById(R.id.tb_status);
		status.performClick();
		// No wait is needed: the network check runs before any request, so the toggle is already
		// back to checked.
		assertTrue(status.isChecked());
		assertTrue(prefs.getBoolean("isOnline", false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
		assertFalse(sent.toString().contains(TordaLiaConstants.ACTION_GO_OFFLINE));
	}

	// Log out and the on-campus toggle while the server is down: the toggle goes back, logging out
	// gives the screen back, and each says so once
	@Test
	public void campusToggleAndLogOutWhileServerIsDownSaySo() throws Exception {
		ServiceTestHelper.logInAs(ServiceTestHelper.newUser("Uma"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ToggleButton status = home.findViewById(R.id.tb_status);
		// Everything in the block runs while the stub server cannot be reached.
		ServiceTestHelper.whileDown(() -> {
			status.performClick();
			waitFor(() -> "There is a problem changing your status right now, please try again later"
					.equals(ShadowToast.getTextOfLatestToast()), WAIT);
			assertTrue(status.isChecked());
			assertTrue(prefs.getBoolean("isOnline", false));

			home.findViewById(R.id.iv_logout).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The wait ends when the dialog shown last is no longer showing, which is when the
			// failed log-out is checked.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT);
			assertEquals("There is a problem logging out right now, please try again later", ShadowToast.getTextOfLatestToast());
		});
		// Checked after the server is back: the failed log-out must leave the user on home and
		// still logged in.
		assertFalse(home.isFinishing());
		assertTrue(prefs.getBoolean("isLogined", false));
	}

	@Test
	public void pushRegistrationIsStoredAndSentOnce() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting MainActivity must have queued a GCMIntentService start; nextGcmService consumes
		// started-service entries to find it.
		Intent registration = nextGcmService();
		assertNotNull(registration);
		// as the system runs the started service
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		waitFor(() -> !prefs.getString("reg_id", "").isEmpty(), WAIT);
		String regId = prefs.getString("reg_id", "");

		Intent homeIntent = logIn(main, registered("Tove", true));
		Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
		// The key is spelled as the app writes it.
		waitFor(() -> prefs.getBoolean("regid_delievered", false), WAIT);
		String me = prefs.getString("user_id", "");
		String other = ServiceTestHelper.newUser("Ugo");
		// Adding a friend makes the server push to this user, and the newest push shows which
		// registration id it was sent to.
		call("add_friend", "user1", other, "user2", me, "message", "");
		List<WebServiceStub.Push> pushes = ServiceTestHelper.startStub().pushes();
		WebServiceStub.Push push = pushes.get(pushes.size() - 1);
		assertEquals(me, "" + push.userId);
		assertEquals(regId, push.regId);

		// once: neither a second home screen nor a second start registers again
		List<String> sent = recordRequests();
		Robolectric.buildActivity(HomeActivity.class).setup();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(sent.toString().contains(TordaLiaConstants.ACTION_REGISTER_FOR_GCM));
		// Null means no further GCMIntentService start was queued after the one consumed above.
		assertNull(nextGcmService());
	}

	// UserDetailsFragment: the checks run in order, and the 18th birthday today is old enough
	@Test
	public void detailsChecksRunInOrderAndEighteenTodayPasses() throws Exception {
		String email = registered("Vera", false);
		MainActivity main = detailsScreen(email);
		// A null date leaves the picker untouched; the three submissions below show the order:
		// last name, then age, then faculty.
		fillDetails(main, "Vera", "", null, false);
		main.findViewById(R.id.tv_getConnected).performClick();
		assertEquals("Please enter your last name", ShadowToast.getTextOfLatestToast());
		fillDetails(main, "Vera", "Lind", null, false);
		main.findViewById(R.id.tv_getConnected).performClick();
		assertEquals("please select your age", ShadowToast.getTextOfLatestToast());
		Calendar eighteenToday = Calendar.getInstance();
		eighteenToday.add(Calendar.YEAR, -18);
		// The 18th birthday falling today passes the age check, so the next failure is the missing
		// faculty.
		fillDetails(main, "Vera", "Lind", eighteenToday, false);
		main.findViewById(R.id.tv_getConnected).performClick();
		assertEquals("Please provide your faculty.", ShadowToast.getTextOfLatestToast());
		// The date picked in the previous step is still set, so only the faculty needs adding.
		fillDetails(main, "Vera", "Lind", null, true);
		main.findViewById(R.id.tv_getConnected).performClick();
		waitFor(main::isFinishing, WAIT);
		assertTrue(prefs.getBoolean("isLogined", false));
		assertEquals("Law", call("login", "email", email, "password", "secret1").getJSONObject("profile").getString("faculty"));
	}

	// LoginSignupFragment: the forms' own checks send nothing
	@Test
	public void loginAndSignUpFormsCheckBeforeSending() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> sent = recordRequests();
		((EditText) main.findViewById(R.id.et_email)).setText("someone@uni.example");
		main.findViewById(R.id.tv_login).performClick();
		assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.tv_haveAccount).performClick();
		((EditText) main.findViewById(R.id.et_signupEmail)).setText("someone@uni.example");
		((EditText) main.findViewById(R.id.et_signupPassword)).setText("secret1");
		main.findViewById(R.id.tv_register).performClick();
		// No university was picked, so registering is refused before any request is sent.
		assertEquals("Please select your university", ShadowToast.getTextOfLatestToast());
		assertFalse(sent.toString().contains(TordaLiaConstants.ACTION_LOGIN) || sent.toString().contains(TordaLiaConstants.ACTION_SIGNUP));
	}

	/** Signs up through the stand-in, with or without the details; returns the e-mail. */
	private static String registered(String firstName, boolean withDetails) throws Exception {
		String email = firstName.toLowerCase() + "." + System.nanoTime() + "@uni.example";
		// University 1 on the server; the e-mail is made unique per call in the same way as the UI
		// sign-up.
		String userId = call("signup", "email", email, "password", "secret1", "university_id", "1").getString("user_id");
		if (withDetails)
			call("send_more_details", "user_id", userId, "fname", firstName, "lname", "Test", "dob", "1995-5-20",
					"gender", "m", "faculty", "Science");
		return email;
	}

	/** Logs in on the login screen; returns the intent it starts. */
	private static Intent logIn(MainActivity main, String email) throws Exception {
		((EditText) main.findViewById(R.id.et_email)).setText(email);
		((EditText) main.findViewById(R.id.et_password)).setText("secret1");
		main.findViewById(R.id.tv_login).performClick();
		waitFor(main::isFinishing, WAIT);
		return shadowOf(main).getNextStartedActivity();
	}

	/** The details screen, reached by logging in as one who never sent them. */
	private static MainActivity detailsScreen(String email) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.et_email)).setText(email);
		((EditText) main.findViewById(R.id.et_password)).setText("secret1");
		main.findViewById(R.id.tv_login).performClick();
		waitFor(() -> main.findViewById(R.id.et_firstName) != null, WAIT);
		return main;
	}

	/** Types the names, picks the date of birth (if given) and the faculty Law (if asked) in the dialogs. */
	private static void fillDetails(Activity a, String first, String last, Calendar dob, boolean faculty) {
		((EditText) a.findViewById(R.id.et_firstName)).setText(first);
		((EditText) a.findViewById(R.id.et_lastName)).setText(last);
		if (dob != null) {
			a.findViewById(R.id.rl_dob).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Sets the picker before confirming, then idles the main looper so the date callback
			// has run before the next step.
			picker.updateDate(dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (faculty) {
			a.findViewById(R.id.tv_faculty).performClick();
			ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_filterOptions);
			// Position 4 is the option whose saved faculty later reads "Law".
			options.performItemClick(null, 4, 4);
		}
	}

	private static Calendar born(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// Only year, month and day are set; the time of day stays as it is now.
		c.set(year, month, day);
		return c;
	}

	/** The stand-in's "online" for this user. */
	private static String online(String userId) throws Exception {
		// Passing the same id as user and friend asks the server for the user's own record; the
		// first profile entry holds "online".
		return call("get_user_details_array", "user_id", userId, "friend_id", userId).getJSONArray("profile")
				.getJSONObject(0).getString("online");
	}

	/** The URLs of the requests the app queues from now on (screens of earlier tests may add theirs). */
	private static List<String> recordRequests() {
		// Copy-on-write, so the listener can add URLs while the test is reading the list.
		List<String> urls = new CopyOnWriteArrayList<String>();
		TordaLiaApplicationGlobal.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
				urls.add(request.getUrl());
		});
		return urls;
	}

	/** The next service the app started for GCMIntentService, or null. */
	private static Intent nextGcmService() {
		Intent intent;
		// Entries for other services are consumed and dropped while scanning for the
		// GCMIntentService start.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}
}
