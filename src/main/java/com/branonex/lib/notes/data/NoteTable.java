/*
 * Names the columns of the note table, which holds the title and text of plain notes, and builds
 * its create, drop and delete-all SQL.
 */
package com.branonex.lib.notes.data;

public class NoteTable {
	public static final String TABLE_NAME = "note";

	public static final String ID = "id";

	public static final String TITLE = "title";

	public static final String TEXT_NOTE = "text_note";
	
    public static String getCreateTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
    	// The id is the owning notes row's id, which getAllNotes joins on, and ON DELETE CASCADE
    	// removes this row along with its notes row.
    	sb.append(ID).append(" REFERENCES ").append(NotesTable.TABLE_NAME).append(" (").append(NotesTable.ID).append(") ON DELETE CASCADE PRIMARY KEY,");
    	sb.append(TITLE).append(" TEXT,");
    	sb.append(TEXT_NOTE).append(" TEXT");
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
}
