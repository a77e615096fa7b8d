/*
 * Turns a task alarm into notifications. The intent carries an ArrayList of Task inside a bundle
 * extra named "Task", and each task gets its own high-priority notification with a Done action
 * that starts TaskDoneService. If the list is not empty and pop-ups are enabled, it also opens
 * TaskAlertActivity with the same bundle layout. It then asks NotesUtil to schedule the next task
 * alarm before finishing, except when the extra is missing.
 */
package com.branonex.lib.notes.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.popups.TaskAlertActivity;
import com.branonex.lib.notes.services.TaskDoneService;
import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.noteslib.R;
import com.branonex.lib.personalassistant.handler.AsyncHandler;

import java.util.ArrayList;
import java.util.Random;

public class TaskReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final PendingResult result = goAsync();
		AsyncHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (intent.getBundleExtra("Task") == null
						|| intent.getBundleExtra("Task").get("Task") == null) {
					result.finish();
					return;
				}
				
				// noinspection unchecked
				ArrayList<Task> taskList = (ArrayList<Task>) intent
						.getBundleExtra("Task").get("Task");

				if (taskList == null) {
					// There are some issue
					NotesUtil.scheduleTaskToAM(context);
					result.finish();
					return;
				}

				// Each task's random id is the notification id and the request code of both its
				// PendingIntents, so one task's intents are not cancelled by the next task's
				// FLAG_CANCEL_CURRENT.
				Random random = new Random(System.currentTimeMillis());

				NotesSettings settings = new NotesSettings(context);
				for (Task task : taskList) {
					int notificationId = random.nextInt();
					// Negative ids are flipped to positive, e.g. -42 becomes 42; Integer.MIN_VALUE
					// stays negative because its negation overflows.
					if (notificationId < 0) {
						notificationId *= -1;
					}

					Intent notIntent = context.getPackageManager()
							.getLaunchIntentForPackage(context.getPackageName());
					notIntent.putExtra("intent_extra", "extra_single_task");
					notIntent.putExtra("extra_single_task", task);

					Intent doneIntent = new Intent(context,
							TaskDoneService.class);
					doneIntent.putExtra("extra_task", task);
					// The notification id travels with the Done intent, so the service receives
					// the id of the notification it came from.
					doneIntent.putExtra("notification_id", notificationId);

					PendingIntent pendingDoneIntent = PendingIntent
							.getService(context, notificationId, doneIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);
					PendingIntent pendingNotIntent = PendingIntent.getActivity(
							context, notificationId, notIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);

					String soundPath = settings.getNotificationSound();

					NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.ic_stat_notify_task)
							.setContentTitle(task.getTitle())
							.setContentText(task.getDesc()).setAutoCancel(true)
							.setPriority(Notification.PRIORITY_HIGH)
							.setContentIntent(pendingNotIntent)
							.setStyle(
									new NotificationCompat.BigTextStyle()
											.bigText(task.getDesc()))
							.addAction(R.drawable.ic_done, "Done",
									pendingDoneIntent);
					
					builder.setSound(Uri.parse(soundPath));
					if (settings.isVibrateOnNotification()) {
						builder.setDefaults(Notification.DEFAULT_LIGHTS
								| Notification.DEFAULT_VIBRATE);
					} else {
						builder.setDefaults(Notification.DEFAULT_LIGHTS);
						builder.setVibrate(new long[]{0L});
					}

					Notification notification = builder.build();

					NotificationManager notManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notManager.notify(notificationId, notification);
				}
				// The pop-up receives the same list wrapped in a bundle under "Task", the layout
				// TaskAlertActivity.onCreate expects; FLAG_ACTIVITY_NEW_TASK is required to start
				// an activity from a receiver's context.
				if (taskList.size() > 0 && settings.isPopupEnabled()) {
					Intent i = new Intent(context, TaskAlertActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("Task", taskList);
					i.putExtra("Task", bundle);
					context.startActivity(i);
				}
				NotesUtil.scheduleTaskToAM(context);
				
				result.finish();
			}
		});
	}
}
