package de.meldetor.birthdayinfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Event dates for the contacts stand-in, relative to today. */
final class Events {

	/** Today moved by the given days, then back by the given years (multiples of 4 keep 29 February). */
	static Calendar day(int daysFromToday, int yearsAgo) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		day.add(Calendar.YEAR, -yearsAgo);
		return day;
	}

	/** The same day as the contacts store keeps it, yyyy-MM-dd. */
	static String date(int daysFromToday, int yearsAgo) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(daysFromToday, yearsAgo).getTime());
	}
}
