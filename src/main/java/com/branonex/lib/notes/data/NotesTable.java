/*
 * Names the columns that every kind of note shares in the notes table and builds its create, drop,
 * delete-all and upgrade SQL. The type column says which detail table (note, birthday or task)
 * holds the rest of a row, and those tables are keyed by the same id. is_deleted and is_alert are
 * integer flags that NotesQuery compares with 0 and 1.
 */
package com.branonex.lib.notes.data;

import com.branonex.lib.notes.types.Sources;

public class NotesTable {
	public static final String TABLE_NAME = "notes";
	
	public static final String ID = "id";
	
	public static final String TYPE = "type";
	
	public static final String IS_ARCHIVED = "is_archived";
	
	public static final String IS_DELETED = "is_deleted";
	
	public static final String TIME_CREATED = "time_created";
	
	public static final String TIME_LAST_MODIFIED = "time_last_modified";

    public static final String IS_ALERT = "is_alert";

	public static final String SOURCE_TYPE = "source_type";

	public static final String ACCOUNT_NAME = "account_name";

    public static final String ACCOUNT_UID = "account_uid";
	
    public static String getCreateTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
    	// With AUTOINCREMENT, SQLite does not hand out the id of a deleted row again, so detail
    	// rows keyed by an old id cannot attach to a new note.
    	sb.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
    	sb.append(TYPE).append(" TEXT,");
    	sb.append(IS_ARCHIVED).append(" INTEGER DEFAULT (0),");
    	sb.append(IS_DELETED).append(" INTEGER  DEFAULT (0),");
    	sb.append(TIME_CREATED).append(" INTEGER,");
    	sb.append(TIME_LAST_MODIFIED).append(" INTEGER,");
        sb.append(IS_ALERT).append(" INTEGER,");
		// A row inserted without source_type gets Sources.USER's value, which getDirtyUID matches
		// to find user-created notes.
		sb.append(SOURCE_TYPE).append(" TEXT DEFAULT '").append(Sources.USER.getSource()).append("',");
		sb.append(ACCOUNT_NAME).append(" TEXT,");
        sb.append(ACCOUNT_UID).append(" TEXT");
    	sb.append(")");
    	
    	return sb.toString();
    }

	/**
	 * For a database at version 1 it adds the three columns that getCreateTableQuery places after
	 * is_alert, with the same source_type default, so existing rows read as user notes. Any other
	 * version gets an empty array and nothing runs.
	 */
	public static String[] upgradeScript(int oldVersion) {
		switch (oldVersion){
			case 1:
				return new String[]{"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SOURCE_TYPE + " TEXT DEFAULT '" + Sources.USER.getSource() + "'",
									"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ACCOUNT_NAME + " TEXT",
									"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ACCOUNT_UID + " TEXT"};
			default:
				return new String[] {};
		}
	}
    
    public static String getDropTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("DROP TABLE ").append(TABLE_NAME);
    	return sb.toString();
    }

    /**
     * Empties the table but keeps its schema, unlike getDropTableQuery.
     */
    public static String getDeleteTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("DELETE FROM ").append(TABLE_NAME);
    	return sb.toString();
    }
}
