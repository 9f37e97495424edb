/*
 * Stands in for the PHP scripts of the app's web service (/api/<name>.php) and for the database
 * behind them: accounts, connections, blocks, the feed, chat, textbooks, settings and reports, all
 * kept in memory. Every answer is shaped the way the app parses it (see api-contract.md): "success"
 * and "msg" as strings, every scalar a string, no nulls, and the full profile wherever the app stores
 * one. Where the real service would push to a phone, the push is logged (and kept in a list).
 */
package com.tordalia.stub;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Service {

	// A request as the PHP scripts see it: $_POST (and $_GET), $_FILES, and the address images are served from
	static class Req {
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, Upload> files = new LinkedHashMap<>();
		String base;

		String get(String key) {
			String value = params.get(key);
			return value == null ? "" : value;
		}

		int id(String key) {
			try {
				return Integer.parseInt(get(key).trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	static class Upload {
		final String filename;
		final byte[] bytes;

		Upload(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	static class User {
		int id;
		String email, password, university, regId = "", offset = "+0000";
		// The string fields of the profile, in the order they are answered
		final Map<String, String> p = new LinkedHashMap<>();
		// The six list filters, kept as lists of labels
		final Map<String, List<String>> filters = new LinkedHashMap<>();
	}

	// A connection request from one user to another; accepted, it is a connection both ways
	static class Link {
		int from, to;
		String message;
		boolean accepted;
		long created, acceptedAt;
	}

	static class Book {
		int id, userId;
		String title, author, edition, isbn, subjectCode, price, condition, image;
		long created;
	}

	static class Msg {
		long id;
		int from, to;
		String type, body, fname, lname;
		long created;
		boolean read;
	}

	static final String[] CARD_KEYS = { "fname", "lname", "image", "dob", "gender", "faculty", "online", "enrolment", "degree",
			"majors", "subjects", "relationship", "sexual_orientation", "religion", "political_views", "bio" };
	static final String[] FILTER_LISTS = { "filter_faculty", "filter_online", "filter_enrolment", "filter_relationship_status",
			"filter_sexual_orientation", "filter_religion" };
	// The fields edit_profile.php may change
	static final String[] EDITABLE = { "dob", "relationship", "sexual_orientation", "religion", "political_views", "bio", "faculty",
			"enrolment", "degree", "majors", "subjects" };
	static final String[] FLAGS = { "flag_push_message", "flag_push_textbook", "flag_push_request", "flag_push_accepted_request" };
	static final long NEW_CONNECTION_MS = 7L * 24 * 3600 * 1000;
	static final long POLL_HOLD_MS = 1500;

	private final Gson gson = new Gson();
	private final Map<String, byte[]> images;
	private final List<Map<String, String>> universities = new ArrayList<>();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final List<Link> links = new ArrayList<>();
	private final Set<String> blocks = new HashSet<>();				// "a>b": a has blocked b
	private final List<Book> books = new ArrayList<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final Map<String, Long> hidden = new HashMap<>();			// "a>b": a deleted the chat with b up to this id
	private final Set<String> sentKeys = new HashSet<>();				// retried sends are stored once
	private final List<WebServiceStub.Push> pushes;
	private int lastUserId, lastBookId, lastImage;
	private long lastMsgId;

	Service(Map<String, byte[]> images, List<WebServiceStub.Push> pushes) {
		this.images = images;
		this.pushes = pushes;
		JsonObject data = gson.fromJson(new InputStreamReader(Service.class.getResourceAsStream("universities.json"),
				StandardCharsets.UTF_8), JsonObject.class);
		for (JsonElement e : data.getAsJsonArray("universities")) {
			Map<String, String> u = new LinkedHashMap<>();
			u.put("id", e.getAsJsonObject().get("id").getAsString());
			u.put("name", e.getAsJsonObject().get("name").getAsString());
			universities.add(u);
		}
	}

	/**
	 * Answers /api/<name>.php, or null when the service has no such script.
	 */
	synchronized Map<String, Object> answer(String name, Req r) throws InterruptedException {
		try {
			return script(name, r);
		} catch (NoAccount e) {
			return reply("0", "User not found");
		}
	}

	private Map<String, Object> script(String name, Req r) throws InterruptedException {
		switch (name) {
		case "list_universities":			return listUniversities();
		case "signup":						return signup(r);
		case "login":						return login(r);
		case "send_more_details":			return sendMoreDetails(r);
		case "forgot_password":				return forgotPassword(r);
		case "nominate_university":			return nominateUniversity(r);
		case "logout":						return logout(r);
		case "go_online":					return setOnline(r, "y");
		case "go_offline":					return setOnline(r, "n");
		case "set_reg_id":					return setRegId(r);
		case "get_all_app_users":			return getAllAppUsers(r);
		case "get_user_details_array":		return getUserDetailsArray(r);
		case "add_friend":					return addFriend(r);
		case "accept_friend":				return acceptFriend(r);
		case "remove_friend":				return removeFriend(r);
		case "get_friends_and_requests":	return getFriendsAndRequests(r);
		case "get_mutual_friends":			return getMutualFriends(r);
		case "list_friends":				return listFriends(r);
		case "update_filters":				return updateFilters(r);
		case "edit_profile":				return editProfile(r);
		case "post_textbook":				return postTextbook(r);
		case "edit_textbook":				return editTextbook(r);
		case "delete_textbook":				return deleteTextbook(r);
		case "search_textbooks":			return searchTextbooks(r);
		case "get_recent_messages":			return getRecentMessages(r);
		case "get_messages_polling_android":	return pollMessages(r);
		case "send_message_android":		return sendMessage(r);
		case "send_message_multiple_android":	return sendMessageMultiple(r);
		case "delete_chat":					return deleteChat(r);
		case "block_user":					return blockUser(r);
		case "list_blocked_users":			return listBlockedUsers(r);
		case "unblock_user":				return unblockUser(r);
		case "report_user":					return report("user " + r.get("user1") + " reports user " + r.get("user2") + ": " + r.get("reason"), true);
		case "report_app":					return report("user " + r.get("user_id") + " reports a problem: " + r.get("message"), !r.get("message").trim().isEmpty());
		case "change_password":				return changePassword(r);
		case "update_notification_flags":	return updateNotificationFlags(r);
		case "delete_account":				return deleteAccount(r);
		default:							return null;
		}
	}

	/************************************ Accounts ************************************/

	private Map<String, Object> listUniversities() {
		return reply("1", "", "universities", universities);
	}

	private Map<String, Object> signup(Req r) {
		String email = r.get("email").trim();
		if (email.isEmpty() || r.get("password").isEmpty())
			return reply("0", "Please enter your e-mail and password");
		if (byEmail(email) != null)
			return reply("0", "This e-mail is already registered, please log in");
		User u = new User();
		u.id = ++lastUserId;
		u.email = email;
		u.password = r.get("password");
		u.university = "";
		for (Map<String, String> uni : universities)
			if (uni.get("id").equals(r.get("university_id")))
				u.university = uni.get("name");
		for (String key : CARD_KEYS)
			u.p.put(key, "");
		u.p.put("online", "n");
		u.p.put("image", "default_user.png");
		for (String flag : FLAGS)
			u.p.put(flag, "y");
		u.p.put("filter_age_start", "any");
		u.p.put("filter_age_end", "any");
		u.p.put("filter_man", "y");
		u.p.put("filter_woman", "y");
		for (String key : FILTER_LISTS)
			u.filters.put(key, new ArrayList<>());
		users.put(u.id, u);
		return reply("1", "Your account has been created", "user_id", "" + u.id, "profile", profile(u, r.base));
	}

	private Map<String, Object> login(Req r) {
		User u = byEmail(r.get("email").trim());
		if (u == null || !u.password.equals(r.get("password")))
			return reply("0", "Incorrect e-mail or password");
		if (u.p.get("fname").isEmpty())	// signed up but never sent the details: the app asks for them
			return reply("2", "Please complete your details", "user_id", "" + u.id);
		u.p.put("online", "y");
		return reply("1", "Welcome back, " + u.p.get("fname"), "user_id", "" + u.id, "profile", profile(u, r.base));
	}

	private Map<String, Object> sendMoreDetails(Req r) {
		User u = users.get(r.id("user_id"));
		if (u == null)
			return reply("0", "Please sign up first");
		if (r.get("fname").trim().isEmpty())
			return reply("0", "Please enter your first name");
		u.p.put("fname", r.get("fname").trim());
		u.p.put("lname", r.get("lname").trim());
		u.p.put("dob", dob(r.get("dob")));
		u.p.put("gender", r.get("gender"));
		u.p.put("faculty", r.get("faculty"));
		u.p.put("online", "y");
		return reply("1", "Welcome, " + u.p.get("fname"), "profile", profile(u, r.base));
	}

	private Map<String, Object> forgotPassword(Req r) {
		User u = byEmail(r.get("email").trim());
		if (u == null)
			return reply("0", "No account is registered with this e-mail");
		System.out.println("MAIL to " + u.email + ": a link to reset the password");
		return reply("1", "We have sent a link to reset your password to " + u.email);
	}

	private Map<String, Object> nominateUniversity(Req r) {
		String name = r.get("university_name").trim();
		if (name.isEmpty())
			return reply("0", "Please enter the name of your university");
		System.out.println("NOMINATION of \"" + name + "\" by " + r.get("email"));
		return reply("1", "Thank you for nominating " + name + ", we will let you know when it joins");
	}

	private Map<String, Object> logout(Req r) {
		User u = users.get(r.id("user_id"));
		if (u != null) {
			u.regId = "";
			u.p.put("online", "n");
		}
		return reply("1", "You have been logged out");
	}

	private Map<String, Object> setOnline(Req r, String online) {
		User u = account(r, "user_id");
		u.p.put("online", online);
		return reply("1", online.equals("y") ? "You are on campus" : "You are off campus", "online", online);
	}

	private Map<String, Object> setRegId(Req r) {
		User u = account(r, "user_id");
		u.regId = r.get("reg_id");
		return reply("1", "");
	}

	private Map<String, Object> changePassword(Req r) {
		User u = account(r, "user_id");
		if (!u.password.equals(r.get("old_password")))
			return reply("0", "Your old password is not correct");
		u.password = r.get("new_password");
		return reply("1", "Your password has been changed");
	}

	private Map<String, Object> deleteAccount(Req r) {
		User u = account(r, "user_id");
		if (!u.password.equals(r.get("password")))
			return reply("0", "The password is not correct");
		users.remove(u.id);
		links.removeIf(l -> l.from == u.id || l.to == u.id);
		blocks.removeIf(b -> b.startsWith(u.id + ">") || b.endsWith(">" + u.id));
		books.removeIf(b -> b.userId == u.id);
		notifyAll();
		return reply("1", "Your account has been deleted");
	}

	/************************************ Profile and settings ************************************/

	private Map<String, Object> editProfile(Req r) {
		User u = account(r, "user_id");
		for (String key : EDITABLE)
			if (r.params.containsKey(key))
				u.p.put(key, key.equals("dob") ? dob(r.get(key)) : r.get(key));
		if (r.files.containsKey("image"))
			u.p.put("image", saveImage(r.files.get("image")));
		return reply("1", "Your profile has been updated", "profile", profile(u, r.base));
	}

	private Map<String, Object> updateNotificationFlags(Req r) {
		User u = account(r, "user_id");
		for (String flag : FLAGS)
			if (r.params.containsKey(flag))
				u.p.put(flag, r.get(flag));
		return reply("1", "Your notification settings have been saved", "profile", profile(u, r.base));
	}

	private Map<String, Object> updateFilters(Req r) {
		User u = account(r, "user_id");
		for (String key : new String[] { "filter_age_start", "filter_age_end", "filter_man", "filter_woman" })
			if (r.params.containsKey(key))
				u.p.put(key, r.get(key));
		for (String key : FILTER_LISTS)
			if (r.params.containsKey(key)) {
				List<String> labels = new ArrayList<>();
				try {
					labels.addAll(Arrays.asList(gson.fromJson(r.get(key), String[].class)));
				} catch (RuntimeException e) {
					// not a JSON array: no restriction
				}
				u.filters.put(key, labels);
			}
		return reply("1", "Your filters have been saved", "profile", profile(u, r.base));
	}

	/************************************ People ************************************/

	private Map<String, Object> getAllAppUsers(Req r) {
		User me = account(r, "user_id");
		List<Object> cards = new ArrayList<>();
		for (User o : users.values())
			if (o != me && listed(o) && !blocked(me.id, o.id) && !friends(me.id, o.id) && passesFilters(me, o))
				cards.add(card(me, o, r.base));
		return reply("1", cards.isEmpty() ? "No one matches your filters yet" : "", "profiles", cards);
	}

	private Map<String, Object> getUserDetailsArray(Req r) {
		User me = users.get(r.id("user_id")), o = users.get(r.id("friend_id"));
		if (me == null || o == null || !listed(o))
			return reply("0", "This user is no longer available");
		return reply("1", "", "profile", new ArrayList<>(Arrays.asList(card(me, o, r.base))));
	}

	private Map<String, Object> getMutualFriends(Req r) {
		User me = users.get(r.id("user1")), o = users.get(r.id("user2"));
		if (me == null || o == null)
			return reply("0", "This user is no longer available");
		List<Object> all = new ArrayList<>(), mutual = new ArrayList<>();
		for (User f : friendsOf(o))
			if (!blocked(me.id, f.id)) {
				Map<String, Object> row = friendRow(f, r.base);
				all.add(row);
				if (friends(me.id, f.id))
					mutual.add(row);
			}
		return reply("1", "", "all", all, "mutual", mutual);
	}

	private Map<String, Object> listFriends(Req r) {
		User me = account(r, "user_id");
		List<Object> rows = new ArrayList<>();
		for (User f : friendsOf(me))
			rows.add(friendRow(f, r.base));
		return reply("1", "", "friends", rows);
	}

	private boolean passesFilters(User me, User o) {
		int age = age(o.p.get("dob"));
		String start = me.p.get("filter_age_start"), end = me.p.get("filter_age_end");
		if (start.matches("\\d+") && age < Integer.parseInt(start))
			return false;
		if (end.matches("\\d+") && age > Integer.parseInt(end))
			return false;
		if (o.p.get("gender").equals("m") && me.p.get("filter_man").equals("n"))
			return false;
		if (o.p.get("gender").equals("f") && me.p.get("filter_woman").equals("n"))
			return false;
		return matches(me, "filter_faculty", o.p.get("faculty")) && matches(me, "filter_enrolment", o.p.get("enrolment"))
				&& matches(me, "filter_relationship_status", o.p.get("relationship"))
				&& matches(me, "filter_sexual_orientation", o.p.get("sexual_orientation"))
				&& matches(me, "filter_religion", o.p.get("religion")) && matches(me, "filter_online", o.p.get("online"));
	}

	// An empty list is no restriction; on/off-campus labels stand for online y/n
	private boolean matches(User me, String filter, String value) {
		List<String> labels = me.filters.get(filter);
		if (labels.isEmpty())
			return true;
		for (String label : labels) {
			String wanted = label;
			if (filter.equals("filter_online"))
				wanted = label.toLowerCase().startsWith("off") ? "n" : label.toLowerCase().startsWith("on") ? "y" : label;
			if (wanted.equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	/************************************ Connections ************************************/

	private Map<String, Object> addFriend(Req r) {
		User me = users.get(r.id("user1")), o = users.get(r.id("user2"));
		if (me == null || o == null)
			return reply("0", "This user is no longer available");
		if (blocked(me.id, o.id))
			return reply("0", "You can't connect with this user");
		Link l = link(me.id, o.id);
		if (l != null && l.accepted)
			return reply("0", "You are already connected with " + o.p.get("fname"));
		if (l != null && l.from == o.id) {
			// they asked first: asking back accepts
			accept(l, o);
			return reply("1", "You are now connected with " + o.p.get("fname"));
		}
		if (l == null) {
			l = new Link();
			l.from = me.id;
			l.to = o.id;
			l.created = System.currentTimeMillis();
			links.add(l);
			push(o, "flag_push_request", "type", "1", "msg", name(me) + " wants to connect with you");
		}
		l.message = r.get("message");
		return reply("1", "Your request has been sent to " + o.p.get("fname"));
	}

	private Map<String, Object> acceptFriend(Req r) {
		User me = users.get(r.id("user1")), o = users.get(r.id("user2"));
		if (me == null)
			return reply("0", "User not found");
		Link l = o == null ? null : link(me.id, o.id);
		if (l == null || l.from != o.id)
			return reply("0", "This request is no longer there");
		if (!l.accepted)
			accept(l, me);
		return withLists(reply("1", "You are now connected with " + o.p.get("fname"), "profile", profile(me, r.base)), me, r.base);
	}

	private void accept(Link l, User accepter) {
		l.accepted = true;
		l.acceptedAt = System.currentTimeMillis();
		push(users.get(l.from), "flag_push_accepted_request", "type", "2", "msg", name(accepter) + " accepted your request");
	}

	private Map<String, Object> removeFriend(Req r) {
		User me = account(r, "user1");
		int other = r.id("user2");
		links.removeIf(l -> (l.from == me.id && l.to == other) || (l.from == other && l.to == me.id));
		return withLists(reply("1", "The connection has been removed", "profile", profile(me, r.base)), me, r.base);
	}

	private Map<String, Object> getFriendsAndRequests(Req r) {
		User me = account(r, "user_id");
		return withLists(reply("1", ""), me, r.base);
	}

	// Adds requests (pending ones to me, newest first), new_connections (accepted in the last week,
	// newest first) and friends (every connection, by first name)
	private Map<String, Object> withLists(Map<String, Object> m, User me, String base) {
		List<Link> pending = new ArrayList<>(), recent = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (Link l : links) {
			int other = l.from == me.id ? l.to : l.from;
			if ((l.from != me.id && l.to != me.id) || blocked(me.id, other) || !listed(users.get(other)))
				continue;
			if (!l.accepted && l.to == me.id)
				pending.add(l);
			if (l.accepted && now - l.acceptedAt < NEW_CONNECTION_MS)
				recent.add(l);
		}
		pending.sort(Comparator.comparingLong((Link l) -> l.created).reversed());
		recent.sort(Comparator.comparingLong((Link l) -> l.acceptedAt).reversed());
		List<Object> requests = new ArrayList<>(), newConnections = new ArrayList<>(), friends = new ArrayList<>();
		for (Link l : pending)
			requests.add(connectionRow(users.get(l.from), l, base));
		for (Link l : recent)
			newConnections.add(connectionRow(users.get(l.from == me.id ? l.to : l.from), l, base));
		for (User f : friendsOf(me))
			friends.add(connectionRow(f, link(me.id, f.id), base));
		m.put("requests", requests);
		m.put("new_connections", newConnections);
		m.put("friends", friends);
		return m;
	}

	private Map<String, Object> connectionRow(User o, Link l, String base) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", "" + o.id);
		row.put("fname", o.p.get("fname"));
		row.put("lname", o.p.get("lname"));
		row.put("image", imageUrl(base, o.p.get("image")));
		row.put("accepted", l.accepted ? "y" : "n");
		row.put("message", l.message);
		return row;
	}

	/************************************ Blocking and reports ************************************/

	private Map<String, Object> blockUser(Req r) {
		User me = users.get(r.id("user1")), o = users.get(r.id("user2"));
		if (me == null || o == null)
			return reply("0", "This user is no longer available");
		blocks.add(me.id + ">" + o.id);
		links.removeIf(l -> (l.from == me.id && l.to == o.id) || (l.from == o.id && l.to == me.id));
		return reply("1", o.p.get("fname") + " has been blocked");
	}

	private Map<String, Object> listBlockedUsers(Req r) {
		User me = account(r, "user_id");
		List<Object> rows = new ArrayList<>();
		for (User o : users.values())
			if (blocks.contains(me.id + ">" + o.id)) {
				Map<String, Object> row = friendRow(o, r.base);
				row.put("fname", o.p.get("fname"));
				row.put("lname", o.p.get("lname"));
				rows.add(row);
			}
		return reply("1", "", "blocked_users", rows);
	}

	private Map<String, Object> unblockUser(Req r) {
		if (!blocks.remove(r.id("user1") + ">" + r.id("user2")))
			return reply("0", "This user is not blocked");
		return reply("1", "The user has been unblocked");
	}

	private Map<String, Object> report(String report, boolean given) {
		if (!given)
			return reply("0", "Please describe the problem");
		System.out.println("REPORT " + report);
		return reply("1", "Thank you, we have received your report");
	}

	/************************************ Textbooks ************************************/

	private Map<String, Object> postTextbook(Req r) {
		User u = account(r, "user_id");
		Book b = new Book();
		b.userId = u.id;
		b.image = "default_book.png";
		b.condition = "1";
		b.created = System.currentTimeMillis();
		String wrong = fillBook(b, r);
		if (wrong != null)
			return reply("0", wrong);
		b.id = ++lastBookId;
		books.add(b);
		for (User f : friendsOf(u))
			push(f, "flag_push_textbook", "type", "4", "msg", name(u) + " is selling " + b.title, "friend_id", "" + u.id);
		return reply("1", "Your textbook has been posted", "profile", profile(u, r.base));
	}

	private Map<String, Object> editTextbook(Req r) {
		User u = users.get(r.id("user_id"));
		Book b = book(r.id("textbook_id"));
		if (u == null || b == null || b.userId != u.id)
			return reply("0", "Textbook not found");
		String wrong = fillBook(b, r);
		if (wrong != null)
			return reply("0", wrong);
		return reply("1", "Your textbook has been updated", "profile", profile(u, r.base));
	}

	// Takes the fields given, unless one is wrong: then answers what is wrong
	private String fillBook(Book b, Req r) {
		String title = given(r, "title", b.title), subjectCode = given(r, "subject_code", b.subjectCode), price = given(r, "price", b.price);
		if (title.isEmpty() || subjectCode.isEmpty() || price.isEmpty())
			return "Please enter the subject code, title and price";
		if (Double.isNaN(number(price)))
			return "Please enter a valid price";
		b.title = title;
		b.subjectCode = subjectCode;
		b.price = price;
		b.author = given(r, "author", b.author);
		b.edition = given(r, "edition", b.edition);
		b.isbn = given(r, "isbn", b.isbn);
		b.condition = given(r, "condition", b.condition);
		if (r.files.containsKey("image"))
			b.image = saveImage(r.files.get("image"));
		return null;
	}

	private static String given(Req r, String key, String current) {
		return r.params.containsKey(key) ? r.get(key).trim() : current == null ? "" : current;
	}

	private Map<String, Object> deleteTextbook(Req r) {
		User u = users.get(r.id("user_id"));
		Book b = book(r.id("textbook_id"));
		if (u == null || b == null || b.userId != u.id)
			return reply("0", "Textbook not found");
		books.remove(b);
		return reply("1", "Your textbook has been deleted", "profile", profile(u, r.base));
	}

	private Map<String, Object> searchTextbooks(Req r) {
		User me = account(r, "user_id");
		double from = number(r.get("range_start")), to = number(r.get("range_end"));
		int condition = r.id("condition");
		String keyword = r.get("keyword").trim().toLowerCase();
		List<Book> found = new ArrayList<>();
		for (Book b : books) {
			double price = number(b.price);
			if (b.userId == me.id || blocked(me.id, b.userId) || (!Double.isNaN(from) && price < from) || (!Double.isNaN(to) && price > to))
				continue;
			if ((int) number(b.condition) < condition)
				continue;
			if (!keyword.isEmpty() && !(b.title + "\n" + b.author + "\n" + b.subjectCode + "\n" + b.isbn).toLowerCase().contains(keyword))
				continue;
			found.add(b);
		}
		found.sort(Comparator.comparingLong((Book b) -> b.created).thenComparingInt(b -> b.id).reversed());
		List<Object> rows = new ArrayList<>();
		for (Book b : found)
			rows.add(bookJson(b, r.base));
		return reply("1", rows.isEmpty() ? "No book found" : "", "textbooks", rows);
	}

	/************************************ Chat ************************************/

	private Map<String, Object> getRecentMessages(Req r) {
		User me = account(r, "user_id");
		if (!r.get("offset").isEmpty())
			me.offset = r.get("offset");
		return reply("1", "", "messages", recent(me, r.base));
	}

	private Map<String, Object> deleteChat(Req r) {
		User me = account(r, "user_id");
		hidden.put(me.id + ">" + r.id("friend_id"), lastMsgId);
		return reply("1", "The conversation has been deleted", "messages", recent(me, r.base));
	}

	// One row per partner about the latest message, newest conversation first
	private List<Object> recent(User me, String base) {
		Map<Integer, Msg> last = new LinkedHashMap<>();
		Map<Integer, Integer> unread = new HashMap<>();
		for (Msg m : msgs) {
			int other = m.from == me.id ? m.to : m.from;
			if ((m.from != me.id && m.to != me.id) || !users.containsKey(other) || blocked(me.id, other) || m.id <= hiddenUpTo(me.id, other))
				continue;
			last.put(other, m);
			if (m.to == me.id && !m.read)
				unread.merge(other, 1, Integer::sum);
		}
		List<Msg> latest = new ArrayList<>(last.values());
		latest.sort(Comparator.comparingLong((Msg m) -> m.id).reversed());
		List<Object> rows = new ArrayList<>();
		for (Msg m : latest) {
			User o = users.get(m.from == me.id ? m.to : m.from);
			int count = unread.getOrDefault(o.id, 0);
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("user_id", "" + o.id);
			row.put("fname", o.p.get("fname"));
			row.put("lname", o.p.get("lname"));
			row.put("image", imageUrl(base, o.p.get("image")));
			row.put("type", m.type);
			row.put("message", m.body);
			row.put("read", count == 0 ? "y" : "n");
			row.put("unread_count", "" + count);
			row.put("createdOn", time("yyyy-MM-dd HH:mm:ss", m.created, me.offset));
			row.put("date", time("dd MMMM yyyy", m.created, me.offset));
			rows.add(row);
		}
		return rows;
	}

	// The partner's messages after the cursor; while there are none the request is held briefly
	private Map<String, Object> pollMessages(Req r) throws InterruptedException {
		User me = users.get(r.id("user_id")), o = users.get(r.id("friend_id"));
		Map<String, Object> refused = chatRefused(me, o);
		if (refused != null)
			return refused;
		me.offset = r.get("offset").isEmpty() ? me.offset : r.get("offset");
		long cursor;
		List<Msg> found;
		try {
			cursor = Long.parseLong(r.get("timestamp").trim());
			long until = System.currentTimeMillis() + POLL_HOLD_MS;
			while ((found = incoming(me, o, cursor)).isEmpty() && System.currentTimeMillis() < until && users.containsKey(o.id))
				wait(Math.max(1, until - System.currentTimeMillis()));
		} catch (NumberFormatException e) {
			// no cursor yet: the latest few
			cursor = 0;
			found = incoming(me, o, 0);
			found = found.subList(Math.max(0, found.size() - 20), found.size());
		}
		List<Object> rows = new ArrayList<>();
		for (Msg m : found) {
			m.read = true;
			rows.add(messageJson(m, me));
		}
		for (Msg m : msgs)
			if ((m.from == me.id && m.to == o.id) || (m.from == o.id && m.to == me.id))
				cursor = Math.max(cursor, m.id);
		return reply("1", "", "timestamp", "" + cursor, "messages", rows);
	}

	private List<Msg> incoming(User me, User o, long after) {
		List<Msg> found = new ArrayList<>();
		for (Msg m : msgs)
			if (m.from == o.id && m.to == me.id && m.id > after && m.id > hiddenUpTo(me.id, o.id))
				found.add(m);
		return found;
	}

	private Map<String, Object> messageJson(Msg m, User viewer) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", "" + m.id);
		row.put("user_id", "" + viewer.id);
		row.put("friend_id", "" + (m.from == viewer.id ? m.to : m.from));
		row.put("message", m.body);
		row.put("type", m.type);
		row.put("createdOn", time("yyyy-MM-dd HH:mm:ss", m.created, viewer.offset));
		row.put("fname", m.fname);
		row.put("lname", m.lname);
		row.put("date", time("dd MMMM yyyy", m.created, viewer.offset));
		row.put("time", time("hh:mm a", m.created, viewer.offset));
		row.put("own_message", m.from == viewer.id ? "1" : "0");
		return row;
	}

	private Map<String, Object> sendMessage(Req r) {
		User me = users.get(r.id("user_id")), o = users.get(r.id("friend_id"));
		Map<String, Object> refused = chatRefused(me, o);
		if (refused != null)
			return refused;
		me.offset = r.get("offset").isEmpty() ? me.offset : r.get("offset");
		JsonArray batch;
		try {
			batch = gson.fromJson(r.get("message"), JsonArray.class);
		} catch (RuntimeException e) {
			batch = null;
		}
		if (batch == null)
			return reply("3", "This message could not be read");
		for (JsonElement e : batch) {
			JsonObject row = e.getAsJsonObject();
			store(me, o, r.get("type"), row.get("message").getAsString(), row.get("id").getAsString(), r.get("content"));
		}
		return reply("1", "Sent");
	}

	// One message to several friends: friend_ids comma separated, message plain text. It has no
	// local id, so every send is stored
	private Map<String, Object> sendMessageMultiple(Req r) {
		User me = account(r, "user_id");
		me.offset = r.get("offset").isEmpty() ? me.offset : r.get("offset");
		int sent = 0;
		for (String id : r.get("friend_ids").trim().split("\\s*,\\s*")) {
			User o = users.get(parseId(id));
			if (chatRefused(me, o) != null)
				continue;
			store(me, o, r.get("type"), r.get("message"), null, "");
			sent++;
		}
		if (sent == 0)
			return reply("0", "The message could not be sent");
		return reply("1", sent == 1 ? "Your message has been sent" : "Your message has been sent to " + sent + " friends");
	}

	// Stores one message (one with a local id once, however often the app retries it) and pushes it
	// to the receiver
	private void store(User me, User o, String type, String body, String localId, String content) {
		String key = me.id + ">" + o.id + ":" + type + ":" + localId + ":" + body;
		if (localId != null && sentKeys.contains(key))
			return;
		if (type.equals("2")) {
			byte[] picture;
			try {
				picture = Base64.getDecoder().decode(content.trim());
			} catch (IllegalArgumentException e) {
				picture = new byte[0];
			}
			if (picture.length == 0)
				return;		// nothing to show: dropped
			body = saveImage(new Upload((lastMsgId + 1) + "_" + body, picture));
		}
		Msg m = new Msg();
		m.id = ++lastMsgId;
		m.from = me.id;
		m.to = o.id;
		m.type = type;
		m.body = body;
		m.fname = me.p.get("fname");
		m.lname = me.p.get("lname");
		m.created = System.currentTimeMillis();
		msgs.add(m);
		if (localId != null)
			sentKeys.add(key);
		notifyAll();

		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("friend_id", "" + me.id);
		payload.put("id", "" + m.id);
		payload.put("message", m.body);
		payload.put("type", m.type);
		payload.put("createdOn", time("yyyy-MM-dd HH:mm:ss", m.created, o.offset));
		payload.put("fname", m.fname);
		payload.put("lname", m.lname);
		payload.put("own_message", "0");
		push(o, "flag_push_message", "type", "3", "msg", m.fname + (type.equals("2") ? " sent you a photo" : type.equals("4") ? " sent you a location" : ": " + m.body),
				"message", gson.toJson(payload));
	}

	// "2" when either has blocked the other, "3" when the partner is gone or no longer connected
	private Map<String, Object> chatRefused(User me, User o) {
		if (me == null || o == null || !listed(o))
			return reply("3", "This user is no longer available");
		if (blocked(me.id, o.id))
			return reply("2", "You can't chat with this user any more");
		if (!friends(me.id, o.id))
			return reply("3", "You are no longer connected with " + o.p.get("fname"));
		return null;
	}

	/************************************ Shapes ************************************/

	// "success" and "msg", then any further keys and values
	private Map<String, Object> reply(String success, String msg, Object... more) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", success);
		m.put("msg", msg);
		for (int i = 0; i < more.length; i += 2)
			m.put((String) more[i], more[i + 1]);
		return m;
	}

	// The logged-in user's profile, as the app stores it
	private Map<String, Object> profile(User u, String base) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", "" + u.id);
		for (Map.Entry<String, String> e : u.p.entrySet())
			m.put(e.getKey(), e.getKey().equals("image") ? imageUrl(base, e.getValue()) : e.getValue());
		m.put("email", u.email);
		m.put("university", u.university);
		m.put("connections_count", "" + friendsOf(u).size());
		m.put("textbooks", booksOf(u, base));
		m.putAll(u.filters);
		return m;
	}

	// Another user as the viewer sees them: a feed card
	private Map<String, Object> card(User viewer, User o, String base) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", "" + o.id);
		for (String key : CARD_KEYS)
			m.put(key, key.equals("image") ? imageUrl(base, o.p.get(key)) : o.p.get(key));
		Link l = link(viewer.id, o.id);
		m.put("is_friend", l == null || (!l.accepted && l.from != viewer.id) ? "2" : l.accepted ? "1" : l.message.isEmpty() ? "4" : "3");
		m.put("connections_count", "" + friendsOf(o).size());
		m.put("textbooks", booksOf(o, base));
		return m;
	}

	private Map<String, Object> friendRow(User o, String base) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", "" + o.id);
		row.put("name", name(o));
		row.put("image", imageUrl(base, o.p.get("image")));
		return row;
	}

	private List<Object> booksOf(User u, String base) {
		List<Object> rows = new ArrayList<>();
		for (Book b : books)
			if (b.userId == u.id)
				rows.add(bookJson(b, base));
		return rows;
	}

	private Map<String, Object> bookJson(Book b, String base) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", "" + b.id);
		m.put("user_id", "" + b.userId);
		m.put("title", b.title);
		m.put("author", b.author);
		m.put("edition", b.edition);
		m.put("isbn", b.isbn);
		m.put("subject_code", b.subjectCode);
		m.put("price", b.price);
		m.put("condition", b.condition);
		m.put("image", imageUrl(base, b.image));
		m.put("date_display", time("dd MMM yyyy", b.created, "+0000"));
		m.put("createdOn", time("yyyy-MM-dd HH:mm:ss", b.created, "+0000"));
		return m;
	}

	/************************************ Helpers ************************************/

	// The account a request acts for; without it the request ends with "0"
	private User account(Req r, String key) {
		User u = users.get(r.id(key));
		if (u == null)
			throw new NoAccount();
		return u;
	}

	static class NoAccount extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	// The data (keys and values) of a push, logged when the receiver's flag is on
	private void push(User to, String flag, String... keysAndValues) {
		if (to == null || !"y".equals(to.p.get(flag)))
			return;
		Map<String, String> data = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		pushes.add(new WebServiceStub.Push(to.id, to.regId, data));
		System.out.println("PUSH to user " + to.id + " (reg_id \"" + to.regId + "\"): " + gson.toJson(data));
	}

	private String saveImage(Upload upload) {
		String name = ++lastImage + "_" + upload.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		images.put(name, upload.bytes);
		return name;
	}

	static String imageUrl(String base, String name) {
		return base + "/timthumb.php?src=uploads/images/" + name;
	}

	private User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	private Book book(int id) {
		for (Book b : books)
			if (b.id == id)
				return b;
		return null;
	}

	// Only accounts that finished sign-up are shown to others
	private boolean listed(User u) {
		return u != null && !u.p.get("fname").isEmpty();
	}

	private Link link(int a, int b) {
		for (Link l : links)
			if ((l.from == a && l.to == b) || (l.from == b && l.to == a))
				return l;
		return null;
	}

	private boolean friends(int a, int b) {
		Link l = link(a, b);
		return l != null && l.accepted;
	}

	private boolean blocked(int a, int b) {
		return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a);
	}

	// Connections by name, A to Z
	private List<User> friendsOf(User u) {
		List<User> found = new ArrayList<>();
		for (User o : users.values())
			if (o != u && listed(o) && friends(u.id, o.id) && !blocked(u.id, o.id))
				found.add(o);
		found.sort(Comparator.comparing(Service::name, String.CASE_INSENSITIVE_ORDER));
		return found;
	}

	private long hiddenUpTo(int a, int b) {
		return hidden.getOrDefault(a + ">" + b, 0L);
	}

	private static String name(User u) {
		return (u.p.get("fname") + " " + u.p.get("lname")).trim();
	}

	private static int parseId(String id) {
		try {
			return Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	// "1990-3-5" becomes "1990-03-05"
	private static String dob(String s) {
		String[] parts = s.trim().split("-");
		if (parts.length != 3 || !String.join("", parts).matches("\\d+"))
			return s.trim();
		return String.format("%04d-%02d-%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	private static int age(String dob) {
		try {
			return Period.between(LocalDate.parse(dob), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	// A time in the zone of a GMT offset such as "+0530"
	private static String time(String pattern, long millis, String offset) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone(offset.matches("[+-]\\d{4}")
				? "GMT" + offset.substring(0, 3) + ":" + offset.substring(3) : "GMT"));
		return format.format(new Date(millis));
	}
}
