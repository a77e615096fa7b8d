/*
 * Checks reminders end to end by firing the alarms the app placed in the shadow AlarmManager
 * rather than calling receivers directly. Each test starts HomeActivity in @Before and opens its
 * own writable NotesDatabaseHelper database, which @After closes. Rows are added through
 * AppHarness helpers, each alarm is found by receiver class with alarm() and fired with fire(),
 * and then notifications, started activities and database values are read back. Services are never
 * run on their own: the started intent is taken from the application shadow, and the service is
 * built with Robolectric and given one startCommand by hand.
 */
package com.branonex.notemate;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branonex.lib.notes.datahelper.NotesDatabaseHelper;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Attachment;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.Note;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.popups.TaskAlertActivity;
import com.branonex.lib.notes.receivers.BirthdayReceiver;
import com.branonex.lib.notes.receivers.DailyEventReceiver;
import com.branonex.lib.notes.receivers.DirtyCleanerReceiver;
import com.branonex.lib.notes.receivers.TaskReceiver;
import com.branonex.lib.notes.services.BirthdaySendMailService;
import com.branonex.lib.notes.services.FileCleanerService;
import com.branonex.lib.notes.services.TaskDoneService;
import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.lib.notes.types.AttachmentType;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.personalassistant.utils.ImagePickManager;
import com.branonex.lib.personalassistant.utils.TimeUtil;
import com.branonex.notemate.activity.HomeActivity;
import com.branonex.notemate.fragments.CreateBirthdayFragment;
import com.branonex.notemate.fragments.CreateTaskFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.branonex.notemate.AppHarness.addBirthday;
import static com.branonex.notemate.AppHarness.alarm;
import static com.branonex.notemate.AppHarness.layout;
import static com.branonex.notemate.AppHarness.midnight;
import static com.branonex.notemate.AppHarness.yearsBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminders and notifications, each reached through the alarm or broadcast that the app schedules
 * or the system sends, and the services through the PendingIntents they are started by.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersJobsTest {

    /**
     * One hour in milliseconds, used for due times and offsets.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;
    /**
     * A separate handle that value() reads through and that the tests use to back-date rows with
     * raw SQL.
     */
    private SQLiteDatabase db;

    @Before
    public void startApp() {
        // Starting the home activity is what puts the cleaner, daily and birthday alarms in place;
        // the boot test checks this before its broadcasts.
        AppHarness.start();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        db = new NotesDatabaseHelper(app).getWritableDatabase();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    @Test
    public void savingAlertingTasksSchedulesNearestAndFiringNotifiesOpensPopupAndSchedulesNext() throws Exception {
        long now = System.currentTimeMillis();
        // Each saved task re-aims the TaskReceiver alarm at the nearest next event time: first at
        // the hour-ahead task, then at the one 3 s ahead.
        Task later = taskAt("Later", now + HOUR);
        assertEquals(later.getEventTime().getNextEventTime(), alarm(TaskReceiver.class).getTriggerAtMs());
        Task soon = taskAt("Soon", now + 3000);
        ScheduledAlarm alarm = alarm(TaskReceiver.class);
        assertEquals(soon.getEventTime().getNextEventTime(), alarm.getTriggerAtMs());
        // The task alarm must be exact, not inexact or windowed.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        // Sleeps until 50 ms past the trigger so the task's time has really passed when the alarm
        // fires; max(0, …) avoids a negative sleep.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis() + 50));
        fire(alarm);

        Notification notification = notification("Soon");
        assertEquals("Soon note", extra(notification, Notification.EXTRA_TEXT));
        assertEquals("Done", notification.actions[0].title.toString());
        // Only the due task is notified; the hour-ahead one must not be posted yet.
        assertNull(notification("Later"));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskAlertActivity.class.getName(), popup.getComponent().getClassName());
        // After firing, the alarm is re-aimed at the next pending task, Later.
        assertEquals(later.getEventTime().getNextEventTime(), alarm(TaskReceiver.class).getTriggerAtMs());
    }

    @Test
    public void popupListsFiredTasksStoresDoneAppendsLaterBatchAndOpensTaskEditScreen() {
        // Both tasks share one time an hour ahead, so the single alarm delivers them together in
        // one popup.
        long at = System.currentTimeMillis() + HOUR;
        Task ann = taskAt("Call Ann", at);
        taskAt("Call Bob", at);
        fire(alarm(TaskReceiver.class));
        ActivityController<TaskAlertActivity> popup = Robolectric.buildActivity(TaskAlertActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ListView list = (ListView) popup.get().findViewById(R.id.popup_list);
        // The expected time text is produced by the same TimeUtil formatter from the task's time
        // of day.
        String time = TimeUtil.getFormatedTime(ann.getEventTime().getTimeOfDay());
        assertEquals(2, layout(list).getChildCount());
        assertEquals(Arrays.asList("Call Ann", time), AppHarness.texts(row(list, "Call Ann")));
        assertEquals(Arrays.asList("Call Bob", time), AppHarness.texts(row(list, "Call Bob")));

        row(list, "Call Ann").findViewById(R.id.task_done).performClick();
        AppHarness.settle();
        // The done click must store is_done = 1 and strike the row title through its paint flags.
        assertEquals(1, value("SELECT is_done FROM task WHERE id = ?", ann.getId()));
        TextView title = (TextView) row(list, "Call Ann").findViewById(R.id.task_title);
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Half an hour earlier than the others, so it becomes the next alarm. Its popup intent
        // reaches the open popup through newIntent, and the list grows to 3, so the new batch is
        // appended rather than replacing the first.
        Task cy = taskAt("Call Cy", at - HOUR / 2);
        fire(alarm(TaskReceiver.class));
        popup.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(3, layout(list).getChildCount());
        View cyRow = row(list, "Call Cy");
        // Tapping a row must finish the popup and start an activity carrying "extra_task_popover";
        // HomeActivity started with it shows CreateTaskFragment for that task.
        list.performItemClick(cyRow, list.getPositionForView(cyRow), cy.getId());
        assertTrue(popup.get().isFinishing());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertNotNull(open.getStringExtra("extra_task_popover"));
        HomeActivity home = AppHarness.start(open);
        assertEquals(cy.getId(), ((CreateTaskFragment) AppHarness.shown(home)).getTask().getId());
    }

    @Test
    public void doneActionMarksTaskDoneAndCancelsNotificationAndTapOpensTask() throws Exception {
        // With the popup off, firing must start no activity and post only the notification.
        new NotesSettings(app).setPopupEnable(false);
        Task task = taskAt("Pay rent", System.currentTimeMillis() + HOUR);
        fire(alarm(TaskReceiver.class));
        assertNull("popup is off", shadowOf(app).getNextStartedActivity());
        Notification notification = notification("Pay rent");

        // The Done action only records a service start, so TaskDoneService is built from that
        // intent and run once to apply it.
        notification.actions[0].actionIntent.send();
        AppHarness.settle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TaskDoneService.class, service).create().startCommand(0, 1);
        assertEquals(1, value("SELECT is_done FROM task WHERE id = ?", task.getId()));
        assertNull(notification("Pay rent"));

        // The notification body opens the task's edit screen in HomeActivity.
        notification.contentIntent.send();
        AppHarness.settle();
        HomeActivity home = AppHarness.start(shadowOf(app).getNextStartedActivity());
        assertEquals(task.getId(), ((CreateTaskFragment) AppHarness.shown(home)).getTask().getId());
    }

    @Test
    public void dailySummaryCountsTodayAndOverdueOpensTodayPanelAndReschedulesForTomorrow() throws Exception {
        Calendar now = Calendar.getInstance();
        // The daily time is set to the current hour and minute, so the next trigger is
        // predictable: tomorrow at that minute, with seconds and milliseconds zeroed.
        new NotesSettings(app).setDailyEventTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // One task today and one dated yesterday give 1 and 1 in the summary text below.
        task("Today", midnight(0), -1, RepeatType.NONE, 0);
        task("Late", midnight(-1), -1, RepeatType.NONE, 0);

        fire(alarm(DailyEventReceiver.class));

        // The summary is posted under id 222 and "Plan your day" under id 333; with tasks present,
        // 333 must be absent.
        Notification summary = shadowOf(notifications).getNotification(222);
        assertEquals("You have 1 Task Today\n1 OverDue Task", extra(summary, Notification.EXTRA_TEXT));
        assertNull(shadowOf(notifications).getNotification(333));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        assertEquals(next.getTimeInMillis(), alarm(DailyEventReceiver.class).getTriggerAtMs());
        summary.contentIntent.send();
        AppHarness.settle();
        HomeActivity home = AppHarness.start(shadowOf(app).getNextStartedActivity());
        // The tag is compared exactly as the app spells it.
        assertEquals("FragentToday", AppHarness.shown(home).getTag());
    }

    @Test
    public void dailySummaryPlansTheDayWhenNothingIsDueOpensOverdueWhenOnlyOverdueAndCountsTasks() throws Exception {
        // With no tasks at all, only id 333 is posted, titled "Plan your day".
        fire(alarm(DailyEventReceiver.class));
        assertNull(shadowOf(notifications).getNotification(222));
        assertEquals("Plan your day",
                extra(shadowOf(notifications).getNotification(333), Notification.EXTRA_TITLE));

        // Clearing the earlier notifications keeps them from matching the next checks.
        notifications.cancelAll();
        // A task two days back is overdue only, so the text has no Today line and the tap opens
        // the overdue panel.
        task("Late", midnight(-2), -1, RepeatType.NONE, 0);
        fire(alarm(DailyEventReceiver.class));
        Notification summary = shadowOf(notifications).getNotification(222);
        assertEquals("1 OverDue Task", extra(summary, Notification.EXTRA_TEXT));
        summary.contentIntent.send();
        AppHarness.settle();
        HomeActivity home = AppHarness.start(shadowOf(app).getNextStartedActivity());
        assertEquals("FragentOverDueTask", AppHarness.shown(home).getTag());

        task("Shop", midnight(0), -1, RepeatType.NONE, 0);
        task("Cook", midnight(0), -1, RepeatType.NONE, 0);
        fire(alarm(DailyEventReceiver.class));
        // Two tasks today make the plural "Tasks", and the one overdue task still counts.
        assertEquals("You have 2 Tasks Today\n1 OverDue Task",
                extra(shadowOf(notifications).getNotification(222), Notification.EXTRA_TEXT));
    }

    @Test
    public void birthdayAlarmNotifiesEachBirthdayAndSendMailOpensChooserAndTapOpensBirthday() throws Exception {
        // The birthday alarm set at start fires in local hour 9.
        assertEquals(9, hourOf(alarm(BirthdayReceiver.class).getTriggerAtMs()));
        // Ann has an email and an image and Bob has neither, which decides the large icon and the
        // Send Mail action below.
        addBirthday("Ann", "ann@example.com", Uri.fromFile(image("ann.png")).toString(), midnight(0));
        addBirthday("Bob", "", null, midnight(0));

        fire(alarm(BirthdayReceiver.class));

        Notification annNote = notification("Ann's Birthday");
        Notification bobNote = notification("Bob's Birthday");
        assertNotNull(annNote.getLargeIcon());
        assertNull(bobNote.getLargeIcon());
        assertEquals("Send Mail", annNote.actions[0].title.toString());
        assertNull(bobNote.actions);

        annNote.actions[0].actionIntent.send();
        AppHarness.settle();
        // Sending the action only records a service start; BirthdaySendMailService is run once,
        // which must clear Ann's notification and open a mail chooser.
        Robolectric.buildService(BirthdaySendMailService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertNull(notification("Ann's Birthday"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("ann@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Happy Birthday Ann!!", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        bobNote.contentIntent.send();
        AppHarness.settle();
        HomeActivity home = AppHarness.start(shadowOf(app).getNextStartedActivity());
        assertTrue(AppHarness.shown(home) instanceof CreateBirthdayFragment);
        assertTrue(AppHarness.texts(AppHarness.shown(home).getView()).contains("Bob"));
    }

    @Test
    public void bootAndUpgradeCleanDirtyNotesAndScheduleTheDailyAlarms() {
        // The three receivers whose alarms the app sets up at start and on boot or package
        // replacement.
        List<Class<?>> daily = Arrays.<Class<?>>asList(DirtyCleanerReceiver.class, DailyEventReceiver.class,
                BirthdayReceiver.class);
        for (Class<?> receiver : daily) {
            assertNotNull("scheduled at start: " + receiver, alarm(receiver));
        }
        Birthday birthday = addBirthday("Cy", "", null, midnight(0));
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // All alarms are cancelled first, so any alarm found afterwards was set by the
            // broadcast.
            for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                alarms.cancel(alarm.operation);
            }
            // The birthday's next event is pushed a year back; each broadcast must bring it
            // forward to today's midnight. The row is keyed by the birthday's id, as the test
            // assumes the two ids match.
            db.execSQL("UPDATE event_time SET next_event_time = ? WHERE id = ?",
                    new Object[]{yearsBack(midnight(0), 1), birthday.getId()});

            // The broadcast must reach the app's receivers, which re-set all three alarms and
            // correct the birthday date.
            app.sendBroadcast(new Intent(action));
            AppHarness.settle();

            for (Class<?> receiver : daily) {
                assertNotNull(action + " schedules " + receiver, alarm(receiver));
            }
            assertEquals(midnight(0), value("SELECT next_event_time FROM event_time WHERE id = ?", birthday.getId()));
        }
    }

    @Test
    public void midnightCleanerMovesPastRepeatsOnAndDeletesUnusedImages() throws Exception {
        // A daily repeat with duration 1 is marked done and then back-dated 3 days; the cleaner
        // must move its next time to today's midnight and clear is_done.
        Task task = task("Water plants", midnight(0), -1, RepeatType.DAY, 1);
        NotesDataManager.getInstance().updateTaskDoneStatus(task.getId(), true);
        db.execSQL("UPDATE event_time SET julian_day = ?, next_event_time = ? WHERE id = ?",
                new Object[]{midnight(-3), midnight(-3), task.getId()});
        Birthday birthday = addBirthday("Dee", "", Uri.fromFile(image("dee.png")).toString(), midnight(0));
        db.execSQL("UPDATE event_time SET next_event_time = ? WHERE id = ?",
                new Object[]{yearsBack(midnight(0), 1), birthday.getId()});
        Note note = new Note();
        note.setTitle("Receipt");
        note.setType(NoteType.NOTE);
        note.setSourceType(Sources.USER);
        Attachment attachment = new Attachment();
        attachment.setAttachmentType(AttachmentType.PHOTO);
        attachment.setAttachmentPath(Uri.fromFile(image("receipt.png")).toString());
        note.setAttachments(new ArrayList<>(Arrays.asList(attachment)));
        NotesDataManager.getInstance().addNote(note);
        // The orphan image is referenced by no row and must be deleted, while the birthday image,
        // the note image and .nomedia must survive.
        File orphan = image("orphan.png");
        File noMedia = new File(ImagePickManager.imagePath, ".nomedia");
        noMedia.createNewFile();

        fire(alarm(DirtyCleanerReceiver.class));

        assertEquals(midnight(0), value("SELECT next_event_time FROM event_time WHERE id = ?", task.getId()));
        assertEquals(0, value("SELECT is_done FROM task WHERE id = ?", task.getId()));
        assertEquals(midnight(0), value("SELECT next_event_time FROM event_time WHERE id = ?", birthday.getId()));
        // The cleaner starts FileCleanerService, which is run once by hand here.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FileCleanerService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FileCleanerService.class, service).create().startCommand(0, 1);
        assertFalse(orphan.exists());
        assertTrue(new File(ImagePickManager.imagePath, "dee.png").exists());
        assertTrue(new File(ImagePickManager.imagePath, "receipt.png").exists());
        assertTrue(noMedia.exists());
    }

    // ---- helpers ----

    private static Task task(String title, long day, long timeOfDay, RepeatType repeat, int duration) {
        // The note text is always the title plus " note", which notification checks rely on:
        // "Soon" gives "Soon note".
        return AppHarness.addTask(title, title + " note", day, timeOfDay, repeat, duration, false);
    }

    /**
     * Splits an absolute time into its day's midnight and the offset into that day; 10:30 gives
     * midnight plus 37,800,000 ms.
     */
    private static Task taskAt(String title, long at) {
        long midnight = AppHarness.midnightOf(at);
        return task(title, midnight, at - midnight, RepeatType.NONE, 0);
    }

    /**
     * Writes an image file into ImagePickManager.imagePath, the folder the cleaner scans.
     */
    private static File image(String name) throws Exception {
        return AppHarness.writeImage(new File(ImagePickManager.imagePath, name));
    }

    /**
     * Reads the hour in the default time zone, the same one the scheduled trigger is compared in.
     */
    private static int hourOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns the first column of the first row as a long, failing the test if the query finds no
     * row.
     */
    private long value(String sql, long id) {
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        assertTrue(cursor.moveToFirst());
        long value = cursor.getLong(0);
        cursor.close();
        return value;
    }

    /**
     * Fires the alarm's PendingIntent through the shadow, then settles so the receiver's follow-up
     * work is visible to the checks.
     */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        AppHarness.settle();
    }

    /**
     * String.valueOf turns a missing extra into the string "null", so comparisons fail instead of
     * throwing.
     */
    private static String extra(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** The posted notification whose title or text is the given one, or null. */
    private Notification notification(String titleOrText) {
        // The first notification whose title or text matches wins.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (titleOrText.equals(extra(notification, Notification.EXTRA_TITLE))
                    || titleOrText.equals(extra(notification, Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        return null;
    }

    /** The laid out popup row showing the task title. */
    private static View row(ListView list, String title) {
        // The list is laid out first so its rows exist as children; rows are matched by their
        // task_title text.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.task_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
