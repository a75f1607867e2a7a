/*
 * Places a widget through HomeScreen.placeWidget after registering contacts and preferences, then
 * checks the widget's rows, colours, background and picture, the intents its clicks start, the
 * notifications for coming events and how contact changes restart UpdateService. Contacts come as
 * CSV lines of id, name, stored date, event type and optional photo file. Dates are set relative
 * to today, so each expected value is computed from the same offsets.
 */
package de.meldetor.birthdayinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import host.ContactsStandIn;
import host.HomeScreen;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The widget, its clicks, the notifications and contact changes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Photo lines point at this image file, which the contacts provider returns as the contact's
	 * photo bytes.
	 */
	private static final String PHOTO = "src/main/res/drawable/icon.png";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The four text rows, top to bottom.
	 */
	private final int[] rows = { R.id.ContactTextView01, R.id.ContactTextView02, R.id.ContactTextView03,
			R.id.ContactTextView04 };

	private static String row(int daysFromToday, int age, String name) {
		// A row shows day and short month of the stored date, three spaces, then the name and the
		// age reached at this occurrence; row(1, 28, "Clara") gives tomorrow's day and month
		// followed by "   Clara (28)".
		return DateFormat.format("dd MMM", Events.day(daysFromToday, age)) + "   " + name + " (" + age + ")";
	}

	private static int style(TextView view) {
		StyleSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), StyleSpan.class);
		// Only the first span is checked, so each row is expected to carry one style span.
		return spans[0].getStyle();
	}

	@Test
	public void showsTheNextFourEventsInTheChosenStyle() {
		// Event type display on, text colour 2 and background 1.
		app.getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(Prefs.PREFS_SHOW_EVENTTYPE, true)
				.putInt(Prefs.PREFS_TEXT_COLOR, 2).putInt(Prefs.PREFS_BACKGROUND, 1).commit();
		// Five events for four rows: Anna and Ben today, then Clara, David and Eva on the next
		// three days, so Eva drops off.
		ContactsStandIn.register("1,Anna," + Events.date(0, 20) + ",3", "2,Ben," + Events.date(0, 24) + ",1," + PHOTO,
				"3,Clara," + Events.date(1, 28) + ",3", "4,David," + Events.date(2, 32) + ",1",
				"5,Eva," + Events.date(3, 36) + ",3");
		View widget = HomeScreen.placeWidget(app);

		// Of the two events today, Ben is listed before Anna.
		String[] expected = { row(0, 24, "Ben"), row(0, 20, "Anna"), row(1, 28, "Clara"), row(2, 32, "David") };
		// Bold marks today's events and italic marks anniversaries: Ben is both, Anna only bold,
		// Clara plain, David only italic.
		int[] styles = { Typeface.BOLD_ITALIC, Typeface.BOLD, Typeface.NORMAL, Typeface.ITALIC };
		for (int i = 0; i < 4; i++) {
			TextView view = widget.findViewById(rows[i]);
			assertEquals(expected[i], view.getText().toString());
			assertEquals(styles[i], style(view));
			// Text colour setting 2 gives blue on every row.
			assertEquals(Color.BLUE, view.getCurrentTextColor());
		}
		assertEquals(0xFFFFF8E1, ((GradientDrawable) widget.getBackground()).getColor().getDefaultColor());
		assertEquals(View.GONE, widget.findViewById(R.id.ErrorTextView04).getVisibility());
		ImageView image = widget.findViewById(R.id.ImageView01);
		// The picture is the first row's contact photo, Ben's, decoded from the image file.
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void showsNoBirthdaysAndTheErrorLineForAnUnreadableDate() {
		// A single contact whose date cannot be read.
		ContactsStandIn.register("7,Greta,not a date,3");
		View widget = HomeScreen.placeWidget(app);

		// The first row says there are no birthdays and the next stays empty.
		assertEquals(app.getString(R.string.msg_no_birthdays), ((TextView) widget.findViewById(rows[0])).getText().toString());
		assertEquals("", ((TextView) widget.findViewById(rows[1])).getText().toString());
		TextView error = widget.findViewById(R.id.ErrorTextView04);
		assertEquals(View.VISIBLE, error.getVisibility());
		// The error line quotes the unreadable date.
		assertEquals("ERROR: invalid date 'not a date'", error.getText().toString());
		// Here the first row is red and the background differs from the one set by background 1
		// above.
		assertEquals(Color.RED, ((TextView) widget.findViewById(rows[0])).getCurrentTextColor());
		assertEquals(0xFFE0E0E0, ((GradientDrawable) widget.getBackground()).getColor().getDefaultColor());
		ImageView placeholder = widget.findViewById(R.id.ImageView01);
		// With no contact to show, the picture is 64 pixels wide, unlike the 48-pixel photo above.
		assertEquals(64, ((BitmapDrawable) placeholder.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void rowAndImageOpenTheContactAndTheButtonOpensTheOverview() {
		ContactsStandIn.register("1,Anna," + Events.date(1, 20) + ",3");
		View widget = HomeScreen.placeWidget(app);

		for (int id : new int[] { R.id.ContactTextView01, R.id.ImageView01 }) {
			// Both the first row and the picture open the first listed contact.
			widget.findViewById(id).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(contactUri("1"), open.getData());
		}
		// Tapping twice checks that the button still works after its first use.
		for (int tap = 0; tap < 2; tap++) {
			widget.findViewById(R.id.OverviewButtonImageView01).performClick();
			Intent overview = shadowOf(app).getNextStartedActivity();
			assertEquals(DisplayOverviewActivity.class.getName(), overview.getComponent().getClassName());
			// The overview receives the id of the one placed widget.
			assertArrayEquals(new int[] { 1 }, overview.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		}
	}

	private static android.net.Uri contactUri(String id) {
		return android.net.Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
	}

	@Test
	public void notifiesEachEventOfTheNextHundredDaysAtTheChosenTime() {
		// Notifications on at 10:15, stored as 10 * 60 + 15 = 615 minutes.
		app.getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(Prefs.PREFS_NOTIFICATION, true)
				.putInt(Prefs.PREFS_TIME_OF_DAY, 10 * 60 + 15).commit();
		// Anna in 5 days falls inside the hundred-day window, Ben in 150 days outside, and Clara's
		// day has passed.
		ContactsStandIn.register("1,Anna," + Events.date(5, 20) + ",3," + PHOTO, "2,Ben," + Events.date(150, 20) + ",3",
				"3,Clara," + Events.date(-10, 20) + ",3");
		HomeScreen.placeWidget(app);

		List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		// Only Anna is notified.
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		// The expected time is this year's copy of Anna's day at 10:15:00; milliseconds are left
		// as they are, hence the one-second margin.
		Calendar at = Calendar.getInstance();
		at.set(Calendar.MONTH, Events.day(5, 0).get(Calendar.MONTH));
		at.set(Calendar.DAY_OF_MONTH, Events.day(5, 0).get(Calendar.DAY_OF_MONTH));
		at.set(Calendar.HOUR_OF_DAY, 10);
		at.set(Calendar.MINUTE, 15);
		at.set(Calendar.SECOND, 0);
		assertTrue(Math.abs(at.getTimeInMillis() - notification.when) < 1000);

		// The custom view is inflated to check its contents.
		View view = notification.contentView.apply(app, null);
		// The photo view is visible because Anna has a photo.
		assertEquals(View.VISIBLE, view.findViewById(R.id.NotifyImageView01).getVisibility());
		assertEquals("Anna", ((TextView) view.findViewById(R.id.NotifyTextView01)).getText().toString());
		assertEquals(app.getString(R.string.birthday), ((TextView) view.findViewById(R.id.NotifyTextView02)).getText().toString());
		// The date shown is the stored date, 20 years back, in medium format.
		assertEquals(DateFormat.getMediumDateFormat(app).format(Events.day(5, 20).getTime()),
				((TextView) view.findViewById(R.id.NotifyTextView03)).getText().toString());
		assertEquals(contactUri("1"), shadowOf(notification.contentIntent).getSavedIntent().getData());
	}

	@Test
	public void contactChangesRestartTheServiceAtMostOnceAMinuteUntilTheLastWidgetGoes() {
		ContactsStandIn.register("1,Anna," + Events.date(1, 20) + ",3");
		HomeScreen.placeWidget(app);
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// Placing the widget registers exactly one observer on the contacts data URI.
		assertEquals(1, resolver.getContentObservers(ContactsContract.Data.CONTENT_URI).size());

		app.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
		// The first change starts the update service.
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		app.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
		// A second change within the same minute starts nothing.
		assertNull(shadowOf(app).getNextStartedService());

		// Android hands each broadcast to a new receiver instance.
		new BirthdayInfoProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// A fresh provider instance removes the observer and stops the service, so unregistering
		// does not rely on the instance that registered it.
		assertTrue(resolver.getContentObservers(ContactsContract.Data.CONTENT_URI).isEmpty());
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
