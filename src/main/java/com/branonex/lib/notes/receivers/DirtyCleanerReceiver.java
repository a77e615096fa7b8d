/*
 * Cleans dirty notes in two stages: database entries are removed inside an AsyncHandler runnable
 * while goAsync holds the broadcast open, then FileCleanerService is started to clear the files
 * from disk.
 */
package com.branonex.lib.notes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branonex.lib.notes.services.FileCleanerService;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.handler.AsyncHandler;

public class DirtyCleanerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final PendingResult result = goAsync();

		AsyncHandler.post(new Runnable() {

			@Override
			public void run() {
				//Clean the dirty entry from database
				NotesUtil.cleanDirtyNotes(context);

				//Start Background Service to clean it from disk
				context.startService(new Intent(context, FileCleanerService.class));

				result.finish();
			}
		});
	}

}
