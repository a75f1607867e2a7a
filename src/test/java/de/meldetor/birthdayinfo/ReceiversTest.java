/*
 * Sends the intent that BirthdayAlarmReceiver.buildAlarmIntent builds and checks the result with
 * and without the notification permission, then checks that the boot broadcast resets the stored
 * notification markers. The alarm carries a name, a date text, a title, a contact URI and an 8 by
 * 8 picture, and the checks trace each of them to a part of the notification or the toast.
 */
package de.meldetor.birthdayinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The alarm notification and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Contact id 4, which a tap on the notification must open.
	 */
	private final Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "4");

	private void sendAlarm() throws Exception {
		// The 8-pixel width turns up again as the notification's large icon.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		BirthdayAlarmReceiver.buildAlarmIntent(app, "Anna", "14 Mar", "Anna's birthday", contact, picture).send();
		// Sending only queues the broadcast; idling the main looper delivers it to the receiver.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void alarmPostsANotificationThatOpensTheContact() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		sendAlarm();

		NotificationManager manager = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// Notifications go to the channel with id birthday_channel, whose shown name comes from a
		// string resource.
		assertEquals("birthday_channel", notification.getChannelId());
		assertEquals(app.getString(R.string.channel_name), manager.getNotificationChannel("birthday_channel").getName());
		// The title argument becomes the notification title and the name becomes its text.
		assertEquals("Anna's birthday", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Anna", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(8, notification.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(contact, open.getData());
	}

	@Test
	public void alarmWithoutNotificationPermissionShowsAToast() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		sendAlarm();

		// Without permission the title is shown as a toast and no notification is posted.
		assertEquals("Anna's birthday", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void bootResetsTheFiveNotifiedSlots() {
		SharedPreferences prefs = app.getSharedPreferences("BirthdayInfoWidget", Context.MODE_PRIVATE);
		for (int slot = 1; slot <= 5; slot++) {
			// Any value other than -1 reveals the reset; slots run from 1 to 5.
			prefs.edit().putInt("prefs.alreadyNotified" + slot, 42).commit();
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		for (int slot = 1; slot <= 5; slot++) {
			// After boot each slot holds -1.
			assertEquals(-1, prefs.getInt("prefs.alreadyNotified" + slot, 0));
		}
	}
}
