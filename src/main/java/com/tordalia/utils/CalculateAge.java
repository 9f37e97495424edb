/*
 * Turns a yyyy-MM-dd birth date string into the whole years elapsed up to now, returned as a
 * string.
 */
package com.tordalia.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalculateAge {
	
	@SuppressLint("SimpleDateFormat")
	public static String getAge(String dobString) {

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    Date date = null;
	    int age=0;
		try {
			date = sdf.parse(dobString);
			
			Calendar calDob = Calendar.getInstance();
			calDob.setTime(date);
			
			Calendar calNow = Calendar.getInstance();
			// The year difference is lowered by one below when the birthday is still ahead. For
			// example, born in month 6 on day 15 and checked in month 6 on day 10 gives the
			// difference minus one.
			age=calNow.get(Calendar.YEAR)-calDob.get(Calendar.YEAR);
			
			// birthday not yet reached this year
			if (calDob.get(Calendar.MONTH) <= calNow.get(Calendar.MONTH)) {
				if (calDob.get(Calendar.MONTH) == calNow.get(Calendar.MONTH)
						&& calDob.get(Calendar.DAY_OF_MONTH) > calNow.get(Calendar.DAY_OF_MONTH))
					age--;
			} else
				age--;
		} catch (ParseException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

	    // Unparseable or null input leaves age at 0, so the result is "0".
	    return Integer.toString(age);
	}

}
