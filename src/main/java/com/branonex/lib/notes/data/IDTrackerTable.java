/*
 * Names the id_tracker table's two integer columns and builds its create, drop and delete-all SQL.
 * NotesQuery.getLastId reads row_id from the row whose id is 1, so that single row holds the
 * tracked value.
 */
package com.branonex.lib.notes.data;

public class IDTrackerTable {

	public static final String TABLE_NAME = "id_tracker";
	
	public static final String ID = "id";
	
	public static final String ROW_ID = "row_id";
	
	public static String getCreateTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
    	sb.append(ID).append(" INTEGER PRIMARY KEY,");
    	sb.append(ROW_ID).append(" INTEGER");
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
