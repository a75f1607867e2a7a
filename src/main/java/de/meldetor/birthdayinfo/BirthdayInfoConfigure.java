/*
 * Lets the user configure the widget by loading stored preferences into spinners, checkboxes and a
 * time picker, then writing them back to the shared preferences. setUpUI builds the form, fills it
 * through readConfig and takes the widget id from the launching intent. The result stays canceled
 * unless save runs, which returns the id with RESULT_OK. save, showLicense and mailTo each first
 * persist the form through updateConfig. The license screen replaces the content view, and its
 * button calls setUpUI again, which rereads the values just saved.
 */
package de.meldetor.birthdayinfo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

/**
 * Configuration activity for Birthday Info Widget.
 */
public class BirthdayInfoConfigure extends Activity {
	/**
	 * Stays invalid until setUpUI reads it from the launching intent; save hands it back to the
	 * widget host in the result intent.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpUI();
	}

	/**
	 * Runs on creation and again when leaving the license screen, so every view lookup and
	 * listener must be redone here after setContentView.
	 */
	void setUpUI() {
		// Set first so that backing out, or finishing for a missing id, reports a canceled
		// configuration to the host.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.birthdayinfo_configure_layout);
		Spinner spinnerDaytypes = findViewById(R.id.ConfigSpinner01);
		ArrayAdapter<CharSequence> adapterDaytypes = ArrayAdapter.createFromResource(this, R.array.daytypes_array, android.R.layout.simple_spinner_item);
		adapterDaytypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDaytypes.setAdapter(adapterDaytypes);

		Spinner spinnerBackground = findViewById(R.id.ConfigSpinner02);
		ArrayAdapter<CharSequence> adapterBackground = ArrayAdapter.createFromResource(this, R.array.widgetframe_array, android.R.layout.simple_spinner_item);
		adapterBackground.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerBackground.setAdapter(adapterBackground);

		Spinner spinnerTextColor = findViewById(R.id.ConfigSpinner03);
		ArrayAdapter<CharSequence> adapterTextColor = ArrayAdapter.createFromResource(this, R.array.colors_array, android.R.layout.simple_spinner_item);
		adapterTextColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTextColor.setAdapter(adapterTextColor);

		CheckBox checkBoxNotification = findViewById(R.id.CheckBox05);
		// Keeps the notification row visible only while the box is checked; readConfig sets the
		// initial visibility itself.
		checkBoxNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0, boolean toggle) {
				View view = findViewById(R.id.tableRowNotification);
				view.setVisibility(toggle ? View.VISIBLE : View.GONE);
			}
		});

		Button okayButton = findViewById(R.id.ConfigOkayButton01);
		okayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BirthdayInfoConfigure.this.save();
			}
		});

		Button mailButton = findViewById(R.id.MailToButton01);
		mailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BirthdayInfoConfigure.this.mailTo();
			}
		});

		Button licenseButton = findViewById(R.id.LicenseButton01);
		licenseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BirthdayInfoConfigure.this.showLicense();
			}
		});

		// Must follow the adapter setup, because readConfig selects spinner positions within the
		// arrays just loaded.
		readConfig();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras or without an id the activity finishes immediately, still with the
		// canceled result.
		if (extras != null)
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();
	}

	/**
	 * updateConfig commits before UpdateService is started, so the service reads the new settings.
	 */
	public void save() {
		if (AppInfo.isDebugMode())
			Log.i(AppInfo.APP_NAME, "Saved configuration");
		updateConfig();
		startService(new Intent(this, UpdateService.class));
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	public void showLicense() {
		// Saved first because returning through setUpUI rebuilds the form from preferences, which
		// would otherwise drop unsaved edits.
		updateConfig();

		setContentView(R.layout.birthdayinfo_license_layout);
		Button licenseButton = findViewById(R.id.LicenseOkayButton01);
		licenseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setUpUI();
			}
		});
	}

	public void mailTo() {
		// Also saves the form, then offers a chooser of apps that can send plain text, with
		// recipient and subject taken from string resources.
		updateConfig();
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_address) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
		startActivity(Intent.createChooser(emailIntent, getString(R.string.mailto)));
	}

	@SuppressWarnings("deprecation")
	private void readConfig() {
		// Keys that were never stored fall back to these defaults: picture and age shown, every
		// other checkbox off, first spinner entries.
		SharedPreferences prefs = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE);
		Spinner spinnerBackground = findViewById(R.id.ConfigSpinner02);
		spinnerBackground.setSelection(prefs.getInt(Prefs.PREFS_BACKGROUND, 0));

		Spinner spinnerTextColor = findViewById(R.id.ConfigSpinner03);
		spinnerTextColor.setSelection(prefs.getInt(Prefs.PREFS_TEXT_COLOR, 0));

		CheckBox checkBoxPicture = findViewById(R.id.CheckBox01);
		checkBoxPicture.setChecked(prefs.getBoolean(Prefs.PREFS_SHOW_PICTURE, true));

		CheckBox checkBoxAge = findViewById(R.id.CheckBox02);
		checkBoxAge.setChecked(prefs.getBoolean(Prefs.PREFS_APPEND_AGE, true));

		CheckBox checkBoxType = findViewById(R.id.CheckBox03);
		checkBoxType.setChecked(prefs.getBoolean(Prefs.PREFS_SHOW_EVENTTYPE, false));

		CheckBox checkBoxTimezone = findViewById(R.id.CheckBox04);
		checkBoxTimezone.setChecked(prefs.getBoolean(Prefs.PREFS_TIMEZONECORRECT, false));

		CheckBox checkBoxNotification = findViewById(R.id.CheckBox05);
		boolean isNotification = prefs.getBoolean(Prefs.PREFS_NOTIFICATION, false);
		checkBoxNotification.setChecked(isNotification);
		// Set directly because setChecked fires the listener only when the checked state actually
		// changes.
		View notifyView = findViewById(R.id.tableRowNotification);
		notifyView.setVisibility(isNotification ? View.VISIBLE : View.GONE);

		CheckBox checkBoxDebug = findViewById(R.id.CheckBox06);
		checkBoxDebug.setChecked(prefs.getBoolean(Prefs.PREFS_DEBUG_MODE, false));

		TimePicker timePicker = findViewById(R.id.TimePicker01);
		timePicker.setIs24HourView(true);
		// Stored as minutes since midnight; the default 540 gives 09:00, and a stored 615 gives
		// hour 10, minute 15.
		int minutes = prefs.getInt(Prefs.PREFS_TIME_OF_DAY, 9 * 60);
		timePicker.setCurrentHour(minutes / 60);
		timePicker.setCurrentMinute(minutes % 60);

		Spinner spinnerDaytypes = findViewById(R.id.ConfigSpinner01);
		// Maps the stored bitmask back to a spinner position: the birthday constant to 0, the
		// anniversary constant to 1, and 3 (both bits) to 2. Any other value, such as 0, leaves
		// position 0.
		int showDaytypeSelection = 0;
		// This assumes the shown types are actually also the only existing types.
		switch (prefs.getInt(Prefs.PREFS_SHOW_DAYTYPES, 3)) {
		case Prefs.DAYTYPE_BIRTHDAY:
			showDaytypeSelection = 0;
			break;
		case Prefs.DAYTYPE_ANNIVERSITY:
			showDaytypeSelection = 1;
			break;
		case 3: // all
			showDaytypeSelection = 2;
			break;
		}
		spinnerDaytypes.setSelection(showDaytypeSelection);
	}

	/**
	 * Reads every control, then writes all values through one editor, so the keys match the ones
	 * readConfig reads.
	 */
	private void updateConfig() {
		Spinner spinnerBackground = findViewById(R.id.ConfigSpinner02);
		int imageBackground = spinnerBackground.getSelectedItemPosition();

		Spinner spinnerTextColor = findViewById(R.id.ConfigSpinner03);
		int textColor = spinnerTextColor.getSelectedItemPosition();

		CheckBox checkBoxPicture = findViewById(R.id.CheckBox01);
		boolean showPicture = checkBoxPicture.isChecked();

		Spinner spinnerDaytypes = findViewById(R.id.ConfigSpinner01);
		// Bitmask: 1 = birthdays, 2 = anniversaries
		int showDaytypes = 0;
		// Inverse of the mapping in readConfig; position 2 stores 3, both bits set, which
		// readConfig turns back into position 2.
		switch (spinnerDaytypes.getSelectedItemPosition()) {
		case 0:
			showDaytypes |= Prefs.DAYTYPE_BIRTHDAY;
			break;
		case 1:
			showDaytypes |= Prefs.DAYTYPE_ANNIVERSITY;
			break;
		case 2:
			showDaytypes |= 3;
			break;
		}

		CheckBox checkBoxAge = findViewById(R.id.CheckBox02);
		boolean appendAge = checkBoxAge.isChecked();

		CheckBox checkBoxType = findViewById(R.id.CheckBox03);
		boolean showType = checkBoxType.isChecked();

		CheckBox checkBoxTimezone = findViewById(R.id.CheckBox04);
		boolean correctTimezone = checkBoxTimezone.isChecked();

		CheckBox checkBoxNotification = findViewById(R.id.CheckBox05);
		boolean notification = checkBoxNotification.isChecked();

		CheckBox checkBoxDebug = findViewById(R.id.CheckBox06);
		boolean debug = checkBoxDebug.isChecked();

		TimePicker timePicker = findViewById(R.id.TimePicker01);
		// Same encoding readConfig decodes, e.g. 10:15 becomes 10 * 60 + 15 = 615.
		int timeOfDay = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();

		SharedPreferences.Editor prefs = getSharedPreferences(Prefs.PREFS_NAME, MODE_PRIVATE).edit();
		try {
			prefs.putBoolean(Prefs.PREFS_SHOW_PICTURE, showPicture);
			prefs.putInt(Prefs.PREFS_SHOW_DAYTYPES, showDaytypes);
			prefs.putBoolean(Prefs.PREFS_APPEND_AGE, appendAge);
			prefs.putInt(Prefs.PREFS_BACKGROUND, imageBackground);
			prefs.putInt(Prefs.PREFS_TEXT_COLOR, textColor);
			prefs.putBoolean(Prefs.PREFS_SHOW_EVENTTYPE, showType);
			prefs.putBoolean(Prefs.PREFS_TIMEZONECORRECT, correctTimezone);
			prefs.putBoolean(Prefs.PREFS_NOTIFICATION, notification);
			prefs.putInt(Prefs.PREFS_TIME_OF_DAY, timeOfDay);
			prefs.putBoolean(Prefs.PREFS_DEBUG_MODE, debug);
			// Updates the in-process flag at once, so logging elsewhere follows the checkbox
			// without rereading preferences.
			AppInfo.setDebugMode(debug);
		} finally {
			// In the finally block, so the values put so far are stored even if a later put
			// throws; commit writes synchronously before returning.
			prefs.commit();
		}
	}
}
