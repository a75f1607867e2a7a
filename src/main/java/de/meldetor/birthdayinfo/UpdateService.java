/*
 * Refreshes the home-screen widget and optional event notifications each time the service is
 * started, then stops itself. onStartCommand calls update, which runs updateData, updateUI and
 * updateNotifications in that order. updateData loads events through a lazily created
 * ContactBirthdayManager, and the two later steps read that manager, partly through the field
 * directly. updateUI sets the shared now field before getText uses it to compute ages. All
 * settings are read from one SharedPreferences file on every call, so preference changes apply on
 * the next start.
 */
package de.meldetor.birthdayinfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class UpdateService extends Service {
	/**
	 * colors to be used for all text views.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, 0xFF111111, Color.GRAY,
			Color.WHITE };

	/**
	 * Created lazily by createBirthdayManager and released in onDestroy. The time-zone preference
	 * is read only when the manager is built, so a change to it matters only for a new instance.
	 */
	private ContactBirthdayManager birthdayManager;
	/**
	 * Set at the start of each updateUI, before the rows are built, because getText reads it to
	 * compute ages.
	 */
	private Calendar now;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (AppInfo.isDebugMode()) {
			Log.i(AppInfo.APP_NAME, "Service started");
		}
		// The whole refresh runs synchronously before stopSelf, so the service lives for one
		// refresh and each new start command repeats the cycle.
		update(getApplicationContext());
		stopSelf();
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		try {
			// Dropping the reference lets the manager and whatever it holds be collected together
			// with the service.
			if (birthdayManager != null) {
				birthdayManager = null;
			}
		} finally {
			super.onDestroy();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The manager instance is kept, so the next update reuses it after clear().
		if (birthdayManager != null) {
			birthdayManager.clear();
		}
	}

	/**
	 * Synchronized so the null check and creation happen once even if called from two threads. The
	 * time-zone flag defaults to false when unset.
	 */
	private synchronized ContactBirthdayManager createBirthdayManager(Context context) {
		if (birthdayManager == null) {
			SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
			boolean timeZoneCorrect = preferences.getBoolean(Prefs.PREFS_TIMEZONECORRECT, false);
			this.birthdayManager = new ContactBirthdayManager(context.getContentResolver(), timeZoneCorrect);
		}
		return birthdayManager;
	}

	/**
	 * Updates the next birthdays.
	 * 
	 * @param context
	 *            The current context.
	 */
	void update(Context context) {
		// Order matters: updateUI and updateNotifications read birthdayManager through the field,
		// which exists only after updateData has called createBirthdayManager.
		updateData(context);
		updateUI(context);
		updateNotifications(context);
	}

	private void updateData(Context context) {
		SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		// Falls back to 3 when unset. The value is passed unchanged to receiveBirthdays.
		int daytypes = preferences.getInt(Prefs.PREFS_SHOW_DAYTYPES, 3);
		createBirthdayManager(context).receiveBirthdays(daytypes);
	}

	private void updateNotifications(Context context) {
		SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		boolean notify = preferences.getBoolean(Prefs.PREFS_NOTIFICATION, false);
		if (notify) {
			// One notification per contact with an event in the next PREFS_NOTIFY_DAYS_AHEAD days.
			// Because the notification id is the contact's hashCode, a contact with the same
			// hashCode on the next run replaces its earlier notification.
			for (ContactInfo contact : this.birthdayManager.getBirthdaysInNextDays(Prefs.PREFS_NOTIFY_DAYS_AHEAD)) {
				createBirthdayNotification(context, contact);
			}
		}
	}

	private void updateUI(Context context) {
		// Four entries, one per text row. Rows 0 to 3 are indexed directly and null entries become
		// empty rows, so the array must have at least four slots.
		ContactInfo[] nextBirthday = createBirthdayManager(context).getNextBirthdays(4);
		this.now = Calendar.getInstance();
		int backgroundLayoutId = R.layout.birthdayinfo_widget_layout_1;
		// A stored index of 0, 1 or 2 selects layout 1, 2 or 3. Any other value keeps layout 1
		// from the line above.
		switch (getBackgroundLayout()) {
		case 0:
			backgroundLayoutId = R.layout.birthdayinfo_widget_layout_1;
			break;
		case 1:
			backgroundLayoutId = R.layout.birthdayinfo_widget_layout_2;
			break;
		case 2:
			backgroundLayoutId = R.layout.birthdayinfo_widget_layout_3;
			break;
		default:
			break;
		}
		RemoteViews updateViews = new RemoteViews(getPackageName(), backgroundLayoutId);

		// A null first entry means there are no events. The message replaces the first row, and
		// getText turns the other null rows into empty text.
		if (nextBirthday[0] == null) {
			updateViews.setTextViewText(R.id.ContactTextView01, getResources().getString(R.string.msg_no_birthdays));
		} else {
			// The first contact is passed as its own reference, so its row is styled bold.
			updateViews.setTextViewText(R.id.ContactTextView01, getText(nextBirthday[0], nextBirthday[0]));
		}
		// Null when there is no first contact or it has no URI. In that case no click target is
		// set on the row or on the image.
		PendingIntent pendingIntent = getPendingIntent(nextBirthday[0]);
		if (pendingIntent != null) {
			updateViews.setOnClickPendingIntent(R.id.ContactTextView01, pendingIntent);
		}
		int textColor = getTextColor();
		updateViews.setTextColor(R.id.ContactTextView01, textColor);

		// Each row is compared with the first contact, so every entry that falls on the same day
		// as the first is drawn bold.
		updateViews.setTextViewText(R.id.ContactTextView02, getText(nextBirthday[1], nextBirthday[0]));
		updateViews.setTextViewText(R.id.ContactTextView03, getText(nextBirthday[2], nextBirthday[0]));
		updateViews.setTextViewText(R.id.ContactTextView04, getText(nextBirthday[3], nextBirthday[0]));
		updateViews.setTextColor(R.id.ContactTextView02, textColor);
		updateViews.setTextColor(R.id.ContactTextView03, textColor);
		updateViews.setTextColor(R.id.ContactTextView04, textColor);

		List<String> invalidDates = this.birthdayManager.getInvalidDates();
		// Only the first invalid date is reported, even when the list holds several.
		if (invalidDates.size() > 0) {
			updateViews.setTextViewText(R.id.ErrorTextView04, "ERROR: invalid date '" + invalidDates.get(0) + "'");
			updateViews.setViewVisibility(R.id.ErrorTextView04, View.VISIBLE);
		} else {
			updateViews.setViewVisibility(R.id.ErrorTextView04, View.GONE);
		}

		boolean showImage = isShowImage();
		// When the image is shown, a missing contact or photo falls back through the placeholder
		// chain in getImage.
		updateViews.setViewVisibility(R.id.ImageView01, showImage ? View.VISIBLE : View.GONE);
		if (showImage) {
			updateViews.setImageViewBitmap(R.id.ImageView01, getImage(nextBirthday[0]));
			if (pendingIntent != null) {
				updateViews.setOnClickPendingIntent(R.id.ImageView01, pendingIntent);
			}
		}

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		ComponentName widgetComponentName = new ComponentName(this, BirthdayInfoProvider.class);

		Intent overviewIntent = new Intent(this, DisplayOverviewActivity.class);
		overviewIntent.setAction(Intent.ACTION_VIEW);
		// All widget ids are passed, plus the first one as the single id. When no widget exists,
		// the overview intent carries no id extras.
		int[] ids = widgetManager.getAppWidgetIds(widgetComponentName);
		if ((ids != null) && (ids.length > 0)) {
			overviewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			overviewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
		}

		// With CANCEL_CURRENT, every refresh replaces the previous intent with one carrying the
		// current ids. It fires on every tap until then.
		PendingIntent pdNextScreen = PendingIntent.getActivity(this, 0, overviewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.OverviewButtonImageView01, pdNextScreen);

		// Pushes the same views to every widget instance of BirthdayInfoProvider.
		widgetManager.updateAppWidget(widgetComponentName, updateViews);

	}

	private CharSequence getText(ContactInfo contactInfo, ContactInfo firstContactInfo) {
		if (contactInfo == null) {
			return "";
		}
		// For example, a birth date on day 5 of March, name X and inYear of 30 give "05 Mar   X
		// (30)". The month abbreviation follows the locale.
		StringBuffer buffer = new StringBuffer(60);
		buffer.append(DateFormat.format("dd MMM", contactInfo.getBirthDate()));
		buffer.append("   ");
		buffer.append(contactInfo.getDisplayName());
		// The age is appended only when the preference is on (default true) and inYear is
		// positive. A zero or negative value is left out.
		if (isAppendAge() && contactInfo.inYear(now) > 0) {
			buffer.append(" (");
			buffer.append(contactInfo.inYear(now));
			buffer.append(")");
		}
		SpannableString spannableString = new SpannableString(buffer);
		// Anniversaries are drawn in italics, and only when the event-type preference is on.
		boolean italic = contactInfo.getType() == Event.TYPE_ANNIVERSARY && isShowEventType();
		boolean bold = contactInfo.isSameDay(firstContactInfo);
		int style = Typeface.NORMAL;
		// Combines the two flags: both give BOLD_ITALIC, italic alone gives ITALIC, bold alone
		// gives BOLD, and neither gives NORMAL.
		if (italic && bold) {
			style = Typeface.BOLD_ITALIC;
		} else if (italic && !bold) {
			style = Typeface.ITALIC;
		} else if (bold) {
			style = Typeface.BOLD;
		}
		// A NORMAL style still adds a span, which renders as normal text.
		spannableString.setSpan(new StyleSpan(style), 0, buffer.length(), 0);
		return spannableString;
	}

	private void createBirthdayNotification(Context context, ContactInfo contactInfo) {
		CharSequence tickerText = getTypeOfEventText(contactInfo.getType());

		Notification notification = new Notification();
		// The post time is the event's day in the current year at the configured time of day. The
		// LED blinks green, 300 ms on and 1000 ms off.
		notification.when = calculateEventTime(contactInfo.getBirthDate());
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// FLAG_CANCEL_CURRENT replaces an earlier pending intent only when the Intent matches, and
		// the match includes the contact URI.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW,
				contactInfo.getUri()), PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = contentIntent;

		RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notify_layout);
		Bitmap photo = this.birthdayManager.getPhoto(contactInfo);
		if (photo != null) {
			remoteView.setImageViewBitmap(R.id.NotifyImageView01, photo);
			remoteView.setViewVisibility(R.id.NotifyImageView01, View.VISIBLE);
		} else {
			remoteView.setViewVisibility(R.id.NotifyImageView01, View.GONE);
		}
		remoteView.setTextViewText(R.id.NotifyTextView01, contactInfo.getDisplayName());
		remoteView.setTextViewText(R.id.NotifyTextView02, tickerText);
		remoteView.setTextViewText(R.id.NotifyTextView03,
				DateFormat.getMediumDateFormat(context).format(contactInfo.getBirthDate().getTime()));
		notification.contentView = remoteView;

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The hashCode serves as the notification id, which ties each notification to its contact.
		nm.notify(contactInfo.hashCode(), notification);
	}

	/**
	 * Calculate the date and time for an event that occurs on the birthday in the current year, offset by the
	 * preference prefs.time_of_day.
	 * 
	 * @param calendar
	 *            the birthdate. The year will be ignored
	 * @return The time of the event in milliseconds.
	 */
	private long calculateEventTime(Calendar calendar) {
		// Starts from the current time, so the year is the current one. Milliseconds are not reset
		// and carry over from now.
		Calendar calNow = GregorianCalendar.getInstance();
		calNow.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		calNow.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
		calNow.set(Calendar.HOUR_OF_DAY, 0);
		calNow.set(Calendar.MINUTE, 0);
		calNow.set(Calendar.SECOND, 0);
		long timeinMillis = calNow.getTimeInMillis();
		SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		int timeOfDay = preferences.getInt(Prefs.PREFS_TIME_OF_DAY, 540);
		// The long literal keeps the multiplication in long arithmetic. For example, the default
		// of 540 minutes adds 540 × 60000 = 32,400,000 ms, which is 09:00 on the event day.
		timeinMillis += timeOfDay * 60000L;
		return timeinMillis;
	}

	private CharSequence getTypeOfEventText(int type) {
		CharSequence kindOfEvent;
		// Birthdays and anniversaries have their own text; every other type shows the generic one.
		switch (type) {
		case Event.TYPE_BIRTHDAY:
			kindOfEvent = getResources().getText(R.string.birthday);
			break;
		case Event.TYPE_ANNIVERSARY:
			kindOfEvent = getResources().getText(R.string.anniversary);
			break;
		default:
			kindOfEvent = getResources().getText(R.string.other_event);
			break;
		}
		return kindOfEvent;
	}

	private PendingIntent getPendingIntent(ContactInfo contactInfo) {
		PendingIntent pendingIntent = null;
		// Returns null when there is no contact or no URI, and callers then skip setting a click
		// target.
		if ((contactInfo != null) && (contactInfo.getUri() != null)) {
			// Opens the contact when clicked
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(Intent.ACTION_VIEW,
					contactInfo.getUri()), PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return pendingIntent;
	}

	/**
	 * Gets the image from the next to display contact. If no photo for the contact is available, a default placeholder
	 * is provided.
	 * 
	 * @param contactInfo
	 *            The contact to display.
	 * 
	 * @return The photo for the current contact or a default placeholder bitmap.
	 */
	private Bitmap getImage(ContactInfo contactInfo) {
		Bitmap bitmap = null;
		if (contactInfo != null) {
			bitmap = this.birthdayManager.getPhoto(contactInfo);
		}
		// Fallback order: the contact's photo, then the app's contact picture, then the platform's
		// report image, then the app icon. Each step is tried only when the previous decode gave
		// null.
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_report_image);
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		return bitmap;
	}

	private boolean isShowEventType() {
		SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		return preferences.getBoolean(Prefs.PREFS_SHOW_EVENTTYPE, false);
	}

	private boolean isAppendAge() {
		SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		return preferences.getBoolean(Prefs.PREFS_APPEND_AGE, true);
	}

	/**
	 * Decides whether to show an image for the next contact.
	 * 
	 * @return True if an image is to shown. False otherwise.
	 */
	private boolean isShowImage() {
		SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		return preferences.getBoolean(Prefs.PREFS_SHOW_PICTURE, true);
	}

	/**
	 * Get the index of the background layout to be used.
	 * 
	 * @return The index of the background layout to be used.
	 */
	private int getBackgroundLayout() {
		SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		return preferences.getInt(Prefs.PREFS_BACKGROUND, 0);
	}

	/**
	 * Gets the preferred color for all text views.
	 * 
	 * @return The selected color.
	 */
	private int getTextColor() {
		SharedPreferences preferences = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		int textColor = preferences.getInt(Prefs.PREFS_TEXT_COLOR, 0);
		// A stored index outside COLORS, such as -1 or 7, falls back to index 0, which is red.
		if ((textColor < 0) || (textColor >= COLORS.length)) {
			textColor = 0;
		}
		return COLORS[textColor];
	}

}
