/*
 * Builds the SQL text for the task table: one statement to create it, one to delete all its rows
 * and one to drop it, each using the column name constants so callers never repeat the raw
 * strings.
 */
package com.branonex.lib.notes.data;

public class TaskTable {

	public static final String TABLE_NAME = "task";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String DESC = "desc";
	public static final String IS_DONE = "is_done";

	public static String getCreateTableQuery() {
		StringBuilder createString = new StringBuilder();
		createString.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		// A task row shares its id with a row in the notes table, so deleting that notes row also
		// removes the task when SQLite foreign keys are enforced.
		createString.append(ID + " INTEGER PRIMARY KEY REFERENCES notes (id) ON DELETE CASCADE,");
		createString.append(TITLE + " TEXT,");
		createString.append(DESC + " TEXT,");
		createString.append(IS_DONE + " INTEGER");
		createString.append(")");

		return createString.toString();
	}

	public static String getDeleteTableQuery() {
		StringBuilder deleteString = new StringBuilder();
		deleteString.append("DELETE FROM ").append(TABLE_NAME);

		return deleteString.toString();
	}

	public static String getDropTableQuery() {
		StringBuilder dropString = new StringBuilder();
		dropString.append("DROP TABLE ").append(TABLE_NAME);

		return dropString.toString();
	}

}
