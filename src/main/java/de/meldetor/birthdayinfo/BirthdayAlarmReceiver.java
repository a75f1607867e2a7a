/*
 * Builds broadcast PendingIntents that carry a birthday alarm's title, date text, message, contact
 * URI and image as extras, and on receipt turns those extras into a notification on
 * "birthday_channel" whose tap opens the URI with ACTION_VIEW. buildAlarmIntent and onReceive
 * share the extra keys, so changing a key on one side breaks the other. onReceive creates the
 * channel before each post. If notification permission is missing or notifications are disabled,
 * the message text is shown as a long toast instead.
 */
package de.meldetor.birthdayinfo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class BirthdayAlarmReceiver extends BroadcastReceiver {

    /**
     * The request code is alarmTitle.hashCode(), so alarms with different titles get separate
     * PendingIntents. If the title and URI match an existing one, the system returns that
     * PendingIntent and keeps its old extras, because neither FLAG_UPDATE_CURRENT nor
     * FLAG_CANCEL_CURRENT is set.
     */
    public static PendingIntent buildAlarmIntent(Context context, String alarmTitle, String alarmContent, String alarmText, Uri uri, Bitmap image) {
        Intent intent = new Intent(context, BirthdayAlarmReceiver.class);
        intent.putExtra("org.example.birthdayinfo.alarmname", alarmTitle);
        intent.putExtra("org.example.birthdayinfo.alarmdate", alarmContent);
        intent.putExtra("org.example.birthdayinfo.alarmtext", alarmText);
        intent.putExtra("org.example.birthdayinfo.alarmuri", uri);
        intent.putExtra("org.example.birthdayinfo.alarmimage", image);
        // Action and data take part in Intent.filterEquals, so two alarms whose titles share a
        // hash but whose URIs differ still stay distinct.
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        return PendingIntent.getBroadcast(context, alarmTitle.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Re-creating a channel with the same ID does not add a second channel, so calling this on
     * every receipt is harmless.
     */
    public static void createNotificationChannel(Context context) {
        CharSequence name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("birthday_channel", name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String alarmText = intent.getStringExtra("org.example.birthdayinfo.alarmtext");
        String title = intent.getStringExtra("org.example.birthdayinfo.alarmname");
        String message = intent.getStringExtra("org.example.birthdayinfo.alarmdate");
        Bitmap bigPicture = intent.getParcelableExtra("org.example.birthdayinfo.alarmimage");
        Uri uri = intent.getParcelableExtra("org.example.birthdayinfo.alarmuri");

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
        // context, not from an activity.
        Intent contactIntent = new Intent(Intent.ACTION_VIEW, uri);
        contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is used there.
        // Older versions use FLAG_UPDATE_CURRENT, so the shared request code 0 refreshes an
        // existing intent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, contactIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, contactIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        createNotificationChannel(context);
        // The alarm text becomes the headline and the name becomes the body. The content info
        // joins name and date, for example "X" and "Y" give "X - Y".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "birthday_channel")
                .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setWhen(System.currentTimeMillis())
                .setDefaults(6)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setContentTitle(alarmText)
                .setContentInfo(title + " - " + message)
                .setContentText(title)
                .setChannelId("birthday_channel")
                .setLargeIcon(bigPicture);

        Notification notification = builder.build();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && notificationManagerCompat.areNotificationsEnabled()) {
            // The notification ID is alarmText.hashCode(), so a later alarm with the same text
            // replaces the earlier notification instead of adding another.
            notificationManagerCompat.notify(alarmText.hashCode(), notification);
        } else {
            Toast.makeText(context, alarmText, Toast.LENGTH_LONG).show();
        }
    }
}
