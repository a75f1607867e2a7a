/*
 * Stand-in for the phone's contacts provider (a host part). It answers the queries the app makes
 * from contacts read out of CSV lines: contact id, display name, event date as the contacts store
 * keeps it, event type (Event.TYPE_*), optional photo file. Several lines with one id are one
 * contact's several events; an empty name is a contact without a name.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

	/** One event line: id, name, date, type, photo file (each as written). */
	private final List<String[]> events = new ArrayList<String[]>();

	/** Registers a new stand-in under the contacts authority, holding the given CSV lines. */
	public static ContactsStandIn register(String... csvLines) {
		ContactsStandIn provider = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		for (String line : csvLines) {
			if (!line.isBlank() && !line.startsWith("#")) {
				provider.events.add(Arrays.copyOf(line.split(",", 5), 5));
			}
		}
		provider.events.sort(Comparator.comparingLong(event -> Long.parseLong(event[0].trim())));
		return provider;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		MatrixCursor cursor = new MatrixCursor(projection);
		if (path.get(0).equals("data")) {
			boolean eventRows = selection != null && selection.startsWith(ContactsContract.Data.MIMETYPE)
					&& Event.CONTENT_ITEM_TYPE.equals(selectionArgs[0]);
			for (String[] event : eventRows ? events : new ArrayList<String[]>()) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = column(event, projection[i]);
				}
				cursor.addRow(row);
			}
		} else if (path.get(0).equals("contacts") && path.size() >= 2) {
			String[] contact = find(path.get(1));
			if (contact == null) {
				return cursor;
			}
			if (path.size() == 2) {
				cursor.addRow(new Object[] { column(contact, projection[0]) });
			} else if (path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY) && contact[4] != null
					&& !contact[4].isBlank() && Photo.PHOTO.equals(projection[0])) {
				try {
					cursor.addRow(new Object[] { Files.readAllBytes(Paths.get(contact[4].trim())) });
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return cursor;
	}

	private String[] find(String id) {
		for (String[] event : events) {
			if (event[0].trim().equals(id)) {
				return event;
			}
		}
		return null;
	}

	private static Object column(String[] event, String name) {
		switch (name) {
		case ContactsContract.Data.CONTACT_ID:
			return Long.parseLong(event[0].trim());
		case ContactsContract.Contacts.DISPLAY_NAME:
			return event[1].isEmpty() ? null : event[1];
		case Event.START_DATE:
			return event[2];
		case Event.TYPE:
			return Integer.parseInt(event[3].trim());
		case ContactsContract.Data.MIMETYPE:
			return Event.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("No column " + name);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
