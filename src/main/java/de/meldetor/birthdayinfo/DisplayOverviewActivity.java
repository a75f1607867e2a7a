/*
 * Shows a scrollable list of contacts' birthdays and other contact events, opened either from a
 * home-screen widget or from the launcher. onCreate reads widget ids from the launching intent and
 * loads events through ContactBirthdayManager using the saved preferences. It then hands the
 * resulting list to an inner adapter that renders each row's name, event label and date. The ids
 * kept in appWidgetIds decide whether the configure menu item is shown and whether pressing Back
 * broadcasts a widget refresh. Tapping a row opens that contact, and the options menu offers
 * configuration, an FAQ page (or a debug e-mail in debug mode) and quitting.
 */
package de.meldetor.birthdayinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DisplayOverviewActivity extends Activity implements
		AdapterView.OnItemClickListener, OnClickListener {

	/**
	 * Created in onCreate and queried again by the click, menu and debug handlers, so those
	 * handlers depend on onCreate having run first.
	 */
	private ContactBirthdayManager contactManager;
	/**
	 * Ids of the widgets that launched this screen; stays null when the screen is opened without
	 * widget extras, for example from the launcher.
	 */
	private int[] appWidgetIds;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.overview_menu, menu);
		// configuration is only possible when started from a widget
		boolean enable = (appWidgetIds != null && appWidgetIds.length > 0);
		menu.findItem(R.id.item_configure).setVisible(enable);
		menu.findItem(R.id.item_configure).setEnabled(enable);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 when the key is absent, and 0 equals INVALID_APPWIDGET_ID, so a
			// missing extra leaves appWidgetIds null.
			int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				appWidgetIds = new int[] { widgetId };
			}
			int[] widgetIds = extras
					.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			// An id array takes precedence over the single id: with id 5 and ids {5, 7} the field
			// ends up as {5, 7}.
			if (widgetIds != null && widgetIds.length > 0) {
				appWidgetIds = widgetIds;
			}
		}

		// The window feature must be requested before setContentView, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.birthdayinfo_overview_layout);

		// Loading runs synchronously on this thread between showing and hiding the spinner.
		setProgressBarIndeterminateVisibility(true);
		SharedPreferences sp = getSharedPreferences(Prefs.PREFS_NAME,
				Context.MODE_PRIVATE);
		boolean timezoneCorrect = sp.getBoolean(Prefs.PREFS_TIMEZONECORRECT,
				false);
		contactManager = new ContactBirthdayManager(getContentResolver(),
				timezoneCorrect);
		// The default 3 is DAYTYPE_BIRTHDAY (1) plus DAYTYPE_ANNIVERSITY (2).
		int daytypes = sp.getInt(Prefs.PREFS_SHOW_DAYTYPES, 3);
		contactManager.receiveBirthdays(daytypes);
		ContactInfo[] nextBirthday = contactManager.getNextBirthdays(1);
		List<ContactInfo> birthdays = contactManager.getBirthdays();

		TextView numberTextView = findViewById(R.id.OverViewTextViewNumber01);
		numberTextView.setText(String.format(getString(R.string.contacts_found),
				birthdays.size()));

		setProgressBarIndeterminateVisibility(false);

		ListView listView = findViewById(R.id.OverviewListView01);
		MyBirthdayListAdapter listAdapter = new MyBirthdayListAdapter(birthdays);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		// scroll to the next upcoming birthday
		if (nextBirthday[0] != null) {
			// indexOf relies on ContactInfo equality; a result of -1 leaves the list scrolled to
			// its top.
			int pos = birthdays.indexOf(nextBirthday[0]);
			if (pos >= 0) {
				listView.setSelection(pos);
			}
		}

		final String action = getIntent().getAction();
		// When launched from the launcher rather than from a widget, the screen shows a warning
		// whose Cancel button calls onClick, which finishes the activity.
		if (Intent.ACTION_MAIN.equals(action)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.warn_no_app_message);
			builder.setNegativeButton(R.string.cancel, this);
			builder.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The position is resolved through getBirthdays(), so this relies on that call listing
		// entries in the same order as the list given to the adapter in onCreate; contacts without
		// a URI are ignored.
		ContactInfo contactInfo = contactManager.getBirthdays().get(pos);
		if (contactInfo.getUri() != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, contactInfo.getUri());
			startActivity(i);
		}
	}

	@Override
	public void onBackPressed() {
		// let the widgets refresh when leaving
		if ((appWidgetIds != null) && (appWidgetIds.length > 0)) {
			// Explicit intent to BirthdayInfoProvider that carries every stored id, plus the first
			// id as the single-id extra.
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
					null, this, BirthdayInfoProvider.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetIds[0]);
			sendBroadcast(intent);
		}
		// finish() is called directly instead of super.onBackPressed().
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.item_configure:
			configure();
			break;
		case R.id.item_faq:
			if (AppInfo.isDebugMode()) {
				sendContactDebugInfo();
			} else {
				showFaq();
			}
			break;
		case R.id.item_quit:
			finish();
			break;
		default:
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	private void sendContactDebugInfo() {
		List<ContactInfo> contacts = contactManager.getBirthdays();
		// Initial capacity guesses 200 characters per contact; the buffer grows if that is
		// exceeded.
		StringBuffer sb = new StringBuffer(contacts.size() * 200);
		// The header records the default time zone id and its raw UTC offset in milliseconds.
		sb.append("TS="
				+ TimeZone.getDefault().getID()
				+ ","
				+ TimeZone.getDefault()
						.getRawOffset());
		for (ContactInfo contactInfo : contacts) {
			// One line per contact: debug info, event type and birth date as epoch milliseconds,
			// joined with '='.
			sb.append(contactInfo.getDebugInfo() + "=" + contactInfo.getType()
					+ "=" + contactInfo.getBirthDate().getTime());
			sb.append("\n");
		}
		sb.append("InvalidDates");
		for (String info : contactManager.getInvalidDates()) {
			sb.append(info);
			sb.append("\n");
		}
		// The report is sent as a plain-text ACTION_SEND through a chooser, so the user picks the
		// mail app and can still cancel.
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.email_address) });
		email.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.feedback_subject));

		email.putExtra(Intent.EXTRA_TEXT, sb.toString());

		startActivity(Intent.createChooser(email, getString(R.string.mailto)));
	}

	private void configure() {
		Intent intent = new Intent(
				AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, this,
				BirthdayInfoConfigure.class);

		// Without widget ids the configure screen starts with no widget extras.
		if ((appWidgetIds != null) && (appWidgetIds.length > 0)) {
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetIds[0]);
		}
		startActivity(intent);
	}

	private void showFaq() {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.url_faq)));
		startActivity(viewIntent);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

	private class MyBirthdayListAdapter extends BaseAdapter {

		private List<ContactInfo> contacts;

		public MyBirthdayListAdapter(List<ContactInfo> contacts) {
			this.contacts = contacts;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the ListView supplies one and inflates a new row
			// only otherwise.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(DisplayOverviewActivity.this);
				convertView = inflater.inflate(R.layout.listview_contact_view,
						null);
			}

			ContactInfo contactInfo = contacts.get(position);

			TextView textViewName = convertView
					.findViewById(R.id.TextViewOverviewName);
			int inYear = contactInfo.inYear(Calendar.getInstance());
			// A positive inYear is appended in parentheses, so 30 gives "Name (30)"; zero or a
			// negative value shows the name alone.
			if (inYear > 0) {
				textViewName.setText(contactInfo.getDisplayName() + " (" + inYear + ")");
			} else {
				textViewName.setText(contactInfo.getDisplayName());
			}
			
			TextView textViewBirthLabel = convertView
					.findViewById(R.id.TextViewOverviewBirthLabel);
			switch (contactInfo.getType()) {
				case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
					textViewBirthLabel.setText(DisplayOverviewActivity.this.getResources().getText(R.string.anniversary));
					break;
				case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
					textViewBirthLabel.setText(DisplayOverviewActivity.this.getResources().getText(R.string.birthday));
					break;
				default:
					textViewBirthLabel.setText(DisplayOverviewActivity.this.getResources().getText(R.string.other_event));
					break;
			}
			// In debug mode the event label is replaced with the contact's debug info in angle
			// brackets.
			if (AppInfo.isDebugMode()) {
				textViewBirthLabel.setText("<"+contactInfo.getDebugInfo() + ">");
			}

			TextView textViewBdate = convertView
					.findViewById(R.id.TextViewOverviewBirthday);
			// Formats the date with the device's locale-dependent long date format.
			textViewBdate.setText(DateFormat.getLongDateFormat(DisplayOverviewActivity.this)
					.format(contactInfo.getBirthDate().getTime()));

			return convertView;
		}

	}

}
