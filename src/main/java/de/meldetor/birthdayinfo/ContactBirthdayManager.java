package de.meldetor.birthdayinfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.text.format.Time;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads all birthdays from contact list and stores it for later use.
 * The birthdays are sorted by date for convenience.
 */
public class ContactBirthdayManager {
	/**
	 * Kept sorted by ContactInfo.compareTo at the end of each receiveBirthdays.
	 */
	private final List<ContactInfo> birthdayList = new ArrayList<ContactInfo>(100);
	/**
	 * Raw strings that readDate failed to parse. Cleared at the start of each receiveBirthdays.
	 */
	private final List<String> invalidDates = new ArrayList<String>(5);

	private final ContentResolver contentResolver;
	private final boolean timezoneCorrect;

	/**
	 * @param resolver
	 * @param timezone true to correct parsed dates to the local time zone
	 */
	public ContactBirthdayManager(ContentResolver resolver, boolean timezone) {
		this.contentResolver = resolver;
		timezoneCorrect = timezone;
	}

	/**
	 * Register for notifications for database changes.
	 * @param observer
	 */
	public void addDataObserver(ContentObserver observer) {
		contentResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, observer);
	}

	/**
	 * Unregister database notifications.
	 * @param observer
	 */
	public void removeDataObserver(ContentObserver observer) {
		contentResolver.unregisterContentObserver(observer);
	}

	/**
	 * Clears all data.
	 */
	public synchronized void clear() {
		birthdayList.clear();
	}

	/**
	 * Reads all contacts data for birthdays and anniversarys.
	 *
	 * @param relevantDayTypes Bitmask of relevant types: 1 for birthdays, 2 for anniversaries
	 * @see ContactsContract.CommonDataKinds.Event#TYPE_BIRTHDAY
	 * @see ContactsContract.CommonDataKinds.Event#TYPE_ANNIVERSARY
	 */
	public synchronized void receiveBirthdays(int relevantDayTypes) {
		Log.i(AppInfo.APP_NAME, "Receiving birthdays");

		birthdayList.clear();
		invalidDates.clear();

		// Ids of contacts already read, so further events of the same aggregated contact are skipped
		Set<Integer> readContactIds = new HashSet<Integer>(128);

		// Ordered by contact_id, so all events of one contact arrive together.
		Cursor eventCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { Event.CONTACT_ID, Event.START_DATE, Event.TYPE }, ContactsContract.Data.MIMETYPE
						+ " = ?", new String[] { Event.CONTENT_ITEM_TYPE }, "contact_id");
		try {

			String lastName = null;
			Calendar lastBirthday = null;

			while (eventCursor.moveToNext()) {
				int contactId = eventCursor.getInt(0);
				String date = eventCursor.getString(1);
				int type = eventCursor.getInt(2);
				Calendar birthDay = readDate(date);

				if (AppInfo.isDebugMode())
					Log.d(AppInfo.APP_NAME, "Event " + contactId + ", " + date + ", " + type);

				// Unparsable dates and types outside the bitmask are dropped before the contact
				// counts as read. A later event of the same contact can therefore still be used.
				if (birthDay != null && isRelevantType(type, relevantDayTypes)) {
					// Event not skipped because of invalid date content
					if (readContactIds.contains(contactId)) {
						// But skip event if already existing in contact
						Log.d(AppInfo.APP_NAME, "Skipped aggregated entry " + contactId);
						continue;
					}
					// Marked as read before the name lookup, so a contact without a name also has
					// its later events skipped.
					readContactIds.add(contactId);
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
					Cursor contactCursor = contentResolver.query(uri,
							new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null,
							ContactsContract.Contacts.DISPLAY_NAME);
					try {
						if (contactCursor.moveToFirst()) {
							String displayName = contactCursor.getString(0);
							if (displayName == null) {
								Log.e(AppInfo.APP_NAME, "Contact without name: " + contactId);
								// The finally below still closes contactCursor.
								continue;
							}
							// Drops a consecutive entry with the same name and date, e.g. a second
							// contact sharing both.
							if (!displayName.equals(lastName) || !birthDay.equals(lastBirthday)) {
								ContactInfo contactInfo = new ContactInfo(displayName, birthDay, type, uri);
								birthdayList.add(contactInfo);
								lastName = displayName;
								lastBirthday = birthDay;
								if (AppInfo.isDebugMode())
									contactInfo.setDebugInfo(date);
							}
						} else {
							Log.e(AppInfo.APP_NAME, "No aggregated Contact with id " + contactId);
						}
					} finally {
						contactCursor.close();
					}
				}
			}
		} finally {
			eventCursor.close();
		}
		// Sorted by month and day, then full date, then name. getNextBirthdays relies on this
		// order.
		Collections.sort(birthdayList);
	}

	/**
	 * @param size
	 *            Number of next birthdays
	 * @return Next birthdays of the upcoming year, in an array of given size.
	 *         If fewer events are still to come, it is filled up with the events
	 *         from the start of the year; remaining slots stay empty.
	 */
	public synchronized ContactInfo[] getNextBirthdays(int size) {
		ContactInfo[] nextBirthdays = new ContactInfo[size];
		Calendar now = Calendar.getInstance();
		int numberContacts = birthdayList.size();
		int numNexts = 0;
		int i = 0;
		// The first pass takes events still to come this year, today included, in list order.
		while (i < numberContacts && numNexts < size) {
			ContactInfo contact = birthdayList.get(i);
			if (contact.isComing(now)) {
				nextBirthdays[numNexts] = contact;
				numNexts++;
			}
			i++;
		}
		if (numNexts < size) {
			// Wraps around to the start of the list, the earliest month and day, to fill the
			// remaining slots with the events already past this year.
			i = 0;
			while (i < numberContacts && numNexts < size && !birthdayList.get(i).isComing(now)) {
				ContactInfo contact = birthdayList.get(i);
				nextBirthdays[numNexts++] = contact;
				i++;
			}
		}
		return nextBirthdays;
	}

	/**
	 * @return unmodifiable view onto birthdayList
	 */
	public List<ContactInfo> getBirthdays() {
		// Read-only view. It reflects later receiveBirthdays and clear calls and is not
		// synchronized.
		return Collections.unmodifiableList(birthdayList);
	}

	/**
	 * @param days Number of Days to look forward, including today
	 * @return Birthdays in the range lesser or equal to the given days from now
	 */
	public List<ContactInfo> getBirthdaysInNextDays(int days) {
		List<ContactInfo> results = new ArrayList<ContactInfo>();
		Calendar now = Calendar.getInstance();
		for (ContactInfo contact : birthdayList)
			if (differenceDays(now, contact.getBirthDate()) <= days)
				results.add(contact);
		return results;
	}

	private int differenceDays(Calendar from, Calendar to) {
		// Compares day of year only and ignores the year, e.g. 10 January to 1 March gives 60 - 10
		// = 50 in a non-leap year. A day already past this year counts from next year's.
		int difference = to.get(Calendar.DAY_OF_YEAR) - from.get(Calendar.DAY_OF_YEAR);
		return difference < 0 ? difference + from.getActualMaximum(Calendar.DAY_OF_YEAR) : difference;
	}

	/**
	 * @param contactInfo ContactInfo to retrieve image
	 * @return The Contact image as Bitmap, or null if the contact has no photo.
	 */
	public Bitmap getPhoto(ContactInfo contactInfo) {
		Bitmap photo;
		InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactInfo.getUri());

		if (stream != null) {
			try {
				// BitmapFactory returns null if the stream cannot be decoded.
				photo = BitmapFactory.decodeStream(stream);
			} finally {
				if (stream != null)
					try {
						stream.close();
					} catch (Exception e) {
						Log.e(AppInfo.APP_NAME, "Error reading photo", e);
					}
			}
		} else
			photo = null;

		return photo;
	}

	/**
	 * Tries to read all forms of dates and times from string representation.
	 *
	 * @param dateString
	 *            Date String
	 * @return Calendar representation or null if date could not be parsed
	 */
	public Calendar readDate(String dateString) {
		Calendar birthDay;
		if (dateString == null || dateString.length() == 0)
			birthDay = null;
		else
			try {
				// Date without a year, e.g. --04-15, is placed in the current year with month
				// index 3 and day 15.
				if (dateString.startsWith("--"))
					birthDay = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR),
							Integer.parseInt(dateString.substring(2, 4)) - 1,
							Integer.parseInt(dateString.substring(5, 7)));
				else if (dateString.length() >= 19 && dateString.charAt(10) == 'T') {
					// RFC 3339 date and time, e.g. 2012-04-04T12:45:00.000+02:00
					Time time = new Time();
					// With correction on, switchTimezone moves the parsed instant into the device
					// zone before the millis are taken.
					time.parse3339(dateString);
					if (isTimeZoneCorrect())
						time.switchTimezone(TimeZone.getDefault().getID());
					birthDay = new GregorianCalendar();
					birthDay.setTimeInMillis(time.toMillis(false));
				} else if (dateString.charAt(4) == '-')
					// yyyy-mm-dd
					birthDay = new GregorianCalendar(Integer.parseInt(dateString.substring(0, 4)),
							Integer.parseInt(dateString.substring(5, 7)) - 1,
							Integer.parseInt(dateString.substring(8, 10)));
				else if (dateString.startsWith("19") || dateString.startsWith("20"))
					// yyyymmdd
					birthDay = new GregorianCalendar(Integer.parseInt(dateString.substring(0, 4)),
							Integer.parseInt(dateString.substring(4, 6)) - 1,
							Integer.parseInt(dateString.substring(6, 8)));
				else {
					// Timestamp in milliseconds
					long birthDayMillis = Long.parseLong(dateString);
					// Any other text must be a plain number of milliseconds. Otherwise parseLong
					// throws and the string is recorded as invalid.
					birthDay = new GregorianCalendar();
					birthDay.setTimeInMillis(birthDayMillis);
					if (isTimeZoneCorrect()) {
						// Truncates to midnight in the default zone before the shift to noon
						// below.
						birthDay.set(Calendar.HOUR_OF_DAY, 0);
						birthDay.set(Calendar.MINUTE, 0);
						birthDay.set(Calendar.SECOND, 0);
						birthDay.set(Calendar.MILLISECOND, 0);
					}
				}
				// Move the time to noon to keep the date stable
				if (isTimeZoneCorrect())
					birthDay.set(Calendar.HOUR_OF_DAY, 12);
				if (AppInfo.isDebugMode())
					Log.d(AppInfo.APP_NAME, "Parsed " + dateString + " to " + birthDay.getTime());
			} catch (Exception e) {
				// Any failure ends here and is recorded, returning null; this includes a string
				// too short for its format or a non-digit field.
				invalidDates.add(dateString);
				Log.e(AppInfo.APP_NAME, "Error parsing birthday " + dateString, e);
				birthDay = null;
			}
		return birthDay;
	}

	/**
	 * @return List of String representations of invalid dates as raw data; empty if no invalid dates encountered.
	 */
	public List<String> getInvalidDates() {
		return invalidDates;
	}

	/**
	 * @param type Event type, birthday or anniversary
	 * @param relevantDayTypes Bitmask: 1 for birthdays, 2 for anniversaries
	 * @return true when the event type is contained in the given bitmask
	 */
	private static boolean isRelevantType(int type, int relevantDayTypes) {
		// & binds tighter than ||, so each type is paired with its own bit. Mask 3 accepts both
		// types.
		return type == Event.TYPE_BIRTHDAY & (relevantDayTypes & Prefs.DAYTYPE_BIRTHDAY) > 0
				|| type == Event.TYPE_ANNIVERSARY & (relevantDayTypes & Prefs.DAYTYPE_ANNIVERSITY) > 0;
	}

	private boolean isTimeZoneCorrect() {
		return timezoneCorrect;
	}
}
