package de.meldetor.birthdayinfo;

import android.net.Uri;

import java.util.Calendar;

/**
 * Data transfer object to hold birthday information.
 * View only.
 *
 */
public final class ContactInfo implements Comparable<ContactInfo> {
	private final String displayName;
	private final Calendar birthDate;
	/**
	 * A sort key, not a true day of year; see getDayOfYear.
	 */
	private final int dayOfYear;
	private final int type;
	private final Uri uri;
	private transient String debugInfo;

	/**
	 * Creates a new container for birthday data.
	 * @param name
	 * @param birthdate
	 * @param type
	 * @param uri
	 */
	public ContactInfo(String name, Calendar birthdate, int type, Uri uri) {
		displayName = name;
		birthDate = birthdate;
		// Computed once, so later changes to the passed Calendar do not update it.
		dayOfYear = getDayOfYear(birthDate);
		this.type = type;
		this.uri = uri;
	}

	/**
	 * @return The name of the contact
	 */
	public final String getDisplayName() {
		return displayName;
	}

	/**
	 * @return Date of the birthday
	 */
	public final Calendar getBirthDate() {
		return birthDate;
	}

	/**
	 * @return The Event type constant of this entry
	 * ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY or TYPE_ANNIVERSARY
	 */
	public final int getType() {
		return type;
	}

	/**
	 * @return The valid Contact uri to refer this contact for data retrieve.
	 */
	public final Uri getUri() {
		return uri;
	}

	/**
	 * @param info Another contact to compare the day of the year.
	 * @return true if the other contact has the same birthday / annversary.
	 */
	public boolean isSameDay(ContactInfo info) {
		return dayOfYear == info.dayOfYear;
	}

	/**
	 * Set debugging information to this instance.
	 * The value has to be fetched separately.
	 * @param string Any debugging string
	 * @see #getDebugInfo()
	 */
	public void setDebugInfo(String string) {
		debugInfo = string;
	}

	/**
	 * @return String formerly set by setDebugInfo()
	 * @see #setDebugInfo(String)
	 */
	public String getDebugInfo() {
		return debugInfo;
	}


	/**
	 * Check if birthday is after a date inside a year.
	 * @param fromDate
	 * @return true if this birthday is still to come at the given time.
	 */
	public final boolean isComing(Calendar fromDate) {
		// Today counts as coming, because the keys are compared with <=.
		return getDayOfYear(fromDate) <= dayOfYear;
	}

	/**
	 * Determine the number of years at the next occurrence of the event.
	 * @param fromDate Date to count from
	 * @return The years since the event date at its next occurrence on or after fromDate.
	 * If the event has already passed in the year of fromDate, the next year is used instead.
	 */
	public final int inYear(Calendar fromDate) {
		// E.g. event on 10 June 1980 and fromDate 1 July 2024: the event has passed, so 2024 -
		// 1980 + 1 = 45.
		return (fromDate.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR)) + (isComing(fromDate) ? 0 : 1);
	}

	/**
	 * Compare this instance to another by day of year, then by real time and then by name.
	 */
	public int compareTo(ContactInfo another) {
		int comp;
		if (dayOfYear < another.dayOfYear)
			comp = -1;
		else if (dayOfYear == another.dayOfYear) {
			// Same month and day: Calendar.compareTo orders by instant, so the earlier year comes
			// first.
			comp = birthDate.compareTo(another.birthDate);
			if (comp == 0) {
				// Same date: order by name
				comp = displayName.compareTo(another.displayName);
			}
		} else
			comp = 1;
		return comp;
	}

	/**
	 * Leaves out type, which equals also checks. Equal objects still share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((birthDate == null) ? 0 : birthDate.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals;
		if (this == obj)
			equals = true;
		else if (obj == null)
			equals = false;
		else if (getClass() != obj.getClass())
			equals = false;
		else {
			ContactInfo other = (ContactInfo) obj;
			if (birthDate == null) {
				if (other.birthDate != null) {
					return false;
				}
			} else if (!birthDate.equals(other.birthDate)) {
				return false;
			}
			if (displayName == null) {
				if (other.displayName != null) {
					return false;
				}
			} else if (!displayName.equals(other.displayName)) {
				return false;
			}
			equals = type == other.type;
		}

		return equals;
	}

	/**
	 * Month * 31 + day gives each month and day a distinct, ordered key regardless of leap years,
	 * e.g. 5 March is 2 * 31 + 5 = 67 and 31 December is 372.
	 */
	private static int getDayOfYear(Calendar calendar) {
		return calendar.get(Calendar.MONTH) * 31 + calendar.get(Calendar.DAY_OF_MONTH);
	}

}
