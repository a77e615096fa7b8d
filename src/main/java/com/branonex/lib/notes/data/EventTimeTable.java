/*
 * Names the event_time table's columns and builds its create, drop and delete-all SQL; each row
 * holds one note's schedule and is keyed by that note's id.
 */
package com.branonex.lib.notes.data;

public class EventTimeTable {
    public static final String TABLE_NAME = "event_time";
    
    public static final String ID = "id";

    public static final String JULIAN_DAY = "julian_day";

    public static final String TIME_OF_DAY = "time_of_day";
    
    public static final String REPEAT_DURATION = "repeat_duration";
    
    public static final String REPEAT_EVERY = "repeat_every";

    public static final String NEXT_EVENT_TIME = "next_event_time";
    
	public static String getCreateTableQuery() {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
    	// Using the note's id as the primary key limits each note to one schedule row.
    	sb.append(ID).append(" INTEGER PRIMARY KEY REFERENCES ").append(NotesTable.TABLE_NAME).append(" (").append(NotesTable.ID).append("),");
    	sb.append(JULIAN_DAY).append(" INTEGER DEFAULT (0),");
    	sb.append(TIME_OF_DAY).append(" INTEGER DEFAULT (0),");
        sb.append(REPEAT_DURATION).append(" INTEGER DEFAULT (0),");
        // repeat_every defaults to 'None'; getArchivedTask treats rows equal to RepeatType.NONE's
        // type as non-repeating.
        sb.append(REPEAT_EVERY).append(" TEXT DEFAULT ('None'), ");
        // next_event_time is the column NotesQuery filters and sorts on against millisecond
        // timestamps; a row given no value holds 0, which is earlier than midnight today or the
        // current time.
        sb.append(NEXT_EVENT_TIME).append(" INTEGER DEFAULT (0)");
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
