/*
 * Robolectric tests that drive ChatActivity through text messages, gallery and camera pictures,
 * location messages, sending while offline, and paging stored history. setUp registers two users
 * through ServiceTestHelper service calls, makes them friends and logs in as the first, so every
 * chat opened is the first user's chat with the second. The friend's side is acted out by calling
 * the same service actions with the user roles swapped. Each test checks three things: the rows on
 * screen, the messages DatabaseHandler has stored, and what the service holds for the friend.
 * Sends and polls answer asynchronously, so checks wait in ServiceTestHelper.waitFor for up to
 * 10000 ms.
 */
package com.belneza.tordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.UserMessagesInfoBean;
import com.tordalia.utils.DatabaseHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;

/** The chat's text, picture and location messages, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatJobsTest.FileImageDecoder.class)
public class ChatJobsTest {

	/**
	 * Robolectric's ImageDecoder shadow has no form of the SDK 35 nCreate(FileDescriptor, long, ...)
	 * that opens files (MediaStore.insertImage, ImageView.setImageURI), so it answers null there;
	 * this hands the file to the shadow's stream form.
	 */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class FileImageDecoder extends ShadowImageDecoder {
		/**
		 * The length is dropped; a stream opened on the same descriptor goes to the shadow's
		 * stream form, with an empty byte array as the second argument.
		 */
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source)
				throws IOException {
			return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[0], preferAnimation, source);
		}
	}

	/**
	 * User ids from newUser, made fresh for each test; me is logged in, and friend is the chat
	 * partner passed to ChatActivity as friend_id.
	 */
	private String me, friend;

	@Before
	public void setUp() throws Exception {
		ServiceTestHelper.startStub();
		ServiceTestHelper.grantManifestPermissions();
		me = ServiceTestHelper.newUser("Ann");
		friend = ServiceTestHelper.newUser("Bea");
		// The request goes from me and is accepted from friend's side, so the two are friends
		// before logInAs(me) runs.
		ServiceTestHelper.call("add_friend", "user1", me, "user2", friend, "message", "");
		ServiceTestHelper.call("accept_friend", "user1", friend, "user2", me);
		ServiceTestHelper.logInAs(me);
	}

	@Test
	public void textIsSentWithTickReceivedByPollingAndShownAgainOnReopening() throws Exception {
		// Sent before the chat opens, so it must come with the chat's first poll.
		friendSends("1", "Hello from Bea");
		ActivityController<ChatActivity> chat = openChat();
		ServiceTestHelper.waitFor(() -> ServiceTestHelper.screenTexts(chat.get()).contains("Hello from Bea"), 10000);
		assertTrue(ServiceTestHelper.screenTexts(chat.get()).contains("Bea"));

		type(chat.get(), "Hi Bea");
		// The clock beside an own message becomes tick_white only once the send is answered, so
		// this waits for the server rather than the click.
		ServiceTestHelper.waitFor(() -> timeIcon(chat.get(), "Hi Bea") == R.drawable.tick_white, 10000);
		assertEquals("1", stored("Hi Bea").getIs_sent());
		// The friend's pending messages come back as a JSON array, so the text appears in quotes.
		assertTrue(friendReceived().toString().contains("\"Hi Bea\""));

		// a message arriving while the chat is open comes with the next poll and is stored
		friendSends("1", "Are you coming?");
		ServiceTestHelper.waitFor(() -> ServiceTestHelper.screenTexts(chat.get()).contains("Are you coming?"), 10000);
		assertNotNull(stored("Are you coming?").getId());
		close(chat);

		ActivityController<ChatActivity> again = openChat();
		List<String> texts = ServiceTestHelper.screenTexts(again.get());
		// indexOf gives -1 for a missing text, so the last check plus the two strict comparisons
		// mean all three are present and in arrival order.
		assertTrue(texts.toString(), texts.indexOf("Hello from Bea") < texts.indexOf("Hi Bea")
				&& texts.indexOf("Hi Bea") < texts.indexOf("Are you coming?") && texts.indexOf("Hello from Bea") >= 0);
		// One received before opening, one typed and one received while open: 3.
		assertEquals(3, new DatabaseHandler(again.get()).getCountOfMessages(friend));
		assertNull(again.get().findViewById(R.id.bt_loadEarlierMsgs));
		close(again);

		// with 25 stored, all are shown at once, so there is nothing earlier to load
		for (int i = 1; i <= 22; i++)
			new DatabaseHandler(RuntimeEnvironment.getApplication()).addMessage(new UserMessagesInfoBean(100 + i, null, me,
					friend, "Old " + i, "1", "", "Bea", "Test", "01 March 2015", "10:00 AM", "0", "1"));
		// 3 stored plus 22 added gives 25, which fits inside the 30 rows a chat first shows (see
		// the history test), so no earlier-messages button is added.
		again = openChat();
		assertNull(again.get().findViewById(R.id.bt_loadEarlierMsgs));
		close(again);
	}

	@Test
	public void galleryPictureIsPreviewedSentAndOpensFullScreen() throws Exception {
		ActivityController<ChatActivity> chat = openChat();
		Uri picked = galleryImage(chat.get(), "holiday.jpg");

		// Returns the gallery pick that the upload dialog started for a result.
		IntentForResult gallery = chooseUpload(chat.get(), R.id.tv_gallery);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(chat.get()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

		// A gallery pick goes to PhotoPreviewActivity first and stores nothing until the preview
		// is confirmed.
		IntentForResult preview = shadowOf(chat.get()).getNextStartedActivityForResult();
		assertEquals(PhotoPreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
		assertTrue(stored().isEmpty());
		PhotoPreviewActivity previewScreen = Robolectric.buildActivity(PhotoPreviewActivity.class, preview.intent).setup().get();
		previewScreen.findViewById(R.id.tv_send).performClick();
		assertTrue(previewScreen.isFinishing());
		// Activities built separately by Robolectric are not linked, so the preview's result code
		// is handed back to the chat by hand.
		shadowOf(chat.get()).receiveResult(preview.intent, shadowOf(previewScreen).getResultCode(), null);

		ServiceTestHelper.waitFor(() -> stored().size() == 1 && "1".equals(stored().get(0).getIs_sent()), 10000);
		UserMessagesInfoBean sent = stored().get(0);
		// Type "2" marks a picture message; its text is the photo's file name in the chat photos
		// folder.
		assertEquals("2", sent.getType());
		assertTrue(new File(TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS + sent.getMessage()).exists());
		JSONObject received = friendReceived().getJSONObject(0);
		assertEquals("2", received.getString("type"));
		// The name the friend receives is the local file name with a prefix and an underscore
		// before it.
		assertTrue(received.getString("message").endsWith("_" + sent.getMessage()));

		View row = rowWith(chat.get(), R.id.rl_senderPicLayout);
		row.findViewById(R.id.rl_senderPicLayout).performClick();
		Intent full = shadowOf(chat.get()).getNextStartedActivity();
		assertEquals(ShowFullPicActivity.class.getName(), full.getComponent().getClassName());
		// The full-screen screen gets the stored file name, not a path or content URI.
		assertEquals(sent.getMessage(), full.getStringExtra("image_uri"));
		close(chat);
	}

	@Test
	public void locationIsSentOnceAFixIsStoredElseSettingsDialogShows() throws Exception {
		// With no stored fix, choosing location opens the settings dialog instead of sending.
		TordaLiaApplicationGlobal.setLocation(null);
		ActivityController<ChatActivity> chat = openChat();
		chooseUpload(chat.get(), R.id.tv_location);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(settings.isShowing());
		assertEquals("Enable location settings", shadowOf(settings).getTitle().toString());
		assertTrue(stored().isEmpty());
		// The negative button closes the dialog so a second upload dialog can be found later.
		settings.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.8688);
		fix.setLongitude(151.2093);
		fix.setTime(System.currentTimeMillis());
		// Idling the main looper delivers the simulated GPS fix so the app can store it before the
		// second try.
		shadowOf(chat.get().getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		chooseUpload(chat.get(), R.id.tv_location);
		ServiceTestHelper.waitFor(() -> stored().size() == 1 && "1".equals(stored().get(0).getIs_sent()), 10000);
		assertEquals("4", stored().get(0).getType());
		JSONObject received = friendReceived().getJSONObject(0);
		assertEquals("4", received.getString("type"));
		// The message is latitude and longitude joined by a comma, exactly as set on the fix.
		assertEquals("-33.8688,151.2093", received.getString("message"));
		close(chat);
	}

	@Test
	public void messageSentWhileServerIsUnreachableStaysUnsentAndIsResentOnReopening() throws Exception {
		ActivityController<ChatActivity> chat = openChat();
		// Kept so the finally block can restore it; otherwise a failed assertion would leave every
		// later connection in the JVM going to a closed port.
		ProxySelector direct = ProxySelector.getDefault();
		Unreachable unreachable = new Unreachable();
		ProxySelector.setDefault(unreachable);
		try {
			type(chat.get(), "Offline hello");
			// Waits until a connection to the send URL has failed, not merely been attempted.
			ServiceTestHelper.waitFor(() -> unreachable.failed("send_message_android"), 10000);
			// Runs the failure handling posted to the main thread before the stored state is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("0", stored("Offline hello").getIs_sent());
			assertEquals(R.drawable.clock_white, timeIcon(chat.get(), "Offline hello"));
			close(chat);
		} finally {
			ProxySelector.setDefault(direct);
		}
		// Read after the real ProxySelector is back, so this call reaches the service.
		assertEquals(0, friendReceived().length());

		ActivityController<ChatActivity> again = openChat();
		// Opening the chat again resends the message left with is_sent "0"; the later count of 1
		// shows it arrives once.
		ServiceTestHelper.waitFor(() -> "1".equals(stored("Offline hello").getIs_sent()), 10000);
		ServiceTestHelper.waitFor(() -> timeIcon(again.get(), "Offline hello") == R.drawable.tick_white, 10000);
		assertEquals(1, friendReceived().length());
		close(again);
	}

	@Test
	public void pollingAndSendingGoOnAfterAFailedPollOrASendLeftPending() throws Exception {
		ActivityController<ChatActivity> chat = openChat();
		List<String> finished = new CopyOnWriteArrayList<String>();
		// Volley reports REQUEST_FINISHED for failed requests too, so this waits until one poll
		// has failed during the outage.
		ServiceTestHelper.whileDown(() -> {
			TordaLiaApplicationGlobal.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
				if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
					finished.add(request.getUrl());
			});
			ServiceTestHelper.waitFor(() -> finished.toString().contains("get_messages_polling_android"), 10000);
		});
		// Sent after the outage; seeing it on screen shows polling carried on after the failed
		// poll.
		friendSends("1", "After the outage");
		ServiceTestHelper.waitFor(() -> ServiceTestHelper.screenTexts(chat.get()).contains("After the outage"), 10000);

		// a send cancelled by leaving the chat holds up no later send
		ServiceTestHelper.whileSilent(() -> {
			type(chat.get(), "Sent while leaving");
			chat.pause().stop();
		});
		// Restarting resumes the same activity instance, so its list and send state carry over.
		chat.restart().resume();
		type(chat.get(), "Sent on return");
		// Both ticks are required: the pending message must go out too and must not block the new
		// one.
		ServiceTestHelper.waitFor(() -> timeIcon(chat.get(), "Sent on return") == R.drawable.tick_white
				&& timeIcon(chat.get(), "Sent while leaving") == R.drawable.tick_white, 10000);
		close(chat);
	}

	@Test
	public void ownPictureWhoseFileIsGoneShowsNoOtherPicture() throws Exception {
		// Only kept.jpg gets a file; gone.jpg is stored but has none.
		writeJpeg(new File(TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS + "kept.jpg"));
		DatabaseHandler handler = new DatabaseHandler(RuntimeEnvironment.getApplication());
		handler.addMessage(new UserMessagesInfoBean(1, null, me, friend, "kept.jpg", "2", "", "", "", "01 March 2015",
				"10:00 AM", "1", "1"));
		handler.addMessage(new UserMessagesInfoBean(2, null, me, friend, "gone.jpg", "2", "", "", "", "01 March 2015",
				"10:01 AM", "1", "1"));
		ActivityController<ChatActivity> chat = openChat();
		ListView list = chat.get().findViewById(R.id.lv_msgsList);
		// Passing null makes the adapter build a new row, bound to the picture that exists.
		View row = list.getAdapter().getView(0, null, list);
		ImageView picture = row.findViewById(R.id.iv_senderpic);
		assertNotNull(picture.getDrawable());
		// the row is recycled for the picture whose file is gone
		assertSame(row, list.getAdapter().getView(1, row, list));
		// Rebinding the recycled row to a missing file must clear the ImageView, or the kept
		// picture would show for gone.jpg.
		assertNull(picture.getDrawable());
		close(chat);
	}

	@Test
	public void cameraPhotoIsSentWithoutPreviewAndCancelledPreviewSendsNothing() throws Exception {
		// The camera option is checked with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ChatActivity> chat = openChat();

		// the gallery's pick, then "cancel" on the preview: nothing is stored or sent
		Uri picked = galleryImage(chat.get(), "kept.jpg");
		IntentForResult gallery = chooseUpload(chat.get(), R.id.tv_gallery);
		shadowOf(chat.get()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult preview = shadowOf(chat.get()).getNextStartedActivityForResult();
		// A cancelled preview must not store or send the picked picture.
		shadowOf(chat.get()).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
		assertTrue(stored().isEmpty());

		// the camera writes to the file it was given, and the photo goes straight out
		IntentForResult camera = chooseUpload(chat.get(), R.id.tv_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is told to write to this file URI; writing a JPEG there plays the camera's
		// part.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(output.getPath()));
		shadowOf(chat.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// A camera photo starts no preview activity.
		assertNull(shadowOf(chat.get()).getNextStartedActivityForResult());
		ServiceTestHelper.waitFor(() -> stored().size() == 1 && "1".equals(stored().get(0).getIs_sent()), 10000);
		assertEquals("2", stored().get(0).getType());
		assertEquals(1, friendReceived().length());
		close(chat);
	}

	@Test
	public void storedHistoryShowsDateHeadersAndLoadsEarlierMessages() throws Exception {
		DatabaseHandler handler = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// Messages 1 to 43 are dated 01 March and 44 and 45 are dated 02 March, all with server
		// ids 9001 to 9045.
		for (int i = 1; i <= 45; i++)
			handler.addMessage(new UserMessagesInfoBean(i, "" + (9000 + i), me, friend, "Old " + i, "1", "", "Bea", "Test",
					i <= 43 ? "01 March 2015" : "02 March 2015", "10:00 AM", "0", "1"));
		ActivityController<ChatActivity> chat = openChat();
		ListView list = chat.get().findViewById(R.id.lv_msgsList);

		// the newest 30 (16 to 45), a date where the day changes, under the button
		assertEquals(30, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("Old 16", message(list, 0).getMessage());
		List<String> texts = ServiceTestHelper.screenTexts(chat.get());
		assertTrue(texts.toString(), texts.contains("01 March 2015") && texts.contains("Old 16"));
		// The date shows once above the first visible message, not above every message of that
		// day.
		assertEquals(1, Collections.frequency(texts, "01 March 2015"));
		// Scrolling to the end lays out the last rows so their texts can be read.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		texts = ServiceTestHelper.screenTexts(chat.get());
		// The 02 March header sits between 43 and 44, where the day changes.
		assertTrue(texts.toString(), texts.indexOf("Old 43") < texts.indexOf("02 March 2015")
				&& texts.indexOf("02 March 2015") < texts.indexOf("Old 44") && texts.indexOf("Old 43") >= 0);

		// the 15 older ones come in front, oldest first, and the button goes
		Button earlier = chat.get().findViewById(R.id.bt_loadEarlierMsgs);
		// The 15 older messages are added in front and the header is removed, so 45 rows remain,
		// with Old 1 first and Old 16 at index 15.
		earlier.performClick();
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals(45, list.getAdapter().getCount());
		assertEquals("Old 1", message(list, 0).getMessage());
		assertEquals("Old 15", message(list, 14).getMessage());
		assertEquals("Old 16", message(list, 15).getMessage());
		close(chat);
	}

	/************************************ helpers ************************************/

	// the chat as MessagesFragment's row opens it
	private ActivityController<ChatActivity> openChat() throws InterruptedException {
		// The friend's id and display name are the extras the chat reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("friend_id", friend).putExtra("username", "Bea");
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		// Runs the work posted during setup, such as the first load of the list.
		shadowOf(Looper.getMainLooper()).idle();
		return chat;
	}

	private void close(ActivityController<ChatActivity> chat) {
		// Destroying tears down the activity so requests and listeners from one chat don't reach
		// the next.
		chat.pause().stop().destroy();
	}

	private void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_msg)).setText(text);
		chat.findViewById(R.id.tv_send).performClick();
	}

	// the upload button, then one of the dialog's options; returns what the chat started for a result
	private IntentForResult chooseUpload(ChatActivity chat, int option) {
		// The upload icon opens a dialog; the chosen option must dismiss it before an activity is
		// started.
		chat.findViewById(R.id.iv_upload).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(option).performClick();
		assertFalse(dialog.isShowing());
		// null when the option started nothing for a result, as with the location option.
		return shadowOf(chat).getNextStartedActivityForResult();
	}

	// what the friend's phone sends
	private void friendSends(String type, String text) throws Exception {
		// The message field carries a JSON array of id and message pairs; id 1 is reused each
		// time, and offset is +0000.
		JSONArray batch = new JSONArray().put(new JSONObject().put("id", 1).put("message", text));
		ServiceTestHelper.call("send_message_android", "user_id", friend, "friend_id", me, "type", type,
				"message", batch.toString(), "offset", "+0000");
	}

	// the messages the stand-in holds for the friend, from me
	private JSONArray friendReceived() throws Exception {
		return ServiceTestHelper.call("get_messages_polling_android", "user_id", friend, "friend_id", me,
				"offset", "+0000", "timestamp", "").getJSONArray("messages");
	}

	private List<UserMessagesInfoBean> stored() {
		// Read fresh from the database each time, so waitFor sees updates written by the app.
		return new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllMessagesOfFriend(friend);
	}

	private UserMessagesInfoBean stored(String text) {
		for (UserMessagesInfoBean m : stored())
			if (m.getMessage().equals(text))
				return m;
		// Fails the test instead of returning null when no stored message has this text.
		throw new AssertionError("not stored: " + text);
	}

	private UserMessagesInfoBean message(ListView list, int index) {
		// Shifted past header views, so index 0 is the first message whether or not the
		// load-earlier button is there.
		return (UserMessagesInfoBean) list.getAdapter().getItem(index + list.getHeaderViewsCount());
	}

	private View rowWith(ChatActivity chat, int visibleId) {
		ListView list = chat.findViewById(R.id.lv_msgsList);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows that are laid out are searched; isShown skips rows where the view exists
			// but is hidden.
			View part = list.getChildAt(i).findViewById(visibleId);
			if (part != null && part.isShown())
				return list.getChildAt(i);
		}
		throw new AssertionError("no row shows it");
	}

	// the resource of the icon beside an own text message's time: the clock, or the tick once sent
	private int timeIcon(ChatActivity chat, String text) {
		ListView list = chat.findViewById(R.id.lv_msgsList);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView body = list.getChildAt(i).findViewById(R.id.tv_senderMsg);
			if (body != null && body.isShown() && body.getText().toString().equals(text)) {
				TextView time = list.getChildAt(i).findViewById(R.id.tv_sendingMsgTime);
				// Index 2 of the compound drawables is the right-hand one, where the clock or tick
				// is set.
				return shadowOf(time.getCompoundDrawables()[2]).getCreatedFromResId();
			}
		}
		// 0 when no laid-out row shows the text, so a waitFor on the icon keeps waiting.
		return 0;
	}

	// a picture in the media store, as a gallery app hands it back: its DATA path holds a real JPEG
	private static Uri galleryImage(ChatActivity chat, String name) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Insert into the media store gives a content URI; its DATA column holds the file path the
		// app reads.
		Uri uri = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor cursor = chat.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			// The row only names a file, so a real JPEG is written at that path for decoding.
			writeJpeg(new File(cursor.getString(0)));
		}
		return uri;
	}

	private static void writeJpeg(File file) throws IOException {
		// A 64 by 48 gradient: red is x*4 up to 252, green is y*5 up to 235, and blue is 0x80, so
		// no channel goes past 255 into its neighbour.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x80);
		// The photo folders may not exist yet in a new test environment.
		file.getParentFile().mkdirs();
		// ImageIO.write returns false when it has no JPEG writer, which would leave no file.
		assertTrue(ImageIO.write(image, "jpg", file));
	}

	// sends every connection through a proxy port where nothing listens, as when the server can't be reached
	private static class Unreachable extends ProxySelector {
		/**
		 * A port that was free once and is closed again, so connecting to it is refused.
		 */
		private final int closedPort;
		private final List<String> failed = Collections.synchronizedList(new ArrayList<String>());

		Unreachable() throws IOException {
			// Port 0 lets the system pick a free port; closing the socket leaves nothing listening
			// there.
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
		}

		@Override
		public List<Proxy> select(URI uri) {
			return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
			// HttpURLConnection calls this when connecting through the proxy fails; the URI is
			// kept for failed(action).
			failed.add(uri.toString());
		}

		boolean failed(String action) {
			// Iterating a synchronized list needs its lock held, since network threads may add
			// while this reads.
			synchronized (failed) {
				for (String uri : failed)
					if (uri.contains(action))
						return true;
			}
			return false;
		}
	}
}
