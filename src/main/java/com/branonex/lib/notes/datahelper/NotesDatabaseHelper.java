/*
 * Opens the app's SQLite database through SQLiteOpenHelper, creating every table on a fresh
 * install and migrating a version 1 database to the current schema. Migration renames six old
 * tables aside, reruns onCreate to build the new layout, copies the rows back, drops the renamed
 * copies and then has NotesDataManager clean up ids.
 */
package com.branonex.lib.notes.datahelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branonex.lib.notes.data.AlertTable;
import com.branonex.lib.notes.data.AttachmentTable;
import com.branonex.lib.notes.data.BirthdayTable;
import com.branonex.lib.notes.data.EventTimeTable;
import com.branonex.lib.notes.data.IDTrackerTable;
import com.branonex.lib.notes.data.NoteTable;
import com.branonex.lib.notes.data.NotesTable;
import com.branonex.lib.notes.data.TaskTable;
import com.branonex.lib.notes.datamanager.NotesDataManager;

public class NotesDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "NotesData.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 2;

	public NotesDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates the notes table ahead of the others; the task table's id column references it.
		db.execSQL(NotesTable.getCreateTableQuery());
		db.execSQL(AlertTable.getCreateTableQuery());
		db.execSQL(EventTimeTable.getCreateTableQuery());
		db.execSQL(NoteTable.getCreateTableQuery());
		db.execSQL(TaskTable.getCreateTableQuery());
		db.execSQL(BirthdayTable.getCreateTableQuery());
		db.execSQL(IDTrackerTable.getCreateTableQuery());
		db.execSQL(AttachmentTable.getCreateTableQuery());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a database at version 1 goes through this migration.
		if (oldVersion == 1) {
			// The renamed tables keep their rows while onCreate builds fresh tables under the
			// original names.
			db.execSQL("ALTER TABLE notes RENAME TO notes_TEMP");
			db.execSQL("ALTER TABLE alert_table RENAME TO alert_table_TEMP");
			db.execSQL("ALTER TABLE event_time RENAME TO event_time_TEMP");
			db.execSQL("ALTER TABLE note RENAME TO note_TEMP");
			db.execSQL("ALTER TABLE " + TaskTable.TABLE_NAME + " RENAME TO "
					+ TaskTable.TABLE_NAME + "_TEMP");
			db.execSQL("ALTER TABLE birthday RENAME TO birthday_TEMP");

			// recreate database with latest schema
			onCreate(db);

			// move data from old tables to new tables
			db.execSQL("INSERT INTO notes SELECT nt.*, null, null, null FROM notes_TEMP nt");
			// These copies match columns by position, so old and new tables must keep the same
			// column order; notes gains three trailing null columns and birthday two.
			db.execSQL("INSERT INTO alert_table SELECT * FROM alert_table_TEMP");
			db.execSQL("INSERT INTO event_time SELECT * FROM event_time_TEMP");
			db.execSQL("INSERT INTO note SELECT * FROM note_TEMP");
			db.execSQL("INSERT INTO " + TaskTable.TABLE_NAME + " SELECT * FROM "
					+ TaskTable.TABLE_NAME + "_TEMP");
			db.execSQL("INSERT INTO birthday SELECT bt.*, null, null FROM birthday_TEMP bt");

			// drop the temp tables
			db.execSQL(NotesTable.getDropTableQuery() + "_TEMP");
			db.execSQL(AlertTable.getDropTableQuery() + "_TEMP");
			db.execSQL(EventTimeTable.getDropTableQuery() + "_TEMP");
			db.execSQL(NoteTable.getDropTableQuery() + "_TEMP");
			// TaskTable.getDropTableQuery() gives DROP TABLE task, so appending the suffix drops
			// task_TEMP, the copy renamed above.
			db.execSQL(TaskTable.getDropTableQuery() + "_TEMP");
			db.execSQL(BirthdayTable.getDropTableQuery() + "_TEMP");

			//clean up uid
			NotesDataManager.getInstance().cleanUID(db);
		}
	}
}
