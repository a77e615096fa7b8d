/*
 * Stores and loads notes, birthdays and tasks in SQLite through one shared instance, which
 * initilize must create before getInstance returns anything but null. Each record written here
 * gets a row in the notes table for the common fields and a row with the same id in its type table
 * (note, birthday or task). Birthdays and tasks also get alert_table and event_time rows, and
 * notes get attachment rows keyed by notes_id. Writes build ContentValues with the
 * generateValuesFor helpers, and reads map cursor columns back through getNotesFromCursor before
 * adding the type-specific fields. The Async methods pass a runnable to AsyncHandler that runs a
 * read and posts a result object to EventBus, while birthday and task writes end by calling
 * NotesUtil to refresh the today widget.
 */
package com.branonex.lib.notes.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branonex.lib.notes.callbackmodels.AllBirthday;
import com.branonex.lib.notes.callbackmodels.AllNotes;
import com.branonex.lib.notes.callbackmodels.AllTasks;
import com.branonex.lib.notes.callbackmodels.ArchivedTask;
import com.branonex.lib.notes.callbackmodels.OverDueTaskCount;
import com.branonex.lib.notes.callbackmodels.OverDueTasks;
import com.branonex.lib.notes.callbackmodels.TodayBirthday;
import com.branonex.lib.notes.callbackmodels.TodayEvents;
import com.branonex.lib.notes.callbackmodels.TodayTask;
import com.branonex.lib.notes.data.NotesQuery;
import com.branonex.lib.notes.datahelper.NotesDatabaseHelper;
import com.branonex.lib.notes.models.Alert;
import com.branonex.lib.notes.models.Attachment;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.models.Note;
import com.branonex.lib.notes.models.Notes;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.types.AlertType;
import com.branonex.lib.notes.types.AttachmentType;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.callback.EventBus;
import com.branonex.lib.personalassistant.handler.AsyncHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NotesDataManager {
    /**
     * Single shared instance. It stays null until initilize runs, and each later initilize call
     * replaces it with a fresh manager and database helper.
     */
    private static NotesDataManager mDataManager;
    /**
     * Used to build the database helper and passed to the NotesUtil widget and scheduling calls
     * that follow writes.
     */
    private Context mContext;
    private NotesDatabaseHelper mDatabaseHelper;

    /**
     * Returns null if called before initilize, so callers depend on startup having called
     * initilize first.
     */
    public static NotesDataManager getInstance() {
        return mDataManager;
    }

    public static void initilize(Context context) {
        mDataManager = new NotesDataManager(context);
    }

    private NotesDataManager(Context context) {
        mContext = context;
        mDatabaseHelper = new NotesDatabaseHelper(mContext);
    }

    /**
     * Returns nothing itself. The note list is built inside the posted runnable and delivered as
     * an AllNotes event, so results reach only EventBus listeners.
     */
    public void getAllNotesAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                AllNotes allNotes = new AllNotes();
                allNotes.setNotes(getNotes());
                EventBus.post(allNotes);
            }
        });
    }

    public void getAllBirthDayAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                AllBirthday allBirthDay = new AllBirthday();
                allBirthDay.setBirthdays(getBirthdays(NotesQuery.getAllBirthDays()));
                EventBus.post(allBirthDay);
            }
        });
    }

    /**
     * Follows the same pattern as getAllNotesAsync, but the list comes from getTasks with the
     * all-tasks query and is wrapped in AllTasks.
     */
    public void getAllTaskAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                AllTasks allTasks = new AllTasks();
                allTasks.setTasks(getTasks(NotesQuery.getAllTasks()));
                EventBus.post(allTasks);
            }
        });
    }

    /**
     * The posted list holds today's overdue tasks followed by earlier overdue tasks, in the order
     * getOverDueTasks concatenates them.
     */
    public void getOverDueTaskAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                OverDueTasks tasks = new OverDueTasks();
                tasks.setTasks(getOverDueTasks());
                EventBus.post(tasks);
            }
        });
    }

    /**
     * The posted count is the sum of the two overdue counts from getOverdueTaskCount, which
     * matches the two lists getOverDueTasks joins.
     */
    public void getOverDueTaskCountAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                OverDueTaskCount overDueTaskCount = new OverDueTaskCount();
                overDueTaskCount.setCount(getOverdueTaskCount());
                EventBus.post(overDueTaskCount);
            }
        });
    }

    public void getArchivedTaskAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                ArchivedTask archivedTask = new ArchivedTask();
                archivedTask.setTasks(getTasks(NotesQuery.getArchivedTask()));
                EventBus.post(archivedTask);
            }
        });
    }

    /**
     * Posts the combined list from getTodayEvent, with birthdays first and then tasks, typed as
     * the common Notes base.
     */
    public void getTodaysEventAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                TodayEvents todayEvents = new TodayEvents();
                todayEvents.setTodaysEvent(getTodayEvent());
                EventBus.post(todayEvents);
            }
        });
    }

    public void getTodayTaskAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                TodayTask todayTask = new TodayTask();
                todayTask.setTodayTask(getTasks(NotesQuery.getTodayTasks()));
                EventBus.post(todayTask);
            }
        });
    }

    public void getTodayBirthdayAsync() {
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                TodayBirthday todayBirthday = new TodayBirthday();
                todayBirthday.setTodayBirthday(getTodayBirthday());
                EventBus.post(todayBirthday);
            }
        });
    }

    public List<Birthday> getTodayBirthday() {
        return getBirthdays(NotesQuery.getTodayBirthDays());
    }

    /**
     * Reads attachment rows for every note, not just one. An empty result gives an empty list,
     * because the do-while body runs only after moveToFirst succeeds.
     */
    public List<Attachment> getAllAttachments() {
        ArrayList<Attachment> attachments = new ArrayList<>();
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(NotesQuery.getAllAttachments(), null);
        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();

                attachment.setId(cursor.getLong(cursor.getColumnIndex("id")));
                attachment.setAttachmentType(AttachmentType.getAttachmentType(cursor.getString(cursor.getColumnIndex("attachment_type"))));
                attachment.setNotesId(cursor.getString(cursor.getColumnIndex("notes_id")));
                attachment.setNotesUID(cursor.getString(cursor.getColumnIndex("notes_uid")));
                attachment.setAttachmentTitle(cursor.getString(cursor.getColumnIndex("attachment_title")));
                attachment.setAttachmentPath(cursor.getString(cursor.getColumnIndex("attachment_path")));

                attachments.add(attachment);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return attachments;
    }

    /**
     * Builds the columns shared by all record types. Booleans are stored as 1 or 0, and
     * time_last_modified is stamped with the current time on every insert and update that uses
     * these values.
     */
    private ContentValues generateValuesForNotes(Notes notes) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", notes.getId());
        contentValues.put("type", notes.getType().getType());
        contentValues.put("source_type", notes.getSourceType().getSource());
        contentValues.put("account_name", notes.getAccountName());
        contentValues.put("account_uid", notes.getAccountUId());
        contentValues.put("is_archived", notes.isArchived() ? 1 : 0);
        contentValues.put("is_deleted", notes.isDeleted() ? 1 : 0);
        // A zero creation time means the object has never been saved. For example, a new task with
        // timeCreated 0 gets the current millis, while a loaded task keeps its stored value, so
        // updates do not reset it.
        if (notes.getTimeCreated() == 0) {
            contentValues.put("time_created", System.currentTimeMillis());
        } else {
            contentValues.put("time_created", notes.getTimeCreated());
        }
        contentValues.put("time_last_modified", System.currentTimeMillis());
        contentValues.put("is_alert", notes.isAlert() ? 1 : 0);

        return contentValues;
    }

    /**
     * When the record has no Alert, only the id is put. An update then rewrites nothing but the
     * id, and an insert creates a row holding only the id. alert_type is also left out when it is
     * null.
     */
    private ContentValues generateValuesForAlert(Notes notes) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", notes.getId());
        if (notes.getAlert() != null) {
            contentValues.put("alert_time", notes.getAlert().getAlertTime());
            contentValues.put("alert_before", notes.getAlert().getAlertBefore());
            if (notes.getAlert().getAlertType() != null)
                contentValues.put("alert_type", notes.getAlert().getAlertType().getType());
        }

        return contentValues;
    }

    /**
     * Same rule as the alert values: without an EventTime only the id is written, and repeat_every
     * is left out when it is null.
     */
    private ContentValues generateValuesForEventTime(Notes notes) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", notes.getId());

        if (notes.getEventTime() != null) {
            EventTime eventTime = notes.getEventTime();
            contentValues.put("julian_day", eventTime.getJulianDay());
            contentValues.put("time_of_day", eventTime.getTimeOfDay());
            contentValues.put("repeat_duration", eventTime.getRepeatDuration());
            if (eventTime.getRepeatEvery() != null)
                contentValues.put("repeat_every", eventTime.getRepeatEvery().getType());
            contentValues.put("next_event_time", eventTime.getNextEventTime());
        }

        return contentValues;
    }

    private ContentValues generateValuesForBirthDay(Birthday note) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", note.getId());
        contentValues.put("birthday_to", note.getTo());
        contentValues.put("birthday_photo_url", note.getPhotoUrl());
        contentValues.put("birthday_to_email", note.getEmail());
        return contentValues;
    }

    private ContentValues generateValuesForNote(Note note) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", note.getId());
        contentValues.put("title", note.getTitle());
        contentValues.put("text_note", note.getTextNote());

        return contentValues;
    }

    /**
     * No id column is put, so the attachment row's own id is left to the table. The owning note's
     * id and account uid link the row back, and notes_id is the column updateNote deletes by.
     */
    private ContentValues generateValuesForAttachment(Note note, Attachment attachment) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("attachment_type", attachment.getAttachmentType().getType());
        contentValues.put("notes_id", note.getId());
        contentValues.put("notes_uid", note.getAccountUId());
        contentValues.put("attachment_title", attachment.getAttachmentTitle());
        contentValues.put("attachment_path", attachment.getAttachmentPath());

        return contentValues;
    }

    /**
     * is_done is put as a Boolean. getTasks reads it back with getInt and treats any nonzero value
     * as done.
     */
    private ContentValues generateValuesForTask(Task task) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", task.getId());
        contentValues.put("title", task.getTitle());
        contentValues.put("desc", task.getDesc());
        contentValues.put("is_done", task.isDone());

        return contentValues;
    }

    /**
     * A zero id marks an unsaved note, so one is generated, and a null account uid is replaced
     * with a random UUID. The notes row and the note row get the same id, which the later updates
     * and attachment lookups filter on.
     */
    public void addNote(Note note) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        if (note.getId() == 0) {
            note.setId(NotesUtil.generateId());
        }

        if (note.getAccountUId() == null) {
            note.setAccountUId(UUID.randomUUID().toString());
        }

        db.insert("notes", null, generateValuesForNotes(note));
        db.insert("note", null, generateValuesForNote(note));

        // A null list writes no attachments, but the two rows above are already inserted.
        if (note.getAttachments() == null) {
            return;
        }

        for (Attachment attachment : note.getAttachments()) {
            db.insert("attachment", null, generateValuesForAttachment(note, attachment));
        }
    }

    /**
     * Uses the same id and uid defaulting as addNote. The next event time and alert time are
     * computed on the object before its rows are built, so alert_table and event_time receive the
     * recomputed values.
     */
    public void addBirthday(Birthday note) {
        if (note.getId() == 0) {
            note.setId(NotesUtil.generateId());
        }

        if (note.getAccountUId() == null) {
            note.setAccountUId(UUID.randomUUID().toString());
        }

        NotesUtil.generateNextEvent(note);
        NotesUtil.generateAlertTime(note);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.insert("notes", null, generateValuesForNotes(note));
        db.insert("birthday", null, generateValuesForBirthDay(note));
        db.insert("alert_table", null, generateValuesForAlert(note));
        db.insert("event_time", null, generateValuesForEventTime(note));

        NotesUtil.updateWidgetToday(mContext);
    }

    /**
     * Mirrors addBirthday with a task row in place of the birthday row. After the inserts it also
     * calls scheduleTaskToAM before refreshing the widget.
     */
    public void addTask(Task task) {
        if (task.getId() == 0) {
            task.setId(NotesUtil.generateId());
        }

        if (task.getAccountUId() == null) {
            task.setAccountUId(UUID.randomUUID().toString());
        }

        NotesUtil.generateNextEvent(task);
        NotesUtil.generateAlertTime(task);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.insert("notes", null, generateValuesForNotes(task));
        db.insert("task", null, generateValuesForTask(task));
        db.insert("alert_table", null, generateValuesForAlert(task));
        db.insert("event_time", null, generateValuesForEventTime(task));

        NotesUtil.scheduleTaskToAM(mContext);
        NotesUtil.updateWidgetToday(mContext);
    }

    /**
     * Expects a note that is already saved: its id is used as the filter and is not generated
     * here. Attachments are replaced, not merged. Every row with this notes_id is deleted and the
     * current list is inserted again, so a null list leaves the note with no attachments.
     */
    public void updateNote(Note note) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.update("notes", generateValuesForNotes(note), "id=" + note.getId(), null);
        db.update("note", generateValuesForNote(note), "id=" + note.getId(), null);
        db.delete("attachment", "notes_id=" + note.getId(), null);
        if (note.getAttachments() == null) {
            return;
        }
        for (Attachment attachment : note.getAttachments()) {
            db.insert("attachment", null, generateValuesForAttachment(note, attachment));
        }
    }

    /**
     * Recomputes next event and alert time first, then rewrites all four rows by id. If a row is
     * missing in one of the tables, update changes nothing there, because no insert is attempted.
     */
    public void updateBirthday(Birthday note) {
        NotesUtil.generateNextEvent(note);
        NotesUtil.generateAlertTime(note);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.update("notes", generateValuesForNotes(note), "id=" + note.getId(), null);
        db.update("birthday", generateValuesForBirthDay(note), "id=" + note.getId(), null);
        db.update("alert_table", generateValuesForAlert(note), "id=" + note.getId(), null);
        db.update("event_time", generateValuesForEventTime(note), "id=" + note.getId(), null);

        NotesUtil.updateWidgetToday(mContext);
    }

    /**
     * Same sequence as updateBirthday, using the task table. It ends with the same scheduling and
     * widget calls as addTask.
     */
    public void updateTask(Task task) {
        NotesUtil.generateNextEvent(task);
        NotesUtil.generateAlertTime(task);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.update("notes", generateValuesForNotes(task), "id=" + task.getId(), null);
        db.update("task", generateValuesForTask(task), "id=" + task.getId(), null);
        db.update("alert_table", generateValuesForAlert(task), "id=" + task.getId(), null);
        db.update("event_time", generateValuesForEventTime(task), "id=" + task.getId(), null);

        NotesUtil.scheduleTaskToAM(mContext);
        NotesUtil.updateWidgetToday(mContext);
    }

    /**
     * Writes only is_done in the task table, so time_last_modified in notes is not touched by this
     * call.
     */
    public void updateTaskDoneStatus(long id, boolean done) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_done", done);
        db.update("task", contentValues, "id=" + id, null);

        NotesUtil.scheduleTaskToAM(mContext);
        NotesUtil.updateWidgetToday(mContext);
    }

    /**
     * Deletes only the notes row with this id. This method issues no delete against the type,
     * alert, event_time or attachment tables.
     */
    public void deleteNotes(long id) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.delete("notes", "id=" + id, null);

        NotesUtil.scheduleTaskToAM(mContext);
        NotesUtil.updateWidgetToday(mContext);
    }

    /**
     * Keeps the row and sets is_deleted to 1. getNotesFromCursor reads the flag back into
     * isDeleted on later loads.
     */
    public void softDeleteNotes(long id) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_deleted", 1);
        db.update("notes", contentValues, "id=" + id, null);

        NotesUtil.scheduleTaskToAM(mContext);
        NotesUtil.updateWidgetToday(mContext);
    }

    /**
     * Fills the common columns into the given object, or into a new Notes when null, and returns
     * that same object. This is why callers can pass a Note, Birthday or Task and cast the result
     * back to its type.
     */
    private Notes getNotesFromCursor(Cursor cursor, Notes notes) {
        if (notes == null) {
            notes = new Notes();
        }

        notes.setId(cursor.getLong(cursor.getColumnIndex("id")));
        notes.setType(NoteType.getNoteType(cursor.getString(cursor.getColumnIndex("type"))));
        notes.setSourceType(Sources.getSources(cursor.getString(cursor.getColumnIndex("source_type"))));
        notes.setAccountName(cursor.getString(cursor.getColumnIndex("account_name")));
        notes.setAccountUId(cursor.getString(cursor.getColumnIndex("account_uid")));
        notes.setArchived(cursor.getInt(cursor.getColumnIndex("is_archived")) != 0);
        notes.setDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")) != 0);
        notes.setTimeCreated(cursor.getLong(cursor.getColumnIndex("time_created")));
        notes.setTimeLastUpdated(cursor.getLong(cursor.getColumnIndex("time_last_modified")));
        // This setAlert call takes the is_alert flag. The next line uses a different overload that
        // sets the Alert object, which is null when the query selected no alert columns.
        notes.setAlert(cursor.getInt(cursor.getColumnIndex("is_alert")) != 0);
        notes.setAlert(getAlertFromCursor(cursor));
        notes.setEventTime(getEventTimeFromCursor(cursor));

        return notes;
    }

    private EventTime getEventTimeFromCursor(Cursor cursor) {
        EventTime eventTime = null;

        // getColumnIndex returns -1 when the query did not select julian_day. Queries without the
        // event_time columns therefore leave eventTime null instead of failing.
        if (cursor.getColumnIndex("julian_day") != -1) {
            eventTime = new EventTime();
            eventTime.setJulianDay(cursor.getLong(cursor.getColumnIndex("julian_day")));
            eventTime.setTimeOfDay(cursor.getLong(cursor.getColumnIndex("time_of_day")));
            eventTime.setRepeatDuration(cursor.getInt(cursor.getColumnIndex("repeat_duration")));
            eventTime.setRepeatEvery(RepeatType.getRepeatType(cursor.getString(cursor.getColumnIndex("repeat_every"))));
            eventTime.setNextEventTime(cursor.getLong(cursor.getColumnIndex("next_event_time")));
        }

        return eventTime;
    }

    private Alert getAlertFromCursor(Cursor cursor) {
        Alert alert = null;

        // Same check as for event time: without an alert_time column the alert stays null.
        if (cursor.getColumnIndex("alert_time") != -1) {
            alert = new Alert();
            alert.setAlertTime(cursor.getLong(cursor.getColumnIndex("alert_time")));
            alert.setAlertBefore(cursor.getInt(cursor.getColumnIndex("alert_before")));
            alert.setAlertType(AlertType.getAlertType(cursor.getString(cursor.getColumnIndex("alert_type"))));
        }

        return alert;
    }

    /**
     * For each note, a second query loads its attachments through the same database handle while
     * the outer cursor is still open.
     */
    private List<Note> getNotes() {
        List<Note> notes = new ArrayList<Note>();
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(NotesQuery.getAllNotes(), null);

        if (cursor.moveToFirst()) {
            do {
                Note note = new Note();

                note = (Note) getNotesFromCursor(cursor, note);

                note.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                note.setTextNote(cursor.getString(cursor.getColumnIndex("text_note")));
                note.setAttachments(getAttachments(note.getId(), db));
                notes.add(note);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return notes;
    }

    /**
     * Public and driven by whatever SQL is passed in, but that query must select the notes columns
     * and the three birthday columns, or getColumnIndex yields -1 for the reads below.
     */
    public List<Birthday> getBirthdays(String query) {
        List<Birthday> notes = new ArrayList<Birthday>();
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Birthday note = new Birthday();

                note = (Birthday) getNotesFromCursor(cursor, note);

                note.setTo(cursor.getString(cursor.getColumnIndex("birthday_to")));
                note.setPhotoUrl(cursor.getString(cursor.getColumnIndex("birthday_photo_url")));
                note.setEmail(cursor.getString(cursor.getColumnIndex("birthday_to_email")));

                notes.add(note);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return notes;
    }

    /**
     * The query must select the notes columns plus title, desc and is_done. Callers that later
     * read getEventTime also need the event_time columns.
     */
    private List<Task> getTasks(String query) {
        List<Task> tasks = new ArrayList<Task>();
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Task task = new Task();

                task = (Task) getNotesFromCursor(cursor, task);

                task.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                task.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
                task.setDone(cursor.getInt(cursor.getColumnIndex("is_done")) != 0);

                tasks.add(task);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return tasks;
    }

    /**
     * A null db falls back to a readable handle. getNotes passes its own handle so both cursors
     * share it.
     */
    private ArrayList<Attachment> getAttachments(long id, SQLiteDatabase db) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        if (db == null) {
            db = mDatabaseHelper.getReadableDatabase();
        }

        Cursor cursor = db.rawQuery(NotesQuery.getAttachments(id), null);
        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();

                attachment.setId(cursor.getLong(cursor.getColumnIndex("id")));
                attachment.setAttachmentType(AttachmentType.getAttachmentType(cursor.getString(cursor.getColumnIndex("attachment_type"))));
                attachment.setNotesId(cursor.getString(cursor.getColumnIndex("notes_id")));
                attachment.setNotesUID(cursor.getString(cursor.getColumnIndex("notes_uid")));
                attachment.setAttachmentTitle(cursor.getString(cursor.getColumnIndex("attachment_title")));
                attachment.setAttachmentPath(cursor.getString(cursor.getColumnIndex("attachment_path")));

                attachments.add(attachment);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return attachments;
    }

    /**
     * Returns null, not an empty list, when the query yields no tasks. Otherwise it keeps the
     * first task and each following task with the same next event time, stopping at the first
     * different one. For next times 500, 500, 900, 500 it returns the first two. Each task must
     * carry an EventTime, so the query must select the event_time columns.
     */
    public ArrayList<Task> getClosestAlertTask() {
        List<Task> tasks = getTasks(NotesQuery.getClosestTaskAlert());
        ArrayList<Task> closestAlertTask = new ArrayList<>();
        long nextEventTime = 0;

        // Collect the leading tasks that share the earliest next event time
        for (Task task : tasks) {
            if (nextEventTime == 0) {
                closestAlertTask.add(task);
                nextEventTime = task.getEventTime().getNextEventTime();
            } else if (nextEventTime != task.getEventTime().getNextEventTime()) {
                break;
            } else {
                closestAlertTask.add(task);
            }
        }

        if (tasks.size() > 0) {
            return closestAlertTask;
        }

        return null;
    }

    /**
     * Today's overdue tasks come first, then the other overdue tasks. getOverdueTaskCount sums the
     * two matching counts.
     */
    private List<Task> getOverDueTasks() {
        List<Task> tasks = getTasks(NotesQuery.getOverDueTodayTask());
        tasks.addAll(getTasks(NotesQuery.getOverDueTask()));

        return tasks;
    }

    private List<Task> getDirtyTasks() {
        return getTasks(NotesQuery.getDirtyTask());
    }

    /**
     * Birthdays are added before tasks, and both lists are built from the same today queries the
     * separate async methods use.
     */
    public List<Notes> getTodayEvent() {
        List<Notes> todayEvent = new ArrayList<>();
        List<Birthday> todayBirthday = getBirthdays(NotesQuery.getTodayBirthDays());
        List<Task> todayTasks = getTasks(NotesQuery.getTodayTasks());

        todayEvent.addAll(todayBirthday);
        todayEvent.addAll(todayTasks);

        return todayEvent;
    }

    /**
     * For each birthday the dirty query returns, recomputes next event and alert time and rewrites
     * only the alert_table and event_time rows. The notes and birthday rows stay as they were.
     */
    public void cleanDirtyBirthday() {
        List<Birthday> dirtyBirthday = getBirthdays(NotesQuery.getDirtyBirthday());
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        for (Birthday note : dirtyBirthday) {
            NotesUtil.generateNextEvent(note);
            NotesUtil.generateAlertTime(note);

            db.update("alert_table", generateValuesForAlert(note), "id=" + note.getId(), null);
            db.update("event_time", generateValuesForEventTime(note), "id=" + note.getId(), null);
        }
    }

    /**
     * Tasks whose repeat type is NONE are skipped and keep their stored times. All others are
     * recomputed and get their alert, task and event_time rows rewritten. The repeat check reads
     * getEventTime, so the dirty-task query must select the event_time columns.
     */
    public void cleanDirtyTasks() {
        List<Task> dirtyTask = getDirtyTasks();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        for (Task task : dirtyTask) {
            if (task.getEventTime().getRepeatEvery() == RepeatType.NONE) {
                continue;
            }
            NotesUtil.generateNextEvent(task);
            NotesUtil.generateAlertTime(task);

            db.update("alert_table", generateValuesForAlert(task), "id=" + task.getId(), null);
            db.update("task", generateValuesForTask(task), "id=" + task.getId(), null);
            db.update("event_time", generateValuesForEventTime(task), "id=" + task.getId(), null);
        }
    }

    public int getTodayTaskCount() {
        return getCount(NotesQuery.getTodayTaskCount());
    }

    public int getTodayBirthdayCount() {
        return getCount(NotesQuery.getTodayBirthDayCount());
    }

    /**
     * Adds two counts that are queried separately, in step with getOverDueTasks, which joins the
     * two matching lists.
     */
    public int getOverdueTaskCount() {
        return getCount(NotesQuery.getOverDueTaskCount()) + getCount(NotesQuery.getOverDueTodayTaskCount());
    }

    /**
     * Reads the first column of the first row, and returns 0 when the query yields no row.
     */
    private int getCount(String query) {
        int count = 0;
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    /**
     * Hands out increasing ids from the id_tracker row with id 1. If that row exists, it returns
     * the stored value plus one and updates the row. Otherwise it seeds from the getNextId query
     * plus one, or 1 if that query returns no row, and inserts the tracker row. For example, a
     * tracker holding 41 returns 42 and stores 42. synchronized only serialises callers on this
     * instance.
     */
    public synchronized long getNextId() {
        long nextId = 0;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(NotesQuery.getLastId(), null);
        boolean isNew = false;

        if (cursor.moveToFirst()) {
            nextId = cursor.getLong(0) + 1;
        } else {
            // No tracked id yet: derive it from the stored rows
            Cursor idCursor = db.rawQuery(NotesQuery.getNextId(), null);

            if (idCursor.moveToFirst()) {
                nextId = idCursor.getLong(0) + 1;
            } else {
                nextId = 1;
            }

            idCursor.close();
            isNew = true;
        }

        ContentValues contentValues = new ContentValues();
        // The tracker always lives in row id 1, which is what the update below filters on.
        contentValues.put("id", 1);
        contentValues.put("row_id", nextId);

        // isNew is set only when the tracker query returned no row, so the first call inserts the
        // row and every later call updates it.
        if (isNew) {
            db.insert("id_tracker", null, contentValues);
        } else {
            db.update("id_tracker", contentValues, "id=1", null);
        }

        cursor.close();

        return nextId;
    }

    /**
     * Gives a fresh random account uid to each row the dirty-uid query returns. A null db falls
     * back to the writable handle. All rows are collected and the cursor closed before any update
     * runs, so no write happens while the query cursor is open.
     */
    public void cleanUID(SQLiteDatabase db) {
        if (db == null) {
            db = mDatabaseHelper.getWritableDatabase();
        }

        Cursor cursor = db.rawQuery(NotesQuery.getDirtyUID(), null);
        List<Notes> dirty = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                dirty.add(getNotesFromCursor(cursor, null));
            } while (cursor.moveToNext());
        }

        cursor.close();

        for (Notes note : dirty) {
            // Only account_uid is written back. The other fields loaded into the object are used
            // for nothing but its id.
            note.setAccountUId(UUID.randomUUID().toString());

            ContentValues contentValues = new ContentValues();
            contentValues.put("account_uid", note.getAccountUId());
            db.update("notes", contentValues, "id=" + note.getId(), null);
        }
    }
}
