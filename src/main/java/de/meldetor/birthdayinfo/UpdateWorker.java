/*
 * A WorkManager worker that refreshes the birthday widgets. doWork reads "action" and "widgetids"
 * from its input data, and an absent or empty id list falls back to every widget of
 * BirthdayInfoProvider. A configuration-changed action is handed to the WidgetUpdater before
 * updateWidgets runs. The updater is created lazily and reused within one worker instance.
 * getForegroundInfoAsync supplies the notification shown when the work runs in the foreground.
 */
package de.meldetor.birthdayinfo;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import util.DebugMode;

import util.WidgetUpdater;

import androidx.core.app.NotificationCompat;

public class UpdateWorker extends Worker {

    private volatile WidgetUpdater updater;

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleUpdates(Context context) {
    }

    /**
     * The updater is built from the application context on first use, so doWork's two calls share
     * one instance.
     */
    private WidgetUpdater getUpdater() {
        if (updater == null) {
            updater = new WidgetUpdater(getApplicationContext());
        }
        return updater;
    }

    /**
     * Supplies the notification used when this work runs in the foreground.
     */
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Uses "birthday_channel" without creating it, so that channel must already exist, for
        // example from BirthdayAlarmReceiver.createNotificationChannel.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "birthday_channel")
                .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setAutoCancel(false)
                .setContentTitle(getApplicationContext().getString(R.string.channel_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setChannelId("birthday_channel")
                .setContentText(getApplicationContext().getString(R.string.channel_description))
                .build();
        // The future completes at once with a fixed notification ID. Nothing asynchronous happens
        // here.
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(new ForegroundInfo(1907012367, notification));
            return completer;
        });
    }

    @NonNull
    @Override
    public Result doWork() {
        if (DebugMode.isDebug()) {
            Log.d(AppInfo.APP_NAME, "startWork started");
        }

        // Retrieve reason for UpdateWorker execution
        String action = getInputData().getString("action");

        // Update widgets
        int[] widgetIds = getInputData().getIntArray("widgetids");

        // Null and empty both mean "update everything", so callers can omit the ids to refresh all
        // placed widgets.
        if (widgetIds == null || widgetIds.length == 0) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            ComponentName componentName = new ComponentName(getApplicationContext(), BirthdayInfoProvider.class);
            widgetIds = appWidgetManager.getAppWidgetIds(componentName);

        }

        // Handle configuration change action before updating the UI
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            // This runs before updateWidgets so the redraw already sees the changed configuration.
            getUpdater().handleConfigurationChange(getApplicationContext());
        }

        // Update UI
        getUpdater().updateWidgets(getApplicationContext(), widgetIds);

        // Success is returned unconditionally, so WorkManager never retries this work.
        return Result.success();
    }

}
