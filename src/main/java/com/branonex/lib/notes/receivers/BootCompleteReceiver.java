/*
 * Handles boot or package-replaced broadcasts. On a package replacement it first reports an
 * upgrade event with the app's version name to both analytics services. For every received intent
 * it then cleans dirty notes and reschedules alarms inside an AsyncHandler runnable before
 * finishing the pending broadcast.
 */
package com.branonex.lib.notes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.handler.AsyncHandler;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final PendingResult result = goAsync();
		if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			PackageInfo pInfo;
			// If the package info cannot be found, only the analytics events are skipped; cleanup
			// and rescheduling still run.
			try {
				pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				String version = pInfo.versionName;
				GAManager.sendEvent("Install", "Upgrade", version);
				FlurryAnalytics.sendEvent("Upgrade",
						FlurryAnalytics.KEY_VERSION, version);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		AsyncHandler.post(new Runnable() {
			
			@Override
			public void run() {
				NotesUtil.cleanDirtyNotes(context);
				NotesUtil.scheduleAlarmManager(context);
				result.finish();
			}
		});
	}
}
