/*
 * Resets all five "alreadyNotified" markers to -1 in the private "BirthdayInfoWidget" preferences
 * whenever its broadcast arrives, after an optional debug log. This lets coming birthdays be
 * notified again.
 */
package de.meldetor.birthdayinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BirthdayBootCompleted extends BroadcastReceiver {

    /**
     * apply() sits in finally, so the batch is committed asynchronously even if a put were to
     * fail.
     */
    private void resetAlreadyNotified(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("BirthdayInfoWidget", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        try {
            editor.putInt("prefs.alreadyNotified1", -1);
            editor.putInt("prefs.alreadyNotified2", -1);
            editor.putInt("prefs.alreadyNotified3", -1);
            editor.putInt("prefs.alreadyNotified4", -1);
            editor.putInt("prefs.alreadyNotified5", -1);
        } finally {
            editor.apply();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppInfo.isDebugMode()) {
            Log.d(AppInfo.APP_NAME, "Resetting notifications for coming birthdays");
        }
        resetAlreadyNotified(context);
    }
}
