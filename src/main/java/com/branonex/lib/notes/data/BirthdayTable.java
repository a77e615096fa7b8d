/*
 * Names the birthday table's columns and builds its create, drop, delete-all and upgrade SQL for
 * the detail rows of birthday notes.
 */
package com.branonex.lib.notes.data;

public class BirthdayTable {
	public static final String TABLE_NAME = "birthday";

	public static final String ID = "id";

	public static final String TO = "birthday_to";

	public static final String PHOTO_URL = "birthday_photo_url";

	public static final String TO_EMAIL = "birthday_to_email";
	
    public static String getCreateTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
    	// The id doubles as the primary key and a reference to notes.id, and ON DELETE CASCADE
    	// removes the birthday row when its notes row is deleted.
    	sb.append(ID).append(" INTEGER REFERENCES ").append(NotesTable.TABLE_NAME).append(" (").append(NotesTable.ID).append(") ON DELETE CASCADE PRIMARY KEY,");
    	sb.append(TO).append(" TEXT,");
		sb.append(PHOTO_URL).append(" TEXT,");
		sb.append(TO_EMAIL).append(" TEXT");
    	sb.append(")");
    	
    	return sb.toString();
    }
    
    public static String getDropTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("DROP TABLE ").append(TABLE_NAME);
    	return sb.toString();
    }
    
    public static String getDeleteTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("DELETE FROM ").append(TABLE_NAME);
    	return sb.toString();
    }

	/**
	 * For a database at version 1 it returns two ALTER statements that add the photo URL and
	 * e-mail columns, matching getCreateTableQuery. Any other version gets an empty array, so the
	 * caller has nothing to run.
	 */
	public static String[] upgradeScript(int oldVersion) {
		switch (oldVersion) {
			case 1:
				return new String[] { "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PHOTO_URL + " TEXT",
										"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TO_EMAIL + " TEXT"};
			default:
				return new String[] {};
		}
	}
}
