/*
 * Deletes orphaned files from the image folder. It gathers the file names still referenced by
 * attachments and by birthday photo URLs, then lists the folder. Each regular file whose name is
 * not referenced is removed, except .nomedia, and the service then stops itself.
 */
package com.branonex.lib.notes.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.branonex.lib.notes.data.NotesQuery;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Attachment;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.personalassistant.utils.ImagePickManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCleanerService extends Service{
	
	

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotesDataManager ndm = NotesDataManager.getInstance();
		List<Attachment> attachmentList = ndm.getAllAttachments();
		List<Birthday> birthdayList = ndm.getBirthdays(NotesQuery.getAllBirthDays());
		
		// Only bare file names are kept, so a folder file survives if any reference anywhere ends
		// in the same name.
		List<String> activeFiles = new ArrayList<>();
		
		for (Attachment attachment : attachmentList) {
			String filename = new File(attachment.getAttachmentPath()).getName();
			activeFiles.add(filename);
		}
		
		for (Birthday birthday : birthdayList) {
			if(birthday.getPhotoUrl() != null)
			{
				String filename = Uri.parse(birthday.getPhotoUrl()).getLastPathSegment();
				activeFiles.add(filename);
			}
		}
		
		File[] files = null;
		try{
			// listFiles returns null when the folder is missing or unreadable, and a
			// SecurityException also leaves files null, so in either case nothing is deleted.
			files = new File(ImagePickManager.imagePath).listFiles();
		}catch(SecurityException se)
		{
			Log.e(FileCleanerService.class.getSimpleName(), "Permission denied : "+ImagePickManager.imagePath);
		}
		


		if(files != null)
		{
			for (File file : files) {
				if(file.isFile()){
					if(!file.getName().equals(".nomedia") && !activeFiles.contains(file.getName()))
					{
						file.delete();
					}
				}
			}
		}
		stopSelf(startId);
		return Service.START_NOT_STICKY;
	}

}
