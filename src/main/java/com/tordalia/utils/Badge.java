package com.tordalia.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's record in the Samsung launcher's badge provider, which draws the count on the
 * launcher icon. Each record holds the package, the launcher activity class and the count.
 */
public class Badge {

	private static final Uri CONTENT_URI = Uri.parse("content://com.sec.badge/apps");

	private long mId;
	public String mPackage;
	public String mClass;
	public int mBadgeCount;

	public Badge() {
		super();
	}

	/**
	 * True when the badge provider is present on this device.
	 */
	public static boolean isBadgingSupported(Context context) {
		Cursor cursor = context.getContentResolver().query(CONTENT_URI,
				new String[] { BadgeColumns.ID }, null, null, null);
		if (cursor == null)
			return false;
		cursor.close();
		return true;
	}

	/**
	 * The record stored for this app's package, or null when there is none yet.
	 */
	public static Badge getBadge(Context context) {
		Badge badge = null;
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI,
				new String[] { BadgeColumns.ID, BadgeColumns.PACKAGE,
						BadgeColumns.CLASS, BadgeColumns.BADGE_COUNT },
				BadgeColumns.PACKAGE + "=?",
				new String[] { context.getPackageName() }, null);
		if (cursor == null)
			return null;
		try {
			if (cursor.moveToFirst()) {
				badge = new Badge();
				badge.mId = cursor.getLong(0);
				badge.mPackage = cursor.getString(1);
				badge.mClass = cursor.getString(2);
				badge.mBadgeCount = cursor.getInt(3);
			}
		} finally {
			cursor.close();
		}
		return badge;
	}

	/**
	 * Inserts this badge as a new record. Returns false if the provider refused it.
	 */
	public boolean save(Context context) {
		ContentValues values = new ContentValues();
		values.put(BadgeColumns.PACKAGE, mPackage);
		values.put(BadgeColumns.CLASS, mClass);
		values.put(BadgeColumns.BADGE_COUNT, mBadgeCount);

		Uri uri = context.getContentResolver().insert(CONTENT_URI, values);
		return uri != null;
	}

	/**
	 * Writes the count of this badge, read earlier with getBadge, back to its record. Returns
	 * false if no record was changed.
	 */
	public boolean update(Context context) {
		ContentValues values = new ContentValues();
		values.put(BadgeColumns.BADGE_COUNT, mBadgeCount);

		ContentResolver resolver = context.getContentResolver();
		return resolver.update(CONTENT_URI, values, BadgeColumns.ID + "=?",
				new String[] { String.valueOf(mId) }) > 0;
	}

}
