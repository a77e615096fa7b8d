/*
 * Handles the done action from a task notification. Given a serialized Task extra, it marks that
 * task done through NotesDataManager, cancels the notification by its id extra, and records a
 * "Task Done" event with two analytics helpers. Without a task extra nothing happens, and the
 * service just stops.
 */
package com.branonex.lib.notes.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;

public class TaskDoneService extends Service {

	public static final String EXTRA_TASK = "extra_task";
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getSerializableExtra(EXTRA_TASK) != null) {
			Task task = (Task) intent.getSerializableExtra(EXTRA_TASK);
			NotesDataManager.getInstance().updateTaskDoneStatus(task.getId(),
					true);
			// An absent id falls back to 0, and the task is already marked done before the
			// notification is cancelled.
			int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
			NotificationManager nManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.cancel(notificationId);
			GAManager.sendEvent("Task Done", "Click",
					"Notification");
			FlurryAnalytics.sendEvent("Task Done",
					FlurryAnalytics.KEY_SOURCE, "Notification");
		}
		stopSelf(startId);
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
