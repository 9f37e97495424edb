/*
 * Drives the Others page of HomeActivity's drawer under Robolectric against the stub service. Each
 * test taps a row, builds the activity that tap asked for from its recorded intent, and works its
 * controls. It then checks toasts, the "tordaLia" preferences and, through direct service calls,
 * what the server holds. setUp logs in a fresh user and opens the Others page before every test,
 * so me and home are set anew each time. assertNothingSent tells that no request went out by
 * looking for a progress dialog owned by the screen, and storedProfile reads the profile JSON the
 * app keeps in preferences.
 */
package com.belneza.tordalia;

import static com.belneza.tordalia.ServiceTestHelper.call;
import static com.belneza.tordalia.ServiceTestHelper.newUser;
import static com.belneza.tordalia.ServiceTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordalia.utils.TransparentProgressDialog;

import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Others page reached from HomeActivity's drawer, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class OthersJobsTest {

	/**
	 * Id of the user setUp creates and logs in; the tests here treat its current password as
	 * secret1.
	 */
	private String me;
	/**
	 * Built and set up fresh for each test, with the Others page already opened on it.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
		me = newUser("Olga");
		ServiceTestHelper.logInAs(me);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The Others rows only exist once this tap has shown the page; the wait below ends once
		// the change-password row can be found.
		home.findViewById(R.id.iv_others).performClick();
		waitFor(() -> home.findViewById(R.id.tv_changePwd) != null, 10000);
	}

	@Test
	public void changePassword() throws Exception {
		ChangePasswordActivity screen = open(R.id.tv_changePwd, ChangePasswordActivity.class);
		fillPasswords(screen, "secret1", "secret2", "secret2");
		screen.findViewById(R.id.tv_save).performClick();
		waitFor(screen::isFinishing, 10000);
		assertEquals("Your password has been changed", ShadowToast.getTextOfLatestToast());
		// Changing from secret2 to secret2 only succeeds if the server now holds secret2, so this
		// proves the new password was saved there.
		assertEquals("1", call("change_password", "user_id", me, "old_password", "secret2", "new_password", "secret2")
				.getString("success"));
	}

	@Test
	public void changePasswordMistakesSendNothing() throws Exception {
		ChangePasswordActivity screen = open(R.id.tv_changePwd, ChangePasswordActivity.class);
		// Each case is new password, confirmation and expected toast; the current password stays
		// valid, so only the new-password checks can refuse. "short" has five characters, one
		// under the six the message asks for.
		String[][] cases = { { "short", "short", "Password should be atleast 6 characters long" },
				{ "secret2", "", "Please confirm your password" },
				{ "secret2", "secret3", "Password do not match" } };
		for (String[] c : cases) {
			fillPasswords(screen, "secret1", c[0], c[1]);
			screen.findViewById(R.id.tv_save).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the three refusals may reach the server, or a progress dialog would have been
		// shown on this screen.
		assertNothingSent(screen);
	}

	@Test
	public void pushNotificationSettings() throws Exception {
		PushNotificationsActivity screen = open(R.id.tv_push, PushNotificationsActivity.class);
		ToggleButton messages = (ToggleButton) screen.findViewById(R.id.tb_messages);
		// With no flags changed yet, the messages toggle starts on.
		assertTrue(messages.isChecked());
		messages.performClick();
		// Leaving through the menu icon sends and stores the flags; the wait ends once the stored
		// profile shows "n" for messages.
		screen.findViewById(R.id.iv_menu).performClick();
		waitFor(() -> storedProfile().optString("flag_push_message").equals("n"), 10000);
		// Only the toggled flag changes; the others keep "y".
		assertEquals("y", storedProfile().getString("flag_push_textbook"));
		// Called with just user_id, its returned profile shows the flags the server now holds.
		JSONObject server = call("update_notification_flags", "user_id", me).getJSONObject("profile");
		assertEquals("n", server.getString("flag_push_message"));
		assertEquals("y", server.getString("flag_push_request"));
	}

	@Test
	public void reportProblem() throws Exception {
		ReportProblemActivity screen = open(R.id.tv_reportProblem, ReportProblemActivity.class);
		((EditText) screen.findViewById(R.id.et_problem)).setText("The feed shows nobody");
		screen.findViewById(R.id.tv_save).performClick();
		waitFor(screen::isFinishing, 10000);
		assertEquals("Thank you, we have received your report", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsPrivacyAndHelpPages() throws Exception {
		int[] rows = { R.id.tv_terms, R.id.tv_privacyPolicy, R.id.tv_helpCentre };
		String[] headings = { "Terms of Use", "Privacy Policy", "Help Center" };
		// rows and headings are parallel, so index i pairs a drawer row with the heading its
		// screen must show.
		for (int i = 0; i < rows.length; i++) {
			TermsAndPrivacyPolicyActivity screen = open(rows[i], TermsAndPrivacyPolicyActivity.class);
			assertEquals(headings[i], ((TextView) screen.findViewById(R.id.tv_heading)).getText().toString());
			// the loaded URL names an asset page with that title
			String url = shadowOf((WebView) screen.findViewById(R.id.wv_text)).getLastLoadedUrl();
			assertTrue(url, url.startsWith("file:///android_asset/"));
			try (Scanner page = new Scanner(screen.getAssets().open(url.substring(22)), "UTF-8")) {
				// The \A delimiter makes next() return the whole page as one token.
				assertTrue(page.useDelimiter("\\A").next().contains("<title>" + headings[i] + "</title>"));
			}
		}
	}

	@Test
	public void deleteAccount() throws Exception {
		Dialog dialog = passwordDialog("secret1");
		// With a password given, Ok dismisses the dialog at once.
		assertFalse(dialog.isShowing());
		waitFor(home::isFinishing, 10000);
		// After deletion home finishes and starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Your account has been deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("user_id"));
		assertFalse(prefs().getBoolean("isLogined", false));
		// The server no longer knows the user, so change_password refuses with this message.
		assertEquals("User not found", call("change_password", "user_id", me, "old_password", "secret1",
				"new_password", "secret1").getString("msg"));
	}

	@Test
	public void deleteAccountWithEmptyPasswordSendsNothing() throws Exception {
		// Whitespace-only input counts as empty: the dialog stays up with a prompt.
		Dialog dialog = passwordDialog("  ");
		assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertNothingSent(home);
		// A change from secret1 to secret1 still succeeds, so both the account and its password
		// are untouched.
		assertEquals("1", call("change_password", "user_id", me, "old_password", "secret1", "new_password", "secret1")
				.getString("success"));
	}

	// Rules the jobs rest on

	@Test
	public void changePasswordChecksInOrderAndShowsTheServersRefusal() throws Exception {
		ChangePasswordActivity screen = open(R.id.tv_changePwd, ChangePasswordActivity.class);
		// The current password is blank while the new one is also wrong; the current-password
		// message wins, so that field is checked first.
		fillPasswords(screen, " ", "short", "");
		screen.findViewById(R.id.tv_save).performClick();
		assertEquals("Please enter your current password", ShadowToast.getTextOfLatestToast());
		// Six spaces, matching in both fields, get the empty-password message rather than a length
		// or match error.
		fillPasswords(screen, "secret1", "      ", "      ");
		screen.findViewById(R.id.tv_save).performClick();
		assertEquals("Please enter your new password", ShadowToast.getTextOfLatestToast());
		assertNothingSent(screen);

		// A well-formed change with a wrong current password does reach the server; its refusal is
		// shown as a toast and the screen stays open.
		fillPasswords(screen, "wrong11", "secret2", "secret2");
		screen.findViewById(R.id.tv_save).performClick();
		waitFor(() -> "Your old password is not correct".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void pushSettingsShowStoredFlagsAndSendThemBack() throws Exception {
		JSONObject profile = storedProfile();
		// Every flag is set to "n" in the stored profile before the screen opens, so each toggle
		// must start off.
		for (String flag : new String[] { "flag_push_message", "flag_push_textbook", "flag_push_request", "flag_push_accepted_request" })
			profile.put(flag, "n");
		prefs().edit().putString("profile", profile.toString()).commit();
		PushNotificationsActivity screen = open(R.id.tv_push, PushNotificationsActivity.class);
		int[] toggles = { R.id.tb_messages, R.id.tb_textBookActivity, R.id.tb_connectionRequest, R.id.tb_acceptedConReq };
		for (int id : toggles)
			assertFalse(((ToggleButton) screen.findViewById(id)).isChecked());
		screen.findViewById(R.id.tb_connectionRequest).performClick();
		// Leaving with back sends the flags too, as the menu icon does.
		screen.onBackPressed();
		waitFor(() -> storedProfile().optString("flag_push_request").equals("y"), 10000);
		JSONObject server = call("update_notification_flags", "user_id", me).getJSONObject("profile");
		// Only the connection-request flag became "y"; the rest keep the stored "n".
		assertEquals("n", server.getString("flag_push_message"));
		assertEquals("n", server.getString("flag_push_textbook"));
		assertEquals("y", server.getString("flag_push_request"));
		assertEquals("n", server.getString("flag_push_accepted_request"));
	}

	@Test
	public void blankProblemIsNotReportedAndWrongPasswordKeepsTheAccount() throws Exception {
		ReportProblemActivity report = open(R.id.tv_reportProblem, ReportProblemActivity.class);
		((EditText) report.findViewById(R.id.et_problem)).setText("   ");
		report.findViewById(R.id.tv_save).performClick();
		assertFalse(report.isFinishing());
		assertNothingSent(report);

		// A wrong password does reach the server; its refusal keeps the account and the stored
		// user_id.
		passwordDialog("secret9");
		waitFor(() -> "The password is not correct".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(home.isFinishing());
		assertEquals(me, prefs().getString("user_id", ""));
	}

	/**
	 * Robolectric records the intent a tap starts but does not launch it, so the activity is built
	 * here from that intent once its class is checked.
	 */
	private <T extends Activity> T open(int row, Class<T> type) {
		home.findViewById(row).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Returns the dialog so callers can check whether Ok closed it.
	 */
	private Dialog passwordDialog(String password) {
		home.findViewById(R.id.tv_deleteAccount).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_pwd)).setText(password);
		dialog.findViewById(R.id.tv_ok).performClick();
		return dialog;
	}

	/**
	 * Fills the three fields of the change-password screen; the caller taps save.
	 */
	private static void fillPasswords(Activity screen, String current, String fresh, String confirm) {
		((EditText) screen.findViewById(R.id.et_currentPwd)).setText(current);
		((EditText) screen.findViewById(R.id.et_newPwd)).setText(fresh);
		((EditText) screen.findViewById(R.id.et_confirmPwd)).setText(confirm);
	}

	// A request goes out only behind the progress dialog
	private static void assertNothingSent(Activity screen) {
		// getShownDialogs holds every dialog shown so far in the test, so a request made by an
		// earlier step on the same screen also fails the check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context context = dialog.getContext();
			// A dialog's context may be wrapped; unwrapping until the screen is reached or a
			// non-wrapper remains tells whether the dialog belongs to this screen.
			while (context != screen && context instanceof ContextWrapper)
				context = ((ContextWrapper) context).getBaseContext();
			assertFalse(dialog instanceof TransparentProgressDialog && context == screen);
		}
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the file name must match the one the app writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("tordaLia", 0);
	}

	private static JSONObject storedProfile() {
		try {
			// With no stored profile, "{}" gives an empty object, so optString returns "" and
			// waits keep polling instead of failing.
			return new JSONObject(prefs().getString("profile", "{}"));
		} catch (Exception e) {
			// A bad stored string fails the test rather than surfacing as a checked exception.
			throw new AssertionError(e);
		}
	}
}
