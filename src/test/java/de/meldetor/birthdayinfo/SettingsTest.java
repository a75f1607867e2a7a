/*
 * Opens BirthdayInfoConfigure as the configure screen of a widget and checks that it shows saved
 * preferences, saves changed ones on okay and returns the widget id. The licence button swaps in a
 * licence view whose okay button brings back the settings with the user's choices kept, and the
 * mail button offers a feedback mail through a chooser. Without a widget id the screen cancels and
 * closes at once.
 */
package de.meldetor.birthdayinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen, its licence screen and the feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private BirthdayInfoConfigure open(Intent intent) {
		// As on Android 7 or later, which refuses world-readable preferences.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// setup runs create, start and resume, so the views hold the loaded settings when the test
		// reads them.
		return Robolectric.buildActivity(BirthdayInfoConfigure.class, intent).setup().get();
	}

	private BirthdayInfoConfigure openForWidget(int widgetId) {
		// The widget id travels as EXTRA_APPWIDGET_ID and comes back in the result intent.
		return open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
	}

	@Test
	public void showsSavedSettingsAndOkaySavesThemAll() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE);
		// The time of day is kept as minutes since midnight: 14 * 60 + 30 = 870 stands for 14:30.
		prefs.edit().putInt(Prefs.PREFS_SHOW_DAYTYPES, 2).putInt(Prefs.PREFS_BACKGROUND, 1)
				.putInt(Prefs.PREFS_TEXT_COLOR, 3).putBoolean(Prefs.PREFS_SHOW_PICTURE, false)
				.putBoolean(Prefs.PREFS_NOTIFICATION, true).putInt(Prefs.PREFS_TIME_OF_DAY, 14 * 60 + 30).commit();
		BirthdayInfoConfigure activity = openForWidget(7);

		// Day types are offset by one, value 2 at position 1, while background and text colour sit
		// at the position equal to their value.
		assertEquals(1, ((Spinner) activity.findViewById(R.id.ConfigSpinner01)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.ConfigSpinner02)).getSelectedItemPosition());
		assertEquals(3, ((Spinner) activity.findViewById(R.id.ConfigSpinner03)).getSelectedItemPosition());
		assertFalse(((CheckBox) activity.findViewById(R.id.CheckBox01)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.CheckBox02)).isChecked());
		// The time row is shown because notifications are on.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tableRowNotification).getVisibility());
		TimePicker time = activity.findViewById(R.id.TimePicker01);
		assertEquals(14, time.getHour());
		assertEquals(30, time.getMinute());

		((Spinner) activity.findViewById(R.id.ConfigSpinner01)).setSelection(2);
		((Spinner) activity.findViewById(R.id.ConfigSpinner03)).setSelection(6);
		((CheckBox) activity.findViewById(R.id.CheckBox03)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.CheckBox04)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.CheckBox05)).setChecked(false);
		// Unchecking CheckBox05 hides the time row at once, before anything is saved.
		assertEquals(View.GONE, activity.findViewById(R.id.tableRowNotification).getVisibility());
		((CheckBox) activity.findViewById(R.id.CheckBox06)).setChecked(true);
		// 9:05 is saved as 9 * 60 + 5 = 545 minutes.
		time.setHour(9);
		time.setMinute(5);
		// Okay reads every control and writes all of them to Prefs.PREFS_NAME.
		activity.findViewById(R.id.ConfigOkayButton01).performClick();

		// Spinner position 2 is saved as day types 3, while text colour position 6 is saved as 6
		// and the untouched background keeps 1.
		assertEquals(3, prefs.getInt(Prefs.PREFS_SHOW_DAYTYPES, 0));
		assertEquals(1, prefs.getInt(Prefs.PREFS_BACKGROUND, 0));
		assertEquals(6, prefs.getInt(Prefs.PREFS_TEXT_COLOR, 0));
		assertFalse(prefs.getBoolean(Prefs.PREFS_SHOW_PICTURE, true));
		assertTrue(prefs.getBoolean(Prefs.PREFS_APPEND_AGE, false));
		assertTrue(prefs.getBoolean(Prefs.PREFS_SHOW_EVENTTYPE, false));
		assertTrue(prefs.getBoolean(Prefs.PREFS_TIMEZONECORRECT, false));
		assertFalse(prefs.getBoolean(Prefs.PREFS_NOTIFICATION, true));
		assertTrue(prefs.getBoolean(Prefs.PREFS_DEBUG_MODE, false));
		assertEquals(9 * 60 + 5, prefs.getInt(Prefs.PREFS_TIME_OF_DAY, 0));
		// Saving also switches AppInfo's debug mode on, so the test turns it off again for the
		// other tests.
		assertTrue(AppInfo.isDebugMode());
		AppInfo.setDebugMode(false);

		// Saving starts the update service, then returns RESULT_OK with widget id 7 and closes the
		// screen.
		assertEquals(UpdateService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutWidgetIdFinishesAtOnce() {
		// The intent carries no EXTRA_APPWIDGET_ID.
		BirthdayInfoConfigure activity = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));
		assertTrue(activity.isFinishing());
		// The screen closes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void licenceScreenBringsTheSettingsBackWithTheChoicesKept() {
		BirthdayInfoConfigure activity = openForWidget(3);
		((CheckBox) activity.findViewById(R.id.CheckBox03)).setChecked(true);
		((Spinner) activity.findViewById(R.id.ConfigSpinner02)).setSelection(2);
		// The licence view replaces the settings view in the same activity.
		activity.findViewById(R.id.LicenseButton01).performClick();

		// The licence text is the first child of the layout that holds the licence okay button.
		TextView licence = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.LicenseOkayButton01)
				.getParent()).getChildAt(0);
		assertEquals(activity.getString(R.string.license_text), licence.getText().toString());
		// Going back restores the settings view, with the check box and spinner as the user left
		// them.
		activity.findViewById(R.id.LicenseOkayButton01).performClick();

		assertTrue(((CheckBox) activity.findViewById(R.id.CheckBox03)).isChecked());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.ConfigSpinner02)).getSelectedItemPosition());
		// Leaving the licence does not close the screen.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void mailButtonOffersAFeedbackMail() {
		BirthdayInfoConfigure activity = openForWidget(3);
		// The feedback mail is offered through a chooser.
		activity.findViewById(R.id.MailToButton01).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Address and subject come from string resources.
		assertArrayEquals(new String[] { activity.getString(R.string.email_address) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
