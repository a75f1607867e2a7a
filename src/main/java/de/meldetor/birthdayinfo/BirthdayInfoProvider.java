package de.meldetor.birthdayinfo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.util.Log;

/**
 * Widget provider active for the lifespan of the app widgets.
 * Starts the UpdateService and registers the ContentObserver.
 */
public class BirthdayInfoProvider extends AppWidgetProvider {

	/**
	 * Minimum gap in milliseconds between two service starts triggered by contact changes.
	 */
	private static final int UPDATE_PERIOD = 60000;

	/**
	 * ContentObserver to listen to contact data changes.
	 */
	private static class UpdateContentObserver extends ContentObserver {

		private long lastCall = 0;

		private final Context context;

		/**
		 * Constructor.
		 *
		 * @param con The Context to be used for updating the Service
		 */
		public UpdateContentObserver(Context con) {
			// No Handler is given, so onChange runs on the thread that delivers the notification.
			super(null);
			context = con;
		}

		/* (non-Javadoc)
		 * @see android.database.ContentObserver#deliverSelfNotifications()
		 */
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		/* (non-Javadoc)
		 * @see android.database.ContentObserver#onChange(boolean)
		 */
		@Override
		public void onChange(boolean selfChange) {
			// Only update once per minute
			if (System.currentTimeMillis() - lastCall > UPDATE_PERIOD) {
				context.startService(new Intent(context, UpdateService.class));
				// Changes within the period are dropped, not deferred. The first change always
				// passes because lastCall starts at 0.
				lastCall = System.currentTimeMillis();
			}
		}
	}

	private static UpdateContentObserver observer;

	/**
	 * First instance has been created.
	 * Starts observing the contacts provider.
	 * @param context
	 * @see AppWidgetProvider
	 */
	@Override
	public void onEnabled(Context context) {
		observer = new UpdateContentObserver(context);
		// The timezone flag plays no part here; the manager is only used to register the observer.
		ContactBirthdayManager manager = new ContactBirthdayManager(context.getContentResolver(), false);
		manager.addDataObserver(observer);
	}

	/**
	 * Initial update of the widget.
	 * @param context
	 * @see AppWidgetProvider
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (AppInfo.isDebugMode())
			Log.i(AppInfo.APP_NAME, "Update birthdays...");
		// appWidgetIds is not used, so every update goes through UpdateService.
		context.startService(new Intent(context, UpdateService.class));
	}

	/**
	 * Last instance has been removed.
	 * Stops observing the contacts provider.
	 * @param context
	 * @see AppWidgetProvider
	 */
	@Override
	public void onDisabled(Context context) {
		if (AppInfo.isDebugMode())
			Log.i(AppInfo.APP_NAME, "Disabled...");
		// Shared by all instances, as each broadcast may reach a new one; only set once onEnabled
		// has run in this process, otherwise nothing is unregistered.
		if (observer != null) {
			ContactBirthdayManager manager = new ContactBirthdayManager(context.getContentResolver(), false);
			manager.removeDataObserver(observer);
		}
		context.stopService(new Intent(context, UpdateService.class));
	}

	/**
	 * Intent received.
	 * Intents that are not app widget actions trigger an update.
	 * @param context
	 * @see AppWidgetProvider
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppInfo.isDebugMode())
			Log.i(AppInfo.APP_NAME, "Receive intent " + intent.getAction());
		// Dispatches the widget lifecycle callbacks first.
		super.onReceive(context, intent);

		String action = intent.getAction();
		// Any other broadcast this receiver gets triggers a full update, passed an empty id array.
		if (!action.startsWith("android.appwidget"))
			onUpdate(context, AppWidgetManager.getInstance(context), new int[0]);
	}
}
