/*
 * Names the attachment table's columns and builds its create, drop and delete-all SQL. Unlike the
 * other detail tables, attachments have their own autoincrement id. They point to a note through
 * notes_id or notes_uid, which NotesQuery.getAttachments filters on, so one note can own many
 * attachment rows.
 */
package com.branonex.lib.notes.data;

public class AttachmentTable {
	public static final String TABLE_NAME = "attachment";

	public static final String ID = "id";

	public static final String ATTACHMENT_TYPE = "attachment_type";

	public static final String NOTES_ID = "notes_id";

	public static final String NOTES_UID = "notes_uid";

	public static final String ATTACHMENT_TITLE = "attachment_title";

	public static final String ATTACHMENT_PATH = "attachment_path";

	public static String getCreateTableQuery() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		sb.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(ATTACHMENT_TYPE).append(" TEXT,");
		sb.append(NOTES_ID).append(" INTEGER,");
		sb.append(NOTES_UID).append(" TEXT,");
		sb.append(ATTACHMENT_TITLE).append(" TEXT,");
		sb.append(ATTACHMENT_PATH).append(" TEXT");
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
