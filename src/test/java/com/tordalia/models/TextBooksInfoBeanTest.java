package com.tordalia.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/**
 * The three sort options of the textbook search results: most recent, price and condition.
 */
public class TextBooksInfoBeanTest {

	@Test
	public void sortOptionsOrderTheResultsAsTheySay() {
		// Price: cheapest first, compared as numbers, "$" and spaces left out, unreadable or missing last
		assertEquals(Arrays.asList("9.5", "$15", " 40 ", "100", "free", "none"),
				sorted(TextBooksInfoBean.priceComparator, "price", "100", "free", " 40 ", null, "9.5", "$15"));
		// Condition: brand new ("5") down to very old ("1"), unreadable last
		assertEquals(Arrays.asList("5", "4", "2", "1", ""),
				sorted(TextBooksInfoBean.conditionComparator, "condition", "2", "", "5", "1", "4"));
		// Most recent: the listing posted last, i.e. the highest id, first; ids compared as numbers
		assertEquals(Arrays.asList("10", "9", "2", ""),
				sorted(TextBooksInfoBean.dateComparator, "id", "9", "", "10", "2"));
	}

	// Books as Gson reads them from the server, one key given (null: sent as JSON null), each titled
	// by its value; returns the titles in the comparator's order
	private static List<String> sorted(Comparator<TextBooksInfoBean> order, String key, String... values) {
		List<TextBooksInfoBean> books = new ArrayList<TextBooksInfoBean>();
		for (String value : values) {
			JsonObject json = new JsonObject();
			json.addProperty(key, value);
			json.addProperty("title", value == null ? "none" : value);
			books.add(new Gson().fromJson(json, TextBooksInfoBean.class));
		}
		Collections.sort(books, order);
		List<String> titles = new ArrayList<String>();
		for (TextBooksInfoBean book : books)
			titles.add(book.getTitle());
		return titles;
	}
}
