/*
 * Builds raw SQL strings for the notes database and returns the text for a caller to run. Each
 * method joins the notes table with a detail table (note, birthday or task), alert and event_time,
 * or reads attachment, id_tracker or notes alone, then filters by type, time window and flags.
 * Time windows compare event_time.next_event_time, in milliseconds, against midnight of the
 * current day in the default time zone, the current moment, or bounds from NotesUtil. These are
 * taken when the method runs, so each string fits only the moment it was built. Every join is an
 * inner join, so a note lacking its alert or event_time row never shows up in task or birthday
 * results.
 */
package com.branonex.lib.notes.data;

import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;

import java.util.Calendar;

public class NotesQuery {

	/**
	 * Plain notes with their title and text from the note table keyed by the same id, newest first
	 * by time_created, leaving out soft-deleted rows.
	 */
	public static String getAllNotes() {
		StringBuffer sb = new StringBuffer();

		sb.append("select n.*, n1.*");
		sb.append(" from " + NotesTable.TABLE_NAME + " as n JOIN " + NoteTable.TABLE_NAME + " as n1 on n." + NotesTable.ID + "=n1." + NoteTable.ID);
		sb.append("  WHERE n." + NotesTable.TYPE + " = '" + NoteType.NOTE.getType() + "'");
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
        sb.append(" ORDER BY n." + NotesTable.TIME_CREATED + " DESC");


		return sb.toString();
	}

	/**
	 * Every non-deleted birthday with its alert and event-time rows, soonest next occurrence
	 * first.
	 */
	public static String getAllBirthDays() {
		StringBuffer sb = new StringBuffer();

		sb.append("SELECT n.*,b.*,a.*,et.*");
		sb.append(" FROM ").append(NotesTable.TABLE_NAME).append(" AS n");
		sb.append(" JOIN ").append(BirthdayTable.TABLE_NAME).append(" AS b");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("b.").append(BirthdayTable.ID);
		sb.append(" JOIN ").append(AlertTable.TABLE_NAME).append(" AS a");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("a.").append(AlertTable.ID);
		sb.append(" JOIN ").append(EventTimeTable.TABLE_NAME).append(" AS et");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("et.").append(EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.BIRTHDAY.getType() + "'");
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" ORDER BY et.").append(EventTimeTable.NEXT_EVENT_TIME).append(" ASC");

		return sb.toString();
	}

	/**
	 * Only birthdays whose next occurrence falls today. Both calendars start from the current
	 * moment and only their time fields are replaced, so the date stays today: for a call at 14:30
	 * the bounds are 00:00:00.000 and 23:59:59.000 of that date, both inclusive.
	 */
	public static String getTodayBirthDays() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		Calendar todayLast = Calendar.getInstance();
		todayLast.set(Calendar.HOUR_OF_DAY, 23);
		todayLast.set(Calendar.MINUTE, 59);
		todayLast.set(Calendar.SECOND, 59);
		todayLast.set(Calendar.MILLISECOND, 0);

		StringBuffer sb = new StringBuffer();

		sb.append("SELECT n.*,b.*,a.*,et.*");
		sb.append(" FROM ").append(NotesTable.TABLE_NAME).append(" AS n");
		sb.append(" JOIN ").append(BirthdayTable.TABLE_NAME).append(" AS b");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("b.").append(BirthdayTable.ID);
		sb.append(" JOIN ").append(AlertTable.TABLE_NAME).append(" AS a");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("a.").append(AlertTable.ID);
		sb.append(" JOIN ").append(EventTimeTable.TABLE_NAME).append(" AS et");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("et.").append(EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.BIRTHDAY.getType() + "'");
		sb.append(" AND et.").append(EventTimeTable.NEXT_EVENT_TIME).append(" >= ").append(today.getTimeInMillis());
		sb.append(" AND et.").append(EventTimeTable.NEXT_EVENT_TIME).append(" <= ").append(todayLast.getTimeInMillis());
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" ORDER BY et.").append(EventTimeTable.NEXT_EVENT_TIME).append(" ASC");

		return sb.toString();
	}

    /**
     * Birthdays from one source and account, with no is_deleted filter. String.valueOf turns a
     * null accountName into the text null, which then matches only rows holding that word. An
     * account name a'b is written as 'a''b'.
     */
    public static String getAllBirthDays(Sources sourceType, String accountName) {
        StringBuffer sb = new StringBuffer();

        sb.append("SELECT n.*,b.*,a.*,et.*");
        sb.append(" FROM ").append(NotesTable.TABLE_NAME).append(" AS n");
        sb.append(" JOIN ").append(BirthdayTable.TABLE_NAME).append(" AS b");
        sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("b.").append(BirthdayTable.ID);
        sb.append(" JOIN ").append(AlertTable.TABLE_NAME).append(" AS a");
        sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("a.").append(AlertTable.ID);
        sb.append(" JOIN ").append(EventTimeTable.TABLE_NAME).append(" AS et");
        sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("et.").append(EventTimeTable.ID);
        sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.BIRTHDAY.getType() + "'");
        sb.append(" AND n.").append(NotesTable.SOURCE_TYPE).append("='").append(sourceType.getSource()).append("'");
        // quotes are doubled so the account name stays a literal
        sb.append(" AND n.").append(NotesTable.ACCOUNT_NAME).append("='").append(String.valueOf(accountName).replace("'", "''")).append("'");
        sb.append(" ORDER BY et.").append(EventTimeTable.NEXT_EVENT_TIME).append(" ASC");

        return sb.toString();
    }
	
	/**
	 * Tasks whose next occurrence is not before the bound NotesUtil.todayStartTime() returns, done
	 * and undone alike, soonest first. The task table and its is_done column are named by literal
	 * here and in the other task queries, not through a table class.
	 */
	public static String getAllTasks() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT n.*,t.*,a.*,et.*");
		sb.append(" FROM ").append(NotesTable.TABLE_NAME).append(" AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("t.id");
		sb.append(" JOIN ").append(AlertTable.TABLE_NAME).append(" AS a");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("a.").append(AlertTable.ID);
		sb.append(" JOIN ").append(EventTimeTable.TABLE_NAME).append(" AS et");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("et.").append(EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
        sb.append(" AND et.").append(EventTimeTable.NEXT_EVENT_TIME).append(">=").append(NotesUtil.todayStartTime());
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" ORDER BY et.").append(EventTimeTable.NEXT_EVENT_TIME).append(" ASC");

		return sb.toString();
	}
	
	/**
	 * Same join as getAllTasks, but bounded on both sides by NotesUtil.todayStartTime() and
	 * todayEndTime(), both inclusive.
	 */
	public static String getTodayTasks() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT n.*,t.*,a.*,et.*");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n." + NotesTable.ID + " = t.id");
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + " >= ").append(NotesUtil.todayStartTime());
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + " <= ").append(NotesUtil.todayEndTime());
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" ORDER BY et." + EventTimeTable.NEXT_EVENT_TIME + " ASC");

		return sb.toString();
	}

	/**
	 * Undone tasks whose next occurrence lies before midnight today, latest first. At 14:30, a
	 * task due yesterday at 23:00 matches, while one due today at 09:00 does not.
	 */
	public static String getOverDueTask() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT n.*,t.*,a.*,et.*");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n." + NotesTable.ID + " = t.id");
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + "<").append(today.getTimeInMillis());
		sb.append(" AND t.is_done= 0 ");
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" ORDER BY et." + EventTimeTable.NEXT_EVENT_TIME + " DESC");

		return sb.toString();
	}

	/**
	 * Every task whose next occurrence is already past the call moment, with no done or deleted
	 * filter, latest first.
	 */
	public static String getDirtyTask() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT n.*,t.*,a.*,et.*");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n." + NotesTable.ID + " = t.id");
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + "<").append(System.currentTimeMillis());
		sb.append(" ORDER BY et." + EventTimeTable.NEXT_EVENT_TIME + " DESC");

		return sb.toString();
	}

	/**
	 * Undone, alert-enabled tasks due earlier today, from midnight inclusive to the call moment
	 * exclusive. At 14:30 a task due at 09:00 matches and one due at 16:00 does not.
	 */
	public static String getOverDueTodayTask() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT n.*,t.*,a.*,et.*");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n." + NotesTable.ID + " = t.id");
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + ">=").append(today.getTimeInMillis());
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + "<").append(System.currentTimeMillis());
		sb.append(" AND n." + NotesTable.IS_ALERT + "= 1 ");
		sb.append(" AND t.is_done= 0");
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" ORDER BY et." + EventTimeTable.NEXT_EVENT_TIME + " ASC");

		return sb.toString();
	}

	/**
	 * Done, non-repeating tasks (repeat_every equal to RepeatType.NONE's type) whose next
	 * occurrence has passed, oldest first.
	 */
	public static String getArchivedTask() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT n.*,t.*,a.*,et.*");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n." + NotesTable.ID + " = t.id");
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + "<").append(System.currentTimeMillis());
		sb.append(" AND et." + EventTimeTable.REPEAT_EVERY + " = '" + RepeatType.NONE.getType() + "'");
		sb.append(" AND t.is_done=").append(1);
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" ORDER BY et." + EventTimeTable.NEXT_EVENT_TIME + " ASC");

		return sb.toString();
	}

	/**
	 * Birthdays whose next occurrence lies before midnight today, with no deleted filter, earliest
	 * first.
	 */
	public static String getDirtyBirthday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT n.*,b.*,a.*,et.*");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN " + BirthdayTable.TABLE_NAME + " AS b");
		sb.append(" ON n." + NotesTable.ID + " = " + "b." + BirthdayTable.ID);
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.BIRTHDAY.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + " < ");
		sb.append(today.getTimeInMillis());
		sb.append(" ORDER BY et." + EventTimeTable.NEXT_EVENT_TIME + " ASC");

		return sb.toString();
	}

	/**
	 * Returns one row with one column: the number of undone, non-deleted tasks within the same
	 * NotesUtil bounds as getTodayTasks.
	 */
	public static String getTodayTaskCount() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*)");
		sb.append(" FROM ").append(NotesTable.TABLE_NAME).append(" AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("t.id");
		sb.append(" JOIN ").append(AlertTable.TABLE_NAME).append(" AS a");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("a.").append(AlertTable.ID);
		sb.append(" JOIN ").append(EventTimeTable.TABLE_NAME).append(" AS et");
		sb.append(" ON n.").append(NotesTable.ID).append(" = ").append("et.").append(EventTimeTable.ID);
		sb.append(" WHERE n.").append(NotesTable.TYPE).append(" = '").append(NoteType.TASK.getType()).append("'");
		sb.append(" AND et.").append(EventTimeTable.NEXT_EVENT_TIME).append(" >= ").append(NotesUtil.todayStartTime());
		sb.append(" AND et.").append(EventTimeTable.NEXT_EVENT_TIME).append(" <= ").append(NotesUtil.todayEndTime());
		sb.append(" AND n.").append(NotesTable.IS_DELETED).append("= ").append(0);
		sb.append(" AND t.is_done=").append(0);

		return sb.toString();
	}

	/**
	 * Count form of getOverDueTask, with the same midnight cutoff and the same deleted and undone
	 * filters; there is no ORDER BY since only one row comes back.
	 */
	public static String getOverDueTaskCount() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*)");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n." + NotesTable.ID + " = t.id");
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + "<").append(today.getTimeInMillis());
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" AND t.is_done= 0");

		return sb.toString();
	}

	/**
	 * Count form of getOverDueTodayTask, over the same window from midnight to the call moment.
	 */
	public static String getOverDueTodayTaskCount() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*)");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN task AS t");
		sb.append(" ON n." + NotesTable.ID + " = t.id");
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + ">=").append(today.getTimeInMillis());
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + "<").append(System.currentTimeMillis());
		sb.append(" AND n." + NotesTable.IS_ALERT + "= 1 ");
		sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" AND t.is_done= 0");

		return sb.toString();
	}

	/**
	 * Count form of getTodayBirthDays, with the same inclusive bounds and the deleted filter.
	 */
	public static String getTodayBirthDayCount() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		Calendar todayLast = Calendar.getInstance();
		todayLast.set(Calendar.HOUR_OF_DAY, 23);
		todayLast.set(Calendar.MINUTE, 59);
		todayLast.set(Calendar.SECOND, 59);
		todayLast.set(Calendar.MILLISECOND, 0);

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*)");
		sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
		sb.append(" JOIN " + BirthdayTable.TABLE_NAME + " AS b");
		sb.append(" ON n." + NotesTable.ID + " = " + "b." + BirthdayTable.ID);
		sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
		sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
		sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
		sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
		sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.BIRTHDAY.getType() + "'");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME);
		sb.append(" >= ").append(today.getTimeInMillis());
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
		sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + " <= ").append(todayLast.getTimeInMillis());

		return sb.toString();
	}

    /**
     * Undone, non-deleted, alert-enabled tasks strictly after the call moment, soonest first, so
     * the first row is the next alert due. A task due at the exact millisecond of the call is left
     * out.
     */
    public static String getClosestTaskAlert() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT n.*,t.*,a.*,et.*");
        sb.append(" FROM " + NotesTable.TABLE_NAME + " AS n");
        sb.append(" JOIN task AS t");
        sb.append(" ON n." + NotesTable.ID + " = t.id");
        sb.append(" JOIN " + AlertTable.TABLE_NAME + " AS a");
        sb.append(" ON n." + NotesTable.ID + " = " + "a." + AlertTable.ID);
        sb.append(" JOIN " + EventTimeTable.TABLE_NAME + " AS et");
        sb.append(" ON n." + NotesTable.ID + " = " + "et." + EventTimeTable.ID);
        sb.append(" WHERE n." + NotesTable.TYPE + " = '" + NoteType.TASK.getType() + "'");
        sb.append(" AND et." + EventTimeTable.NEXT_EVENT_TIME + ">").append(System.currentTimeMillis());
        sb.append(" AND n." + NotesTable.IS_ALERT + "= 1");
        sb.append(" AND t.is_done= 0");
        sb.append(" AND n." + NotesTable.IS_DELETED + "= 0");
        sb.append(" ORDER BY et." + EventTimeTable.NEXT_EVENT_TIME + " ASC");

        return sb.toString();
    }

    /**
     * Raw notes rows from the user source that have no account_uid yet. There is no join, so rows
     * of every type appear, deleted ones included.
     */
    public static String getDirtyUID() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM ").append(NotesTable.TABLE_NAME).append(" WHERE ");
        sb.append(NotesTable.SOURCE_TYPE).append(" = '").append(Sources.USER.getSource()).append("'");
        sb.append(" AND ").append(NotesTable.ACCOUNT_UID).append(" IS NULL");

        return sb.toString();
    }

	/**
	 * The numeric id is appended as a bare number, so no quoting is needed.
	 */
	public static String getAttachments(long notesId) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM ").append(AttachmentTable.TABLE_NAME).append(" WHERE ");
		sb.append(AttachmentTable.NOTES_ID).append(" = ").append(notesId);
		return sb.toString();
	}

	/**
	 * Same lookup keyed by notes_uid; a null uid becomes the text null through String.valueOf and
	 * matches only rows holding that word.
	 */
	public static String getAttachments(String notesUid) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM ").append(AttachmentTable.TABLE_NAME).append(" WHERE ");
		// quotes are doubled so the uid stays a literal
		sb.append(AttachmentTable.NOTES_UID).append(" = '").append(String.valueOf(notesUid).replace("'", "''")).append("'");
		return sb.toString();
	}

	/**
	 * Every attachment row, unfiltered and in no set order.
	 */
	public static String getAllAttachments() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM ").append(AttachmentTable.TABLE_NAME);
		return sb.toString();
	}

    /**
     * Reads row_id from the id_tracker row whose id is 1, and returns no rows if that row was
     * never inserted.
     */
    public static String getLastId() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ").append(IDTrackerTable.ROW_ID);
        sb.append(" FROM ").append(IDTrackerTable.TABLE_NAME);
        sb.append(" WHERE ").append(IDTrackerTable.ID).append("=").append(1);
        return sb.toString();
    }

    /**
     * Highest notes id; SQL max over an empty table gives one row holding NULL, not zero.
     */
    public static String getNextId() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT max(").append(NotesTable.ID).append(") from ").append(NotesTable.TABLE_NAME);
        return sb.toString();
    }
}
