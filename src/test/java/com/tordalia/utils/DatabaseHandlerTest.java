/*
 * Exercises DatabaseHandler's message table on a Robolectric database, with the current user set
 * to "5" in preferences before the handler is created. The add helper builds a message row in
 * which only the local id, server id, user, friend, type and sent flag vary. The tests check
 * duplicate rejection by server id and by local id, the paging of a conversation, the
 * unsent-message queries per friend and type, and deletion of one conversation.
 */
package com.tordalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordalia.models.UserMessagesInfoBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local chat table's queries the chat screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	private DatabaseHandler handler;

	@Before
	public void setUp() {
		// Rows of other users, such as user 9 below, must not show up in the queries for user "5".
		RuntimeEnvironment.getApplication().getSharedPreferences("tordaLia", 0).edit().putString("user_id", "5").commit();
		handler = new DatabaseHandler(RuntimeEnvironment.getApplication());
	}

	/**
	 * The message text is "m" followed by the local id; the return value reports whether
	 * addMessage accepted the row.
	 */
	private boolean add(int localId, String serverId, String userId, String friendId, String type, String isSent) {
		return handler.addMessage(new UserMessagesInfoBean(localId, serverId, userId, friendId, "m" + localId, type, "",
				"", "", "01 March 2015", "10:00 AM", serverId == null ? "1" : "0", isSent));
	}

	private static List<Integer> localIds(List<UserMessagesInfoBean> rows) {
		List<Integer> ids = new ArrayList<Integer>();
		for (UserMessagesInfoBean row : rows)
			ids.add(row.getMine_databse_msg_id());
		return ids;
	}

	@Test
	public void aServerMessageIsStoredOnceWhileOwnRowsNeedNoServerId() {
		assertTrue(add(1, "501", "5", "20", "1", "1"));
		// The same server id is rejected even though the local id differs.
		assertFalse(add(2, "501", "5", "20", "1", "1"));	// polled again
		assertTrue(add(3, null, "5", "20", "1", "0"));
		// Rows without a server id can be added more than once, but a repeated local id is
		// refused.
		assertTrue(add(4, null, "5", "20", "1", "0"));
		assertFalse(add(4, null, "5", "20", "1", "0"));	// same local id
		assertEquals(Arrays.asList(1, 3, 4), localIds(handler.getAllMessagesOfFriend("20")));
	}

	@Test
	public void theNewestThirtyComeOldestFirstAndEarlierPagesNewestFirst() {
		for (int i = 1; i <= 65; i++)
			add(i, "s" + i, "5", "20", "1", "1");
		add(66, "s66", "5", "21", "1", "1");	// another friend
		add(67, "s67", "9", "20", "1", "1");	// another user of this phone

		// The count is 65 because the rows for friend 21 and for user 9 are not counted.
		assertEquals(65, handler.getCountOfMessages("20"));
		List<Integer> shown = localIds(handler.getAllMessagesOfFriend("20"));
		assertEquals(30, shown.size());
		// The first page holds the newest 30 of 65, that is local ids 36 to 65, with the oldest
		// first.
		assertEquals(Integer.valueOf(36), shown.get(0));
		assertEquals(Integer.valueOf(65), shown.get(29));

		// Skipping the newest 30 gives 35 down to 6, newest first; skipping 60 leaves only ids 5
		// down to 1.
		List<Integer> earlier = localIds(handler.getPreviousMessagesOfFriend("20", 30));
		assertEquals(30, earlier.size());
		assertEquals(Integer.valueOf(35), earlier.get(0));
		assertEquals(Integer.valueOf(6), earlier.get(29));
		assertEquals(Arrays.asList(5, 4, 3, 2, 1), localIds(handler.getPreviousMessagesOfFriend("20", 60)));
	}

	@Test
	public void unsentRowsArePerFriendAndTypeUntilMarkedSent() {
		add(1, null, "5", "20", "1", "0");
		// Already sent, so it never counts as unsent.
		add(2, null, "5", "20", "1", "1");
		add(3, null, "5", "20", "2", "0");
		add(4, null, "5", "21", "1", "0");
		add(5, null, "5", "20", "1", "0");

		assertEquals(2, handler.getCountOfUnsentMsgsOfSpecificType("20", "1"));
		// Only rows for friend 20 with type 1 that are still unsent: ids 1 and 5.
		assertEquals(Arrays.asList(1, 5), localIds(handler.getUnsentMessagesOfSpecificType("20", "1")));
		assertEquals(1, handler.getCountOfUnsentMsgsOfSpecificType("20", "2"));

		handler.updateStatusWithIds(Arrays.asList(1, 5), "");
		assertEquals(0, handler.getCountOfUnsentMsgsOfSpecificType("20", "1"));
		assertEquals(1, handler.getCountOfUnsentMsgsOfSpecificType("20", "2"));
		assertEquals(1, handler.getCountOfUnsentMsgsOfSpecificType("21", "1"));
		// Friend 20's rows in order are ids 1, 2, 3 and 5: ids 1 and 5 are now sent, while id 3
		// (type 2) is still unsent.
		List<UserMessagesInfoBean> rows = handler.getAllMessagesOfFriend("20");
		assertEquals("1", rows.get(0).getIs_sent());
		assertEquals("0", rows.get(2).getIs_sent());
		assertEquals("1", rows.get(3).getIs_sent());
	}

	@Test
	public void deletingAConversationKeepsTheOthers() {
		add(1, "a", "5", "20", "1", "1");
		add(2, null, "5", "20", "1", "0");
		add(3, "b", "5", "21", "1", "1");

		// Removes every row for user 5 with friend 20, whether or not it carries a server id.
		handler.deleteMessagesById("5", "20");
		assertEquals(0, handler.getCountOfMessages("20"));
		assertEquals(1, handler.getCountOfMessages("21"));
	}
}
