/*
 * Names the alert table's columns and builds its create, drop and delete-all SQL; each alert row
 * shares its id with a notes row.
 */
package com.branonex.lib.notes.data;

public class AlertTable {
    public static final String TABLE_NAME = "alert_table";

    public static final String ID = "id";

    public static final String ALERT_TIME = "alert_time";

    public static final String ALERT_BEFORE = "alert_before";

    public static final String ALERT_TYPE = "alert_type";

    public static String getCreateTableQuery() {
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        // The id is both the primary key and a reference to notes.id, so a note has at most one
        // alert row, and queries reach it by joining on equal ids.
        sb.append(ID).append(" INTEGER PRIMARY KEY REFERENCES ").append(NotesTable.TABLE_NAME).append(" (").append(NotesTable.ID).append("),");
        // A row inserted without these values gets alert_time 0 and alert_type 'None'.
        sb.append(ALERT_TIME).append(" INTEGER DEFAULT (0),");
        sb.append(ALERT_BEFORE).append(" INTEGER,");
        sb.append(ALERT_TYPE).append(" TEXT  DEFAULT ('None')");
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
