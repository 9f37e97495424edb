/*
 * Stores chat messages in one SQLite table and scopes every read and count to the current user,
 * whose id is read from shared preferences once at construction. addMessage writes rows.
 * getAllMessagesOfFriend and getPreviousMessagesOfFriend read them in pages of 30, and the update
 * methods move messages from unsent to sent, with is_sent holding "0" or "1" as text. Each method
 * opens its own database handle and closes it before returning, so no handle is shared between
 * calls.
 */
package com.tordalia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordalia.models.UserMessagesInfoBean;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade run, which drops the chat table and every stored message.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DB_TORDALIA_CHAT";
	private static final String TB_CHAT = "chat";

	/**
	 * This is the local key column. The queries sort on it in descending order to get the newest
	 * messages first.
	 */
	private static final String MINE_DATABASE_MSG_ID = "mine_databse_msg_id";
	private static final String ID = "id";
	private static final String USER_ID = "user_id";
	private static final String FRIEND_ID = "friend_id";
	private static final String MESSAGE = "message";
	private static final String TYPE = "type";
	private static final String CREATEDON = "createdOn";
	private static final String FNAME = "fname";
	private static final String LNAME = "lname";
	private static final String DATE = "date";
	private static final String TIME = "time";
	private static final String OWN_MESSAGE = "own_message";
	private static final String ISSENT = "is_sent";

	private SharedPreferences prefs;

	/**
	 * Read once when the handler is built. If no user_id preference exists it is empty, and the
	 * queries then match only rows stored with an empty user id.
	 */
	private String user_id = "";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		prefs = context.getSharedPreferences("tordaLia", Context.MODE_PRIVATE);
		user_id=prefs.getString("user_id", "");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// getPreviousMessagesOfFriend relies on this column order when it reads select * results
		// by index 0 to 12. id may be NULL, and SQLite allows many NULLs under UNIQUE, but a
		// repeated non-null id makes an insert fail.
		String CREATE_CHAT_TABLE = "CREATE TABLE " + TB_CHAT + "("
				+ MINE_DATABASE_MSG_ID + " INTEGER PRIMARY KEY," + ID
				+ " TEXT NULL UNIQUE," + USER_ID + " TEXT," + FRIEND_ID
				+ " TEXT," + MESSAGE + " TEXT," + TYPE + " TEXT," + CREATEDON
				+ " TEXT," + FNAME + " TEXT," + LNAME + " TEXT," + DATE
				+ " TEXT," + TIME + " TEXT," + OWN_MESSAGE + " TEXT,"
				 + ISSENT + " TEXT" + ")";
		db.execSQL(CREATE_CHAT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TB_CHAT);

		// Create tables again
		onCreate(db);

	}

	/**
	 * Writes every field of the bean, including the local key, and reports whether SQLite accepted
	 * the row.
	 */
	public boolean addMessage(UserMessagesInfoBean infobean) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(MINE_DATABASE_MSG_ID, infobean.getMine_databse_msg_id());
		values.put(ID, infobean.getId());
		values.put(USER_ID, infobean.getUser_id());
		values.put(FRIEND_ID, infobean.getFriend_id());
		values.put(MESSAGE, infobean.getMessage());
		values.put(TYPE, infobean.getType());
		values.put(CREATEDON, infobean.getCreatedOn());
		values.put(FNAME, infobean.getFname());
		values.put(LNAME, infobean.getLname());
		values.put(DATE, infobean.getDate());
		values.put(TIME, infobean.getTime());
		values.put(OWN_MESSAGE, infobean.getOwn_message());
		values.put(ISSENT, infobean.getIs_sent());

		// Inserting Row
		long id = db.insert(TB_CHAT, null, values);
		db.close();
		if (id == -1)
			return false;
		else
			return true;
	}

	public ArrayList<UserMessagesInfoBean> getAllMessagesOfFriend(
			String friend_id) {
		 
		ArrayList<UserMessagesInfoBean> tempMsgsList = new ArrayList<UserMessagesInfoBean>();
		ArrayList<UserMessagesInfoBean> userMsgsList = new ArrayList<UserMessagesInfoBean>();
		SQLiteDatabase db = this.getWritableDatabase();
		// Fetches the newest 30 rows for this user and friend, ordered by local key descending.
		Cursor cursor = db.query(TB_CHAT, new String[] {
				MINE_DATABASE_MSG_ID, ID, USER_ID, FRIEND_ID,
				MESSAGE, TYPE, CREATEDON, FNAME, LNAME, DATE, TIME,
				OWN_MESSAGE, ISSENT }, USER_ID + "=? and "
				+ FRIEND_ID + "=?", new String[] { user_id,friend_id }, null,
				null, MINE_DATABASE_MSG_ID+" DESC","30");

		if (cursor.moveToFirst()) {
			do {

				UserMessagesInfoBean infoBean = new UserMessagesInfoBean(
						cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5),
						cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9),
						cursor.getString(10), cursor.getString(11),
						cursor.getString(12));
				tempMsgsList.add(infoBean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// newest 30 were fetched in descending order; return them oldest first
		for (int i = tempMsgsList.size() - 1; i >= 0; i--) {
			userMsgsList.add(tempMsgsList.get(i));
		}

		return userMsgsList;
	}
	
	
	/**
	 * Pages back through older messages. limit count,30 skips count rows from the newest and takes
	 * the next 30, e.g. count 30 returns the 31st to 60th newest. The list stays newest first and
	 * is not reversed the way getAllMessagesOfFriend reverses its rows.
	 */
	public ArrayList<UserMessagesInfoBean> getPreviousMessagesOfFriend(
			String friend_id,int count) {

		ArrayList<UserMessagesInfoBean> tempList=new ArrayList<UserMessagesInfoBean>();
		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery="select * from "+TB_CHAT+" where "+USER_ID+" = ? and "+FRIEND_ID+" = ? order by "+MINE_DATABASE_MSG_ID+" desc limit "+count+",30";
		
		Cursor cursor = db.rawQuery(selectQuery,new String[] { String.valueOf(user_id), String.valueOf(friend_id) });
		
		if (cursor.moveToFirst()) {
			do {
				UserMessagesInfoBean infoBean = new UserMessagesInfoBean(cursor.getInt(0),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5), cursor.getString(6),
						cursor.getString(7), cursor.getString(8),
						cursor.getString(9), cursor.getString(10),
						cursor.getString(11), cursor.getString(12));
				
				tempList.add(infoBean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return tempList;
	}
	
	
	public ArrayList<UserMessagesInfoBean> getUnsentMessagesOfSpecificType(
			String friend_id,String type) {
		 
		ArrayList<UserMessagesInfoBean> unsentMsgList = new ArrayList<UserMessagesInfoBean>();
		SQLiteDatabase db = this.getWritableDatabase();
		// Matches is_sent equal to the text "0" and the given type. With no order clause, the row
		// order is left to SQLite.
		Cursor cursor = db.query(TB_CHAT, new String[] {
				MINE_DATABASE_MSG_ID, ID, USER_ID, FRIEND_ID,
				MESSAGE, TYPE, CREATEDON, FNAME, LNAME, DATE, TIME,
				OWN_MESSAGE, ISSENT }, USER_ID + "=? and "
				+ FRIEND_ID + "=? and "+ISSENT+"= ? and "+TYPE+"= ?", new String[] { user_id,friend_id,"0",type }, null,
				null, null,null);

		if (cursor.moveToFirst()) {
			do {
				UserMessagesInfoBean infoBean = new UserMessagesInfoBean(
						cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5),
						cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9),
						cursor.getString(10), cursor.getString(11),
						cursor.getString(12));
				unsentMsgList.add(infoBean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return unsentMsgList;
	}

	/**
	 * Deletes by the given id, not the stored current user id, and removes that user's messages
	 * with every friend.
	 */
	public void deleteMessageByUserId(String user_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TB_CHAT, USER_ID + "=?", new String[] { String.valueOf(user_id) });
		db.close();
	}
	
	/**
	 * Removes one conversation, again keyed by the ids passed in.
	 */
	public void deleteMessagesById(String user_id,String friend_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TB_CHAT,USER_ID  +"=? and "+ FRIEND_ID + "=?",
				new String[] { String.valueOf(user_id), String.valueOf(friend_id) });
		db.close();
	}
	
	public void deleteMessageByMessages(List<Integer> ids) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Runs one delete per local key. An empty list only opens and closes the database.
		for (int i = 0; i < ids.size(); i++) {
			db.delete(TB_CHAT, MINE_DATABASE_MSG_ID + "="+ String.valueOf(ids.get(i)),
					null);
		}
		db.close();
	}

	/**
	 * Getting message count with a friend
	 * */
	public int getCountOfMessages(String friend_id) {
		int count = 0;
		String countQuery = "select count(*) FROM " + TB_CHAT+ " where "
				+ USER_ID + "=? and "+ FRIEND_ID+"=?";
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(user_id), String.valueOf(friend_id) });

		// count(*) returns one row, so this loop reads the count once. With no matching rows it is
		// 0.
		if (cursor.moveToFirst()) {
			do {
				count = Integer.parseInt(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return count;
	}

	public int getCountOfUnsentMsgsOfSpecificType(String friend_id,String type) {
		int count = 0;
		String countQuery = "select count(*) FROM " + TB_CHAT+ " where "
				+ USER_ID + "=? and "+ FRIEND_ID+"=? and "+ISSENT+"=0 and "+TYPE+"=?";
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery,
				new String[] { String.valueOf(user_id), String.valueOf(friend_id), String.valueOf(type) });

		if (cursor.moveToFirst()) {
			do {
				count = Integer.parseInt(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return count;
	}
	
	/**
	 * Marks each listed message as sent, finding it by its local key, and also writes the bean's
	 * id into the id column.
	 */
	public void updateStatus(ArrayList<UserMessagesInfoBean> userMsgsList){
		SQLiteDatabase db = this.getWritableDatabase();
		for (int i = 0; i < userMsgsList.size(); i++) {
			
			ContentValues args = new ContentValues();
			args.put(ID, userMsgsList.get(i).getId());
			args.put(ISSENT, "1");
			db.update(TB_CHAT, args, MINE_DATABASE_MSG_ID + " = ?",
					new String[] { String.valueOf(userMsgsList.get(i).getMine_databse_msg_id())});
		}
		
		
		db.close();
	}
	
	/**
	 * Marks the given local keys as sent and leaves the id column as it was.
	 */
	public void updateStatusWithIds(List<Integer> messageIds,String timestamp) {
		SQLiteDatabase db = this.getWritableDatabase();
		for (int i = 0; i < messageIds.size(); i++) {
			ContentValues args = new ContentValues();
			args.put(ISSENT, "1");
			db.update(TB_CHAT, args, MINE_DATABASE_MSG_ID + " = ?",
					new String[] { String.valueOf(messageIds.get(i)) });
		}
		db.close();
	}
}
