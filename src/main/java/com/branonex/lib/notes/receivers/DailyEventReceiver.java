/*
 * Daily alarm handler that first schedules the next daily alarm, then sums up today's and overdue
 * task counts in one notification. When both counts are zero it shows only the plan-my-day prompt,
 * if settings enable it; when there are only overdue tasks it shows both the overdue notification
 * and the prompt. Notifications use fixed ids 222 and 333, so each run replaces the previous one
 * instead of stacking.
 */
package com.branonex.lib.notes.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.noteslib.R;
import com.branonex.lib.personalassistant.handler.AsyncHandler;

public class DailyEventReceiver extends BroadcastReceiver {

	private NotesDataManager mDataManager = NotesDataManager.getInstance();
	/**
	 * Assigned on each onReceive and read later by the runnable and showPlanMyDay, so it must be
	 * set before the post.
	 */
	private NotesSettings notesSettings;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// it is running on main thread right now
		Log.d(DailyEventReceiver.class.getSimpleName(),
				"Daily Event Receiver Called");
		notesSettings = new NotesSettings(context);
		
		final PendingResult result = goAsync();
		
		AsyncHandler.post(new Runnable() {
			
			@Override
			public void run() {
				//schedule next alarm
				NotesUtil.scheduleDailyEventAM(context);

				int overdueCount = mDataManager.getOverdueTaskCount();
				int todayCount = mDataManager.getTodayTaskCount();

				if (overdueCount == 0 && todayCount == 0) {
					showPlanMyDay(context);
					result.finish();
					return;
				}

				// Example: todayCount 2 and overdueCount 1 give "You have 2 Tasks Today", a line
				// break, then "1 OverDue Task"; with todayCount 0 the text starts at the overdue
				// line with no line break.
				StringBuilder message = new StringBuilder("");
				if (todayCount != 0) {
					message.append("You have ").append(todayCount);
					message.append(todayCount == 1 ? " Task" : " Tasks");
					message.append(" Today");
				}
				if (overdueCount != 0) {
					message.append(todayCount > 0 ? "\n" : "");
					message.append(overdueCount).append(" OverDue Task");
				}

				Intent launchIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				// Today tasks take precedence: any today count opens the today view with the event
				// icon, and only a day with nothing but overdue tasks opens the overdue view.
				int resId = 0;
				if (todayCount != 0) {
					launchIntent.putExtra("intent_extra", "extra_today");
					resId = R.drawable.ic_stat_notify_event;
				} else {
					launchIntent.putExtra("intent_extra", "extra_overdue");
					resId = R.drawable.ic_stat_notify_overdue;
				}

				// Request code 0 here and 1 in showPlanMyDay keep the two PendingIntents apart,
				// since both wrap the same launch intent and FLAG_CANCEL_CURRENT would otherwise
				// cancel one of them.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, launchIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				String soundPath = notesSettings.getNotificationSound();

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setSmallIcon(resId)
						.setContentTitle("Today")
						.setContentIntent(pendingIntent)
						.setContentText(message).setAutoCancel(true)
						.setPriority(Notification.PRIORITY_DEFAULT)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
				
				builder.setSound(Uri.parse(soundPath));
				if (notesSettings.isVibrateOnNotification()) {
					builder.setDefaults(Notification.DEFAULT_LIGHTS
							| Notification.DEFAULT_VIBRATE);
				} else {
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
					builder.setVibrate(new long[]{0L});
				}

				Notification notification = builder.build();

				NotificationManager notManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (todayCount == 0) {
					showPlanMyDay(context);
				}
				notManager.notify(222, notification);
				result.finish();
			}
		});
	}

	private void showPlanMyDay(Context context) {
		// Does nothing when plan-my-day is turned off in NotesSettings; it relies on notesSettings
		// having been set in onReceive.
		if (!notesSettings.isPlanMyDayEnabled()) {
			return;
		}
		NotificationManager notManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		launchIntent.putExtra("intent_extra", "extra_plan_my_day");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		String message = "No task today, Tap to plan your day";

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_notify_event)
				.setContentTitle("Plan your day")
				.setContentIntent(pendingIntent)
				.setContentText(message).setAutoCancel(true)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		
		builder.setSound(Uri.parse(notesSettings.getNotificationSound()));
		if (notesSettings.isVibrateOnNotification()) {
			builder.setDefaults(Notification.DEFAULT_LIGHTS
					| Notification.DEFAULT_VIBRATE);
		} else {
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
			builder.setVibrate(new long[]{0L});
		}

		Notification notification = builder.build();

		notManager.notify(333, notification);
	}
}
