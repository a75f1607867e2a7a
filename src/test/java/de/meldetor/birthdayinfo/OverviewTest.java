/*
 * Drives DisplayOverviewActivity through Robolectric over three registered contacts: a birthday
 * two months past, an anniversary in three days and a birthday in forty days. Tests open it either
 * as from a widget, with an ACTION_VIEW intent carrying widget ids 1 and 2, or as from the
 * launcher with ACTION_MAIN, then check the list, the intents it starts, the menu and the back
 * key. Debug mode is switched off after each test so one that turns it on leaves the others
 * unaffected.
 */
package de.meldetor.birthdayinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import host.ContactsStandIn;
import host.HomeScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The overview list, its menu and its back key. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void contacts() {
		// Ben's anniversary in three days is the nearest coming event, which the list test relies
		// on; Anna's lies 60 days back.
		ContactsStandIn.register("1,Anna," + Events.date(-60, 20) + ",3", "2,Ben," + Events.date(3, 24) + ",1",
				"3,Clara," + Events.date(40, 28) + ",3");
	}

	@After
	public void debugOff() {
		AppInfo.setDebugMode(false);
	}

	/**
	 * setClass keeps the caller's action and extras while pointing the intent at the activity;
	 * setup runs it through create, start and resume.
	 */
	private DisplayOverviewActivity open(Intent intent) {
		return Robolectric.buildActivity(DisplayOverviewActivity.class, intent.setClass(app, DisplayOverviewActivity.class))
				.setup().get();
	}

	private DisplayOverviewActivity openFromWidget() {
		// Only this path carries EXTRA_APPWIDGET_IDS; the menu test relies on the first id, 1,
		// being the one configured.
		return open(new Intent(Intent.ACTION_VIEW).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1, 2 }));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEveryEventScrolledToTheNextAndOpensTheTappedContact() {
		DisplayOverviewActivity activity = openFromWidget();
		// The count line reports all three contacts.
		assertEquals(activity.getString(R.string.contacts_found, 3), text(activity.getWindow().getDecorView(),
				R.id.OverViewTextViewNumber01));

		ListView list = activity.findViewById(R.id.OverviewListView01);
		// In touch mode the list keeps the position it was scrolled to here.
		int next = ReflectionHelpers.getField(list, "mResurrectToPosition");
		// The adapter builds the row at the position the list was scrolled to, the nearest coming
		// event.
		View row = list.getAdapter().getView(next, null, list);
		// The age is the one reached at this occurrence, 24, and the date shown is the stored
		// original date in long format.
		assertEquals("Ben (24)", text(row, R.id.TextViewOverviewName));
		assertEquals(activity.getString(R.string.anniversary), text(row, R.id.TextViewOverviewBirthLabel));
		assertEquals(DateFormat.getLongDateFormat(activity).format(Events.day(3, 24).getTime()),
				text(row, R.id.TextViewOverviewBirthday));

		// Tapping opens the contact by the id from the first CSV column.
		list.performItemClick(row, next, next);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2"), open.getData());
	}

	@Test
	public void fromTheLauncherANoticeWhoseButtonClosesTheScreen() {
		// From the launcher a notice is shown and the screen stays open until its button is
		// pressed.
		DisplayOverviewActivity activity = open(new Intent(Intent.ACTION_MAIN));
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.warn_no_app_message), shadowOf(notice).getMessage().toString());
		assertFalse(activity.isFinishing());
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The finish goes through the main looper, so it is idled before checking.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuConfiguresTheWidgetsOpensTheFaqAndQuits() {
		RoboMenu menu = new RoboMenu(app);
		open(new Intent(Intent.ACTION_MAIN)).onCreateOptionsMenu(menu);
		// Without widget ids the configure item is hidden.
		assertFalse(menu.findItem(R.id.item_configure).isVisible());

		DisplayOverviewActivity activity = openFromWidget();
		menu = new RoboMenu(app);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.item_configure).isVisible());
		activity.onOptionsItemSelected(menu.findItem(R.id.item_configure));
		Intent configure = shadowOf(activity).getNextStartedActivity();
		assertEquals(BirthdayInfoConfigure.class.getName(), configure.getComponent().getClassName());
		// The first of the two widget ids is handed to the settings screen.
		assertEquals(1, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		activity.onOptionsItemSelected(menu.findItem(R.id.item_faq));
		assertEquals(Uri.parse(activity.getString(R.string.url_faq)), shadowOf(activity).getNextStartedActivity().getData());

		// Quit finishes the screen.
		activity.onOptionsItemSelected(menu.findItem(R.id.item_quit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inDebugModeTheFaqItemMailsEveryContactsDebugData() {
		// In debug mode the FAQ item sends mail instead of opening the FAQ page.
		AppInfo.setDebugMode(true);
		DisplayOverviewActivity activity = openFromWidget();
		RoboMenu menu = new RoboMenu(app);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.item_faq));

		// The mail itself is the EXTRA_INTENT of the started intent.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		for (String date : new String[] { Events.date(-60, 20), Events.date(3, 24), Events.date(40, 28) }) {
			// Each stored date must appear followed by an equals sign; the whole text is the
			// failure message.
			assertTrue(text, text.contains(date + "="));
		}
	}

	@Test
	public void backAsksTheWidgetsToRefresh() {
		// With a widget placed, the update broadcast leads on to the service start checked below.
		HomeScreen.placeWidget(app);
		openFromWidget().onBackPressed();

		// Taking the last broadcast passes over anything sent while placing the widget.
		Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		// The refresh is addressed to the ids the overview was opened with.
		assertArrayEquals(new int[] { 1, 2 }, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		// The update service starts only once the main looper has run the broadcast.
		ShadowLooper.idleMainLooper();
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
