/*
 * Holds the fixed values the app shares: server script names, image and storage paths,
 * shared-preference keys, activity request codes, type codes for friendship, messages and push
 * notifications, and filter limits. Service base URLs go through onServer while the class is first
 * loaded, so the system property "tordalia.server" can redirect the API, book lookup and image
 * URLs to another host. The storage paths are likewise fixed at class load from the external
 * storage directory.
 */
package com.tordalia.constants;

import android.os.Environment;

/**
 * TordaLiaConstants which holds all the regular constants variables 
 * which are used across the application
 *
 */
public class TordaLiaConstants {

	/**
	 * ACTIONS
	 */
	public static final String ACTION_BASE_URL = onServer("/api/", "https://api-host.example/api/");

	/**
	 * Each ACTION_ script name ends in "?", so a query string can follow it directly.
	 */
	public static final String ACTION_SIGNUP 									= "signup.php?" ;
	public static final String ACTION_GET_UNIVERSITITES_LIST 					= "list_universities.php?";
	public static final String ACTION_LOGIN										= "login.php?";
	public static final String ACTION_LIST_FRIENDS								= "list_friends.php?";
	public static final String ACTION_GET_FRIENDS_AND_REQUESTS					= "get_friends_and_requests.php?";

	public static final String ACTION_GO_ONLINE									= "go_online.php?";
	public static final String ACTION_GO_OFFLINE								= "go_offline.php?";
	public static final String ACTION_GET_ALL_APP_USERS 						= "get_all_app_users.php?";
	public static final String ACTION_GET_MULTIPLE_USERS_DETAILS				= "get_multiple_user_details.php?";

	public static final String ACTION_GET_USER_DETAILS_ARRAY					= "get_user_details_array.php?";
	public static final String ACTION_GET_MUTUAL_FRIENDS						= "get_mutual_friends.php?";
	public static final String ACTION_SEND_MORE_DETAILS							= "send_more_details.php?";
	public static final String ACTION_ADD_FRIEND 								= "add_friend.php?";
	public static final String ACTION_ACCEPT_REQUEST 							= "accept_friend.php?";
	public static final String ACTION_REMOVE_FRIEND 							= "remove_friend.php?";

	public static final String ACTION_GET_RECENT_USER_MESSAGES					= "get_recent_messages.php?";
	public static final String ACTION_EDIT_USER_PROFILE							= "edit_profile.php?";
	public static final String ACTION_GET_USER_MESSAGES_LISTING					= "";
	public static final String ACTION_GET_USER_MESSAGES_LISTING_AFTER			= "get_messages_polling_android.php?";
	public static final String ACTION_SEND_USER_MESSAGE							= "send_message_android.php?";
	public static final String ACTION_SEND_MESSAGE_MULTIPLE						= "send_message_multiple_android.php?";
	/**
	 * Same script as ACTION_SEND_MESSAGE_MULTIPLE, so either name sends to the same endpoint.
	 */
	public static final String ACTION_SEND_USER_MESSAGE_MULTIPLE				= "send_message_multiple_android.php?";
	public static final String ACTION_REPORT_PROBLEM							= "report_app.php?";
	public static final String ACTION_REGISTER_FOR_GCM							= "set_reg_id.php?";

	public static final String ACTION_DELETE_CONVERSATION						= "delete_chat.php?";
	public static final String ACTION_DELETE_ACCOUNT							= "delete_account.php?";
	public static final String ACTION_UPDATE_NOTIFICATION_SETTINGS				= "update_notification_flags.php?";
	public static final String ACTION_FORGOT_PASSWORD							= "forgot_password.php?";
	public static final String ACTION_NOMINATE_UNIVERSITY						= "nominate_university.php?";
	public static final String ACTION_LOG_OUT									= "logout.php?";
	public static final String ACTION_REPORT_USER								= "report_user.php?";

	// Blocked Users Actions
	public static final String ACTION_GET_BLOCKED_USERS_LIST					= "list_blocked_users.php?";
	public static final String ACTION_UNBLOCK_USER								= "unblock_user.php?";
	public static final String ACTION_CHANGE_PASSWORD							= "change_password.php?";
	public static final String ACTION_BLOCK_USER								= "block_user.php?";

	// Search Textbooks From Server
	public static final String ACTION_SEARCH_TEXTBOOK							= "search_textbooks.php?";
	// Selling Textbooks
	public static final String ACTION_POST_TEXTBOOK								= "post_textbook.php?";
	public static final String ACTION_UPDATE_FILTERS							= "update_filters.php?";
	public static final String ACTION_GET_ALL_USER_IDS_DETAILS					= "get_all_user_ids_with_details.php?";
	public static final String ACTION_GET_PRICE_LIMIT							= "get_price_limit.php?";	
	public static final String ACTION_EDIT_TEXTBOOK								= "edit_textbook.php?";
	public static final String ACTION_DELETE_TEXTBOOK							= "delete_textbook.php?";

	// Action to get book details from Google API
	public static final String ACTION_GOOGLE_API_FOR_TEXTBOOK_DETAILS			= onServer("/books/v1/volumes?q=isbn:", "https://www.googleapis.com/books/v1/volumes?q=isbn:");

	/**
	 * FINAL VARIABLES
	 */
	// Path for Timthumb saved images from server
	public static final String BASE_PATH_FOR_TIMTHUMB_IMAGE						= onServer("/timthumb.php?src=uploads/images/", "http://media-host.example/projects/app/timthumb.php?src=uploads/images/");
	/**
	 * Both image bases end in "/", so a stored file name is appended directly. The thumbnail base
	 * passes that path through the src query parameter, e.g. "a.jpg" gives
	 * "...timthumb.php?src=uploads/images/a.jpg".
	 */
	public static final String BASE_PATH_FOR_ORIGINAL_IMAGE						= onServer("/uploads/images/", "http://media-host.example/projects/app/uploads/images/");

	// For instant chat messages, I will fetch 20 messages and save in my table
	public static final int MSG_LIMIT_FOR_LOCAL_DATABASE 						= 20 ;
	// GCM Project Number
	public final static String GCM_PROJECT_NUMBER								= "YOUR_GCM_PROJECT_NUMBER";

	/**
	 * User Defined Constants
	 */
	public static final String 	JPEG_FILE_PREFIX 								= "IMG_";
	/**
	 * Prefix and suffix wrap a JPEG file name, giving names of the form "IMG_" + middle part +
	 * ".jpg".
	 */
	public static final String 	JPEG_FILE_SUFFIX 								= ".jpg";
	/**
	 * Computed once when the class loads, and the trailing "/" lets a file name be appended. If
	 * the external storage directory changes later, this string does not.
	 */
	public static final String 	LOCAL_STORAGE_BASE_PATH_FOR_PHOTOS 				= Environment.getExternalStorageDirectory()
			+ "/TordaLia/Photos/Misc/Sent/";

	/**
	 * Chat photos get their own folder beside the one above, under the same TordaLia/Photos root.
	 */
	public static final String  LOCAL_STORAGE_BASE_PATH_FOR_CHAT_PHOTOS			= Environment.getExternalStorageDirectory()
			+ "/TordaLia/Photos/Chat/Sent/";

	public static final String 	PREFS_FILENAME 									= "tordaLia";
	/**
	 * 0 is the value of Context.MODE_PRIVATE, so the preferences file is readable only by this
	 * app.
	 */
	public static final int		PREFS_MODE			 							= 0;
	public static final String 	PREFS_USER_ID									= "user_id" ;
	public static final String 	PREFS_PROFILE									= "profile" ;
	public static final String 	PREFS_ISLOGINED									= "isLogined" ;
	public static final String 	PREFS_ISONLINE									= "isOnline" ;

	// User has already launched the feed screen once
	public static final String PREFS_FIRST_TIME_FEEDS_SCREEN_OPEN				= "feed_screen_open" ;
	public static final String PREFS_FIRST_TIME_NAV_DRAWER_OPEN					= "nav_drawer_open" ;
	public static final int ONE_TIME_FEEDS_COUNT 								= 1 ;
	public static final String PREFS_FEEDS 										= "feeds" ;
	public static final String PREFS_MSGS_COUNT									= "msgs_count";
	public static final String PREFS_ALERTS_COUNT								= "alerts_count";

	public static final String PREFS_RECENT_MESSAGES							= "recent_messages";

	public static final String PREFS_FRIEND_ID			 						= "";
	public static final String PREFS_FB_ID			 						 	= "";
	public static final String PREFS_REG_ID										= "reg_id" ;
	public static final String PREFS_REG_ID_DELIVERED							= "regid_delievered";


	// Key prefix for the hamburger icon preference
	public static final String PREFS_HAMBURGER_ICON_CONSTANT					= "hamburgerIcon_" ;

	public static final String PREFS_IN_CHAT									= "in_chat" ;

	public static final int REQUEST_FACEBOOK_LOGIN								= 123 ;
	public static final String PREFS_MINE_DATABASE_MSG_COUNT					= "mine_database_msg_count" ;

	/**
	 * Friendship state codes are kept as the strings "1" to "4".
	 */
	public static final String TYPE_FRIENDS 									= "1" ;
	public static final String TYPE_NOT_FRIENDS 								= "2" ;
	public static final String TYPE_REQUEST_SENT_WITH_MESSAGE 					= "3";
	public static final String TYPE_REQUEST_SENT_NORMAL 						= "4";
	/**
	 * Message type codes reuse "1" and "2" from the friendship codes, so a value only has meaning
	 * together with the field it came from.
	 */
	public static final String TYPE_MESSAGE										= "1" ;
	public static final String TYPE_IMAGE 										= "2";
	public static final String TYPE_LOCATION									= "4" ;
	public static final int AVERAGE_SUM_VALUE 									= 500 ;
	public static final int CAMERA_REQUEST 			 							= 1888;

	// To update the hamburger icon width 
	public static final int UPDATE_HAMBURGER_ICON_WIDTH 						= 100;
	public static final int UPDATE_HAMBURGER_ICON_HEIGHT 						= 20;


	// GCM Push Message Types 
	public static final String PUSH_TYPE_CHAT									= "3" ;
	/**
	 * Push type codes "1" to "4" are distinct within this group, so one switch on the push type
	 * can separate chat, book listing and the two friend-request events.
	 */
	public static final String PUSH_TYPE_FRIEND_LISTED_BOOK						= "4" ;
	public static final String PUSH_TYPE_FRIEND_REQUEST_RECEIVED				= "1" ;
	public static final String PUSH_TYPE_FRIEND_REQUEST_ACCEPTED				= "2" ;
	/**
	 * Lower and upper ends of the age filter, 18 and 50.
	 */
	public static final int MIN_AGE_FILTER										= 18 ;
	public static final int MAX_AGE_FILTER										= 50 ;

	// Textbook Filter min and max price values
	public static final int MIN_BOOK_PRICE										= 0 ;
	/**
	 * Ends of the textbook price filter range, 0 to 200.
	 */
	public static final int MAX_BOOK_PRICE										= 200 ;

	// For Capturing Book or Barcode
	public static final int RESULT_SCAN_BARCODE									= 9999;
	/**
	 * The activity request codes in this class (1, 123, 1888, 2222, 9999 and 14789) are all
	 * distinct, so a result handler can tell each source apart by code alone.
	 */
	public static final int RESULT_LOAD_IMAGE 									= 1;
	public static final int RESULT_PREVIEW_IMAGE 								= 14789;
	// For editing add textbook
	public static final int EDIT_TEXT_BOOK										= 2222 ;

	// For updating the alerts view number and messages view number 
	public static final int MAX_FEEDS_COUNT										= 2000 ;

	/**
	 * The system property "tordalia.server" (e.g. http://127.0.0.1:8080) points every service URL
	 * at that host; unset, the given URL stays.
	 */
	private static String onServer(String path, String given) {
		// System.getProperty returns null when the property is unset, which keeps the given URL.
		// Because onServer runs in static initialisers, the property must be set before this class
		// is first used, and changing it later has no effect.
		String server = System.getProperty("tordalia.server");
		return server == null ? given : server + path;
	}
}
