/*
 * Posts one notification for each birthday the data manager reports for today. goAsync keeps the
 * broadcast open while AsyncHandler runs the work, and result.finish ends it after the loop. Each
 * notification opens the app's launch activity with the birthday as an extra, and gets a Send Mail
 * action that starts BirthdaySendMailService when the birthday has an email address. Sound,
 * vibration and an optional photo icon come from NotesSettings and the birthday itself.
 */
package com.branonex.lib.notes.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.services.BirthdaySendMailService;
import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.lib.noteslib.R;
import com.branonex.lib.personalassistant.handler.AsyncHandler;
import com.branonex.lib.personalassistant.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;
import java.util.Random;

public class BirthdayReceiver extends BroadcastReceiver {

	private NotesDataManager mDataManager = NotesDataManager.getInstance();

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// goAsync keeps the broadcast pending after onReceive returns, until result.finish is
		// called at the end of the runnable.
		final PendingResult result = goAsync();

		AsyncHandler.post(new Runnable() {

			@Override
			public void run() {
				NotesSettings settings = new NotesSettings(context);
				List<Birthday> todayBirthdayList = mDataManager
						.getTodayBirthday();
				// One seeded generator gives each birthday a random id, used as the notification
				// id and as the request code of both its PendingIntents, so one birthday's intents
				// are not cancelled by the next birthday's FLAG_CANCEL_CURRENT.
				Random random = new Random(System.currentTimeMillis());
				for (Birthday birthday : todayBirthdayList) {
					int notificationId = random.nextInt();

					Intent notIntent = context.getPackageManager()
							.getLaunchIntentForPackage(context.getPackageName());
					notIntent.putExtra("intent_extra",
							"extra_single_birthday");
					notIntent.putExtra("extra_single_birthday",
							birthday);
					PendingIntent pendingNotIntent = PendingIntent.getActivity(
							context, notificationId, notIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);

					Intent mailIntent = new Intent(context,
							BirthdaySendMailService.class);
					mailIntent.putExtra("birthday", birthday);
					mailIntent.putExtra("notification_id", notificationId);
					PendingIntent pendingMailIntent = PendingIntent.getService(
							context, notificationId, mailIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);

					String soundPath = settings.getNotificationSound();

					NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.ic_stat_notify_cake)
							.setContentTitle("Birthday")
							.setContentText(birthday.getTo() + "'s Birthday")
							.setAutoCancel(true).setPriority(Notification.PRIORITY_LOW)
							.setContentIntent(pendingNotIntent);
					if (birthday.getEmail() != null
							&& !birthday.getEmail().equals("")) {
						notBuilder.addAction(R.drawable.ic_notify_mail,
								"Send Mail", pendingMailIntent);
					}

					String photoUrl = birthday.getPhotoUrl();
					if (photoUrl != null) {
						// The photo is loaded synchronously, blocking this runnable, at a 64 dp
						// square converted to pixels for the device.
						int lPx = (int) Utils.dipToPixels(context, 64.0F);
						Bitmap bmap = ImageLoader.getInstance().loadImageSync(
								photoUrl, new ImageSize(lPx, lPx));
						notBuilder.setLargeIcon(bmap);
					}

					notBuilder.setSound(Uri.parse(soundPath));

					// With vibration off, only the default lights are used and a one-element
					// pattern with zero delay replaces the default vibration.
					if (settings.isVibrateOnNotification()) {
						notBuilder.setDefaults(Notification.DEFAULT_LIGHTS
								| Notification.DEFAULT_VIBRATE);
					} else {
						notBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
						notBuilder.setVibrate(new long[]{0L});
					}

					Notification notification = notBuilder.build();

					NotificationManager notManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notManager.notify(notificationId, notification);
				}
				result.finish();
			}
		});
	}

}
