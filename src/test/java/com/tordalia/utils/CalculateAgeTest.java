/*
 * Checks CalculateAge.getAge on ISO dates built relative to today: the age goes up on the birthday
 * itself. Input that is blank, null or not in ISO form yields "0".
 */
package com.tordalia.utils;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.Test;

/**
 * The age the profile pages show: a year is added on the birthday itself, not before.
 */
public class CalculateAgeTest {

	@Test
	public void ageTurnsOnTheBirthday() {
		LocalDate eighteenYearsAgo = LocalDate.now().minusYears(18);
		assertEquals("18", CalculateAge.getAge(eighteenYearsAgo.toString()));
		// The birthday is tomorrow, so the eighteenth year is not yet complete.
		assertEquals("17", CalculateAge.getAge(eighteenYearsAgo.plusDays(1).toString()));
		assertEquals("17", CalculateAge.getAge(eighteenYearsAgo.plusMonths(1).toString()));
		// The birthday was yesterday, so the eighteenth year has been reached.
		assertEquals("18", CalculateAge.getAge(eighteenYearsAgo.minusDays(1).toString()));
	}

	@Test
	public void unreadableDateGivesZero() {
		assertEquals("0", CalculateAge.getAge(""));
		// Day/month/year order is not parsed, so it gives "0" just like a blank date.
		assertEquals("0", CalculateAge.getAge("20/05/1995"));
		assertEquals("0", CalculateAge.getAge(null));
	}
}
