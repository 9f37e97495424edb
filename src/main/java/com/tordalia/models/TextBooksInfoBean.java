package com.tordalia.models;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One textbook listing, parsed with Gson, so the field names are the JSON keys. It travels in
 * Intents to the detail and edit screens, hence Serializable. The static comparators give the
 * three sort options of the search results: most recent, price and condition.
 */
public class TextBooksInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id="";
	private String user_id="";
	private String title="";
	private String subject_code="";
	private String author="";
	private String price="";
	private String edition="";
	private String isbn="";
	private String condition="";
	private String date_display="";
	private String image="";

	public TextBooksInfoBean() {
		super();
	}

	/**
	 * Cheapest first. A price that is not a number goes after every priced book.
	 */
	public static Comparator<TextBooksInfoBean> priceComparator = new Comparator<TextBooksInfoBean>() {

		@Override
		public int compare(TextBooksInfoBean book1, TextBooksInfoBean book2) {
			return Double.compare(toNumber(book1.getPrice(), Double.MAX_VALUE), toNumber(book2.getPrice(), Double.MAX_VALUE));
		}
	};

	/**
	 * Best condition first: "5" (brand new) down to "1" (very old). An unreadable condition goes
	 * last.
	 */
	public static Comparator<TextBooksInfoBean> conditionComparator = new Comparator<TextBooksInfoBean>() {

		@Override
		public int compare(TextBooksInfoBean book1, TextBooksInfoBean book2) {
			return Double.compare(toNumber(book2.getCondition(), -1), toNumber(book1.getCondition(), -1));
		}
	};

	/**
	 * Most recent first. The server numbers listings in the order they are posted, so the
	 * highest id is the newest one. An unreadable id goes last.
	 */
	public static Comparator<TextBooksInfoBean> dateComparator = new Comparator<TextBooksInfoBean>() {

		@Override
		public int compare(TextBooksInfoBean book1, TextBooksInfoBean book2) {
			return Double.compare(toNumber(book2.getId(), -1), toNumber(book1.getId(), -1));
		}
	};

	// "$" or spaces typed into a free-text price are left out; an unreadable value (or null) gives
	// the fallback, which each comparator picks so that the value sorts last
	private static double toNumber(String value, double fallback) {
		try {
			return Double.parseDouble(value.replace("$", "").trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	public String getId() {
		return id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubject_code() {
		return subject_code;
	}

	public String getAuthor() {
		return author;
	}

	public String getPrice() {
		return price;
	}

	public String getEdition() {
		return edition;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getCondition() {
		return condition;
	}

	public String getDate_display() {
		return date_display;
	}

	public String getImage() {
		return image;
	}

}
