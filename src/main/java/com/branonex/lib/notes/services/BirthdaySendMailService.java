/*
 * Started from a birthday notification, it cancels that notification and then opens an email
 * chooser addressed to the Birthday passed as a serializable extra. The subject is a greeting
 * built from getTo(). The work runs once per start, and then the service stops itself.
 */
package com.branonex.lib.notes.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.branonex.lib.notes.models.Birthday;

public class BirthdaySendMailService extends Service {

	public static final String EXTRA_BIRTHDAY = "birthday";
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing id defaults to 0, which cancels the notification posted with id 0.
		int notificationId = intent.getIntExtra("notification_id", 0);
		NotificationManager nManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(notificationId);
		if (intent != null && intent.getSerializableExtra("birthday") != null) {
			Birthday birthday = (Birthday) intent
					.getSerializableExtra("birthday");
			Intent intentMail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", birthday.getEmail(), null));
			intentMail.putExtra(Intent.EXTRA_SUBJECT, "Happy Birthday "
					+ birthday.getTo() + "!!");
			// A service has no activity task, so both intents need FLAG_ACTIVITY_NEW_TASK for
			// startActivity to work from here.
			intentMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent chooser = Intent.createChooser(intentMail, "Send Email");
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(chooser);

		}

		// One-shot work: the service stops itself, and is not restarted if the process is killed.
		stopSelf(startId);
		return Service.START_NOT_STICKY;
	}

}
