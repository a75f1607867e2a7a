/*
 * The start: a home-screen stand-in (a host part) that runs the app under Robolectric. It
 * registers the contacts stand-in with the CSV given as -Dcontacts (default stubs/contacts.csv),
 * places one widget as a launcher does, runs the UpdateService that the widget started, prints
 * the widget's rows, then taps its overview button and prints what the overview shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.meldetor.birthdayinfo.BirthdayInfoProvider;
import de.meldetor.birthdayinfo.R;
import de.meldetor.birthdayinfo.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	private static final int WIDGET_ID = 1;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContactsStandIn.register(Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.csv")))
				.toArray(new String[0]));

		View widget = placeWidget(app);
		System.out.println("Widget:");
		for (int id : new int[] { R.id.ContactTextView01, R.id.ContactTextView02, R.id.ContactTextView03,
				R.id.ContactTextView04, R.id.ErrorTextView04 }) {
			TextView row = widget.findViewById(id);
			if (row.getVisibility() == View.VISIBLE && row.getText().length() > 0) {
				System.out.println("  " + row.getText());
			}
		}

		widget.findViewById(R.id.OverviewButtonImageView01).performClick();
		Intent overview = shadowOf(app).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(Class.forName(overview.getComponent().getClassName())
				.asSubclass(Activity.class), overview).setup().get();
		System.out.println("Overview: " + ((TextView) activity.findViewById(R.id.OverViewTextViewNumber01)).getText());
		ListView list = activity.findViewById(R.id.OverviewListView01);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println("  " + text(row, R.id.TextViewOverviewName) + " | " + text(row, R.id.TextViewOverviewBirthLabel)
					+ " | " + text(row, R.id.TextViewOverviewBirthday));
		}
	}

	/**
	 * Places one widget as a launcher does: binds it, sends the first APPWIDGET_ENABLED and its
	 * first APPWIDGET_UPDATE, and runs the service that the provider starts.
	 * @return the widget's view
	 */
	public static View placeWidget(Application app) {
		ComponentName provider = new ComponentName(app, BirthdayInfoProvider.class);
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		widgets.bindAppWidgetIdIfAllowed(WIDGET_ID, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { WIDGET_ID }));
		ShadowLooper.idleMainLooper();
		runStartedServices(app);
		return shadowOf(widgets).getViewFor(WIDGET_ID);
	}

	/** Runs each UpdateService start the app asked for, as the system does. */
	public static void runStartedServices(Application app) {
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).destroy();
		}
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
