/*
 * Checks ContactBirthdayManager and ContactInfo against contacts registered from CSV lines of id,
 * name, stored date, event type and optional photo. Each test builds a manager over the
 * application's content resolver, asks it to read dates or load events, and compares names, dates
 * and ages with fixed expectations. The date test changes the default time zone, so the saved zone
 * is put back after every test.
 */
package de.meldetor.birthdayinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.provider.ContactsContract.CommonDataKinds.Event;

import host.ContactsStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the widget and the overview rest on: date formats, the event type filter, skipped entries, order and age. */
@RunWith(RobolectricTestRunner.class)
public class ContactBirthdayManagerTest {

	/**
	 * Captured when the test instance is built, before any test changes the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Registering replaces the contacts provider, so the manager sees only the lines given here;
	 * the flag chooses whether read dates are moved to noon.
	 */
	private static ContactBirthdayManager manager(boolean timezoneCorrect, String... contacts) {
		ContactsStandIn.register(contacts);
		return new ContactBirthdayManager(RuntimeEnvironment.getApplication().getContentResolver(), timezoneCorrect);
	}

	/**
	 * Empty slots map to null so an array with unused places can be compared as a list.
	 */
	private static List<String> names(List<ContactInfo> contacts) {
		List<String> names = new ArrayList<String>();
		for (ContactInfo contact : contacts) {
			names.add(contact == null ? null : contact.getDisplayName());
		}
		return names;
	}

	/**
	 * Calendar months count from zero, hence the plus one; comparing all four fields in one array
	 * shows every mismatch at once.
	 */
	private static void assertDay(int year, int month, int day, int hour, Calendar date) {
		assertArrayEquals(new int[] { year, month, day, hour }, new int[] { date.get(Calendar.YEAR),
				date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY) });
	}

	@Test
	public void readsEveryStoredDateFormatAndListsUnreadableOnes() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		ContactBirthdayManager plain = manager(false);
		// A date without a year gets the current year, and plain reading leaves it at midnight
		// local time.
		assertDay(Calendar.getInstance().get(Calendar.YEAR), 4, 15, 0, plain.readDate("--04-15"));
		assertDay(1985, 3, 14, 0, plain.readDate("1985-03-14"));
		assertDay(1985, 3, 14, 0, plain.readDate("19850314"));
		// 23:30 at minus five hours is 04:30 UTC on the 15th, which Berlin, one hour ahead in
		// March, shows as 05:30, so the day moves forward.
		assertDay(1985, 3, 15, 5, plain.readDate("1985-03-14T23:30:00.000-05:00"));
		assertDay(1985, 3, 14, 13, plain.readDate("479649600000"));
		// An empty string gives null and, as the list below shows, is not recorded as invalid,
		// while the two malformed strings are recorded in the order read.
		assertNull(plain.readDate(""));
		assertNull(plain.readDate("14.03.1985"));
		assertNull(plain.readDate("--4-15"));
		assertEquals(Arrays.asList("14.03.1985", "--4-15"), plain.getInvalidDates());

		ContactBirthdayManager corrected = manager(true);
		// With correction each date keeps its local day but is set to 12:00; the zoned timestamp
		// stays on the 15th.
		assertDay(1985, 3, 14, 12, corrected.readDate("1985-03-14"));
		assertDay(1985, 3, 15, 12, corrected.readDate("1985-03-14T23:30:00.000-05:00"));
		assertDay(1985, 3, 14, 12, corrected.readDate("479649600000"));
	}

	@Test
	public void filtersByEventTypeAndSkipsSecondEventsAndNamelessContacts() {
		// Anna has a birthday then an anniversary, contact 3 has no name, Clara's birthday is
		// unreadable and David's type 2 matches neither filter.
		ContactBirthdayManager manager = manager(false, "1,Anna,1980-01-05,3", "1,Anna,2005-06-01,1",
				"2,Ben,1990-02-03,1", "3,,1970-03-04,3", "3,,1971-03-04,1", "4,Clara,unknown,3", "4,Clara,1975-04-05,1",
				"5,David,1960-05-06,2");
		manager.receiveBirthdays(Prefs.DAYTYPE_BIRTHDAY);
		// Only Anna's birthday passes the birthday filter: Clara's one birthday is unreadable and
		// the nameless contact is skipped.
		assertEquals(Arrays.asList("Anna"), names(manager.getBirthdays()));
		manager.receiveBirthdays(Prefs.DAYTYPE_ANNIVERSITY);
		// Anna's anniversary counts here because her birthday row is filtered out; the order
		// follows month and day, 3 Feb, 5 Apr, 1 Jun, whatever today is.
		assertEquals(Arrays.asList("Ben", "Clara", "Anna"), names(manager.getBirthdays()));
		manager.receiveBirthdays(Prefs.DAYTYPE_BIRTHDAY + Prefs.DAYTYPE_ANNIVERSITY);
		// With both types each contact keeps its first readable event, so Anna's 5 Jan birthday
		// wins and her anniversary is dropped.
		assertEquals(Arrays.asList("Anna", "Ben", "Clara"), names(manager.getBirthdays()));
		assertEquals(Event.TYPE_BIRTHDAY, manager.getBirthdays().get(0).getType());
		// After three loads Clara's unreadable date is listed once.
		assertEquals(Arrays.asList("unknown"), manager.getInvalidDates());
	}

	@Test
	public void nextEventsComeInOrderWrapToTheYearsStartAndLeaveEmptySlots() {
		// All three are birthdays, lying two days before and one and two days after today.
		ContactBirthdayManager manager = manager(false, "1,Past," + Events.date(-2, 20) + ",3",
				"2,Soon," + Events.date(1, 20) + ",3", "3,Later," + Events.date(2, 20) + ",3");
		manager.receiveBirthdays(3);
		// Coming events lead in date order, the passed one follows as its next occurrence is
		// almost a year away, and the fourth slot stays null.
		assertEquals(Arrays.asList("Soon", "Later", "Past", null), names(Arrays.asList(manager.getNextBirthdays(4))));
		assertEquals(Arrays.asList("Soon"), names(Arrays.asList(manager.getNextBirthdays(1))));
	}

	@Test
	public void ageCountsAtTheNextOccurrence() {
		Calendar today = Calendar.getInstance();
		// Age is counted at the next occurrence: today's gives 20, yesterday's moves to next year
		// and gives 21, tomorrow's gives 20.
		assertEquals(20, new ContactInfo("Today", Events.day(0, 20), 3, null).inYear(today));
		assertEquals(21, new ContactInfo("Yesterday", Events.day(-1, 20), 3, null).inYear(today));
		assertEquals(20, new ContactInfo("Tomorrow", Events.day(1, 20), 3, null).inYear(today));
	}
}
