/*
 * Exercises the task features end to end from a fresh app start: creating a task through the
 * dashboard form, listing it in the Tasks, OverDue, Archive and Today panels, marking it done,
 * editing it and deleting it. Tasks are seeded through AppHarness before start, and each check
 * reads the visible text of the shown list, the strike-through flag on titles, or the alarm
 * scheduled for TaskReceiver. Small helpers find a row by its title in either the panel or the
 * dashboard card layout, tap it, open its context menu or fill the date picker, and each ends with
 * settle so queued work has run before the next assertion. Times are day offsets plus a
 * millisecond time of day, where -1 means all day.
 */
package com.branonex.notemate;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.receivers.TaskReceiver;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.notemate.activity.HomeActivity;
import com.branonex.notemate.fragments.CreateTaskFragment;
import com.branonex.notemate.fragments.DashboardFragment;
import com.branonex.notemate.fragments.PanelFragment;
import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.branonex.notemate.AppHarness.midnight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task jobs through the screens from the app's start; setup through NotesDataManager.addTask. */
@RunWith(RobolectricTestRunner.class)
public class TasksJobsTest {

    /**
     * LAST_MINUTE is 24 * 3,600,000 - 60,000 = 86,340,000 ms after the day start, i.e. 23:59, the
     * latest time still on the same day.
     */
    private static final long HOUR = 3600000L;
    private static final long LAST_MINUTE = 24 * HOUR - 60000L;

    /**
     * Seeds a non-repeating task whose description is its title plus " details", so tests can spot
     * the expanded description text.
     */
    private static void addTask(String title, long day, long timeOfDay, boolean done) {
        AppHarness.addTask(title, title + " details", day, timeOfDay, RepeatType.NONE, 0, done);
    }

    /**
     * Builds a day header as shown in the lists: day of month, month abbreviation and year,
     * upper-cased in the US locale.
     */
    private static String header(long day) {
        return new SimpleDateFormat("d MMM yyyy", Locale.US).format(new Date(day)).toUpperCase(Locale.US);
    }

    /**
     * Formats a time of day as the lists show it in 12-hour form, e.g. time(23, 59) gives 11:59
     * PM; the date part of the instant does not matter.
     */
    private static String time(int hour, int minute) {
        return new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(midnight(0) + (hour * 60 + minute) * 60000L));
    }

    /**
     * Asserts the form fragment is on screen before returning its view, so a wrong navigation
     * fails here.
     */
    private static View form(HomeActivity activity) {
        assertTrue(AppHarness.shown(activity) instanceof CreateTaskFragment);
        return AppHarness.shown(activity).getView();
    }

    /**
     * The panel fragment puts its list as the first child of panel_content.
     */
    private static ListView list(HomeActivity activity) {
        return (ListView) ((ViewGroup) AppHarness.shown(activity).getView().findViewById(R.id.panel_content)).getChildAt(0);
    }

    /**
     * Checks both title ids because panel rows and dashboard card rows use different layouts; only
     * rows currently laid out as children are searched.
     */
    private static TextView title(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.task_title, R.id.card_task_title}) {
                TextView text = (TextView) list.getChildAt(i).findViewById(id);
                if (text != null && text.getText().toString().equals(title)) {
                    return text;
                }
            }
        }
        throw new AssertionError(title + " not in " + AppHarness.texts(list));
    }

    /**
     * getPositionForView gives the adapter position, so the first visible position is subtracted
     * to reach the child index.
     */
    private static View row(ListView list, String title) {
        return list.getChildAt(list.getPositionForView(title(list, title)) - list.getFirstVisiblePosition());
    }

    /**
     * Done tasks are drawn with the strike-through paint flag.
     */
    private static boolean struck(ListView list, String title) {
        return (title(list, title).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /**
     * Passes the adapter's item id so the list's click listener sees the same arguments as a real
     * tap.
     */
    private static void tap(ListView list, String title) {
        int position = list.getPositionForView(title(list, title));
        list.performItemClick(row(list, title), position, list.getAdapter().getItemId(position));
        AppHarness.settle();
    }

    /**
     * A long-press opens a dialog menu whose first item must read delete; clicking it removes the
     * task.
     */
    private static void delete(ListView list, String title) {
        assertTrue(list.showContextMenuForChild(row(list, title)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("delete", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        AppHarness.settle();
    }

    /**
     * Opens the date picker from the form, sets it to the calendar day of the given instant and
     * confirms.
     */
    private static void pickDate(View form, long day) {
        AppHarness.click(form, R.id.task_date);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
    }

    /**
     * Presses done on the form and returns the message of the alert it raised for the first
     * missing field.
     */
    private static String doneAlert(HomeActivity activity) {
        AppHarness.done(activity);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void createTaskFromDashboardAfterEachMissingField() {
        // The Task entry of the floating menu is found by its title, so the test does not depend
        // on the entry's position.
        HomeActivity activity = AppHarness.start();
        ViewGroup fab = (ViewGroup) activity.findViewById(R.id.fab);
        for (int i = 0; i < fab.getChildCount(); i++) {
            if (fab.getChildAt(i) instanceof FloatingActionButton
                    && "Task".equals(((FloatingActionButton) fab.getChildAt(i)).getTitle())) {
                fab.getChildAt(i).performClick();
            }
        }
        AppHarness.settle();
        View form = form(activity);
        // Validation runs field by field in a fixed order, title, date, time, then repeat
        // duration, and the form stays open after each alert.
        assertEquals("Enter Task", doneAlert(activity));
        ((EditText) form.findViewById(R.id.task_title)).setText("Buy milk");
        assertEquals("Select Due Date", doneAlert(activity));
        pickDate(form, midnight(1));
        assertEquals("Select Task Due Time", doneAlert(activity));
        AppHarness.click(form, R.id.task_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) form.findViewById(R.id.task_repeat_every)).setSelection(2);
        AppHarness.settle();
        assertEquals("Specify Repeat Duration", doneAlert(activity));
        assertTrue(AppHarness.shown(activity) instanceof CreateTaskFragment);
        // a duration of 0 saves the task as not repeating
        ((EditText) form.findViewById(R.id.task_repeat_duration)).setText("0");
        // Broadcasts are cleared just before saving so the first broadcast seen afterwards is the
        // widget update caused by the save.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        AppHarness.done(activity);

        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        // Tomorrow at 09:30 is midnight(1) plus 9 hours and 30 minutes; the task alarm must fire
        // at exactly that millisecond.
        long due = midnight(1) + 9 * HOUR + 30 * 60000L;
        assertEquals(due, AppHarness.alarm(TaskReceiver.class).getTriggerAtMs());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(RepeatType.NONE, NotesDataManager.getInstance().getClosestAlertTask().get(0).getEventTime().getRepeatEvery());

        // Drawer position 3 is the Tasks panel; the new task shows under tomorrow's header with
        // its 12-hour time.
        AppHarness.pickDrawer(activity, 3);
        assertEquals(Arrays.asList(header(midnight(1)), "Buy milk", time(9, 30)), AppHarness.texts(list(activity)));
    }

    @Test
    public void tasksPanelListsDaysAndExpandsDescription() {
        // Yesterday's open task is left out of this panel and the one two days ahead comes after
        // today's group; within today, 00:00 sorts first, the all-day task after it and 23:59
        // last.
        addTask("Yesterday", midnight(-1), 10 * HOUR, false);
        addTask("Later", midnight(2), 8 * HOUR, false);
        addTask("Morning", midnight(0), 0, false);
        addTask("All day", midnight(0), -1, false);
        addTask("Evening", midnight(0), LAST_MINUTE, false);
        HomeActivity activity = AppHarness.start();

        AppHarness.pickDrawer(activity, 3);
        ListView list = list(activity);
        assertEquals(Arrays.asList(header(midnight(0)), "Morning", time(0, 0), "All day", "All Day",
                "Evening", time(23, 59), header(midnight(2)), "Later", time(8, 0)),
                AppHarness.texts(list));
        // Tapping a row expands only that row's description; other rows keep their sub-content
        // hidden.
        tap(list, "Evening");
        assertTrue(AppHarness.texts(row(list, "Evening")).contains("Evening details"));
        assertEquals(View.GONE, row(list, "Morning").findViewById(R.id.task_sub_content).getVisibility());
        // The panel's add button opens the same create form with the title Create Task.
        AppHarness.click(AppHarness.shown(activity).getView(), R.id.panel_add);
        assertEquals("Create Task", activity.getTitle().toString());
        form(activity);
    }

    @Test
    public void markDoneInPanelEditScreenAndCard() {
        // Both tasks are today, so the dashboard card counts 2.
        addTask("Walk", midnight(0), -1, false);
        addTask("Read", midnight(0), LAST_MINUTE, false);
        HomeActivity activity = AppHarness.start();

        ListView card = (ListView) activity.findViewById(R.id.card_list);
        assertTrue(AppHarness.texts((View) card.getParent()).contains("You have 2 Tasks"));
        // A tap on a card row opens the form for that task; ticking done there and going back
        // leaves only that title struck in the card.
        tap(card, "Walk");
        View form = form(activity);
        assertEquals("Walk", ((TextView) form.findViewById(R.id.task_title)).getText().toString());
        form.findViewById(R.id.task_done).performClick();
        AppHarness.settle();
        activity.onBackPressed();
        AppHarness.settle();
        assertTrue(struck(card, "Walk"));
        assertFalse(struck(card, "Read"));

        AppHarness.pickDrawer(activity, 3);
        assertTrue(struck(list(activity), "Walk"));
        // After Walk is done, the next task alarm is Read's, at 23:59 today.
        assertEquals(midnight(0) + LAST_MINUTE, AppHarness.alarm(TaskReceiver.class).getTriggerAtMs());
        row(list(activity), "Read").findViewById(R.id.task_done).performClick();
        AppHarness.settle();
        assertTrue(struck(list(activity), "Read"));
        // a done task no longer rings; unticking it sets its alarm again, ticking cancels it again
        assertNull(AppHarness.alarm(TaskReceiver.class));
        row(list(activity), "Read").findViewById(R.id.task_done).performClick();
        AppHarness.settle();
        assertEquals(midnight(0) + LAST_MINUTE, AppHarness.alarm(TaskReceiver.class).getTriggerAtMs());
        row(list(activity), "Read").findViewById(R.id.task_done).performClick();
        AppHarness.settle();

        // A new start reads from storage, so Read still shows struck.
        activity = AppHarness.start();
        assertTrue(struck((ListView) activity.findViewById(R.id.card_list), "Read"));
    }

    @Test
    public void editTaskThroughTheEditSwitch() {
        addTask("Pay rent", midnight(0), LAST_MINUTE, false);
        HomeActivity activity = AppHarness.start();

        AppHarness.pickDrawer(activity, 3);
        tap(list(activity), "Pay rent");
        // The edit button on the expanded row opens the form read-only; the title field stays
        // disabled until toggle_edit is pressed.
        row(list(activity), "Pay rent").findViewById(R.id.task_edit).performClick();
        AppHarness.settle();
        View form = form(activity);
        EditText title = (EditText) form.findViewById(R.id.task_title);
        assertFalse(title.isEnabled());
        assertEquals(time(23, 59), ((TextView) form.findViewById(R.id.task_time)).getText().toString());

        form.findViewById(R.id.toggle_edit).performClick();
        AppHarness.settle();
        assertTrue(title.isEnabled());
        title.setText("Pay rent now");
        // Making the task all day, choosing spinner position 1 and a duration of 2 is stored as
        // RepeatType.DAY with duration 2, and done returns to the Tasks panel.
        form.findViewById(R.id.task_allday).performClick();
        ((Spinner) form.findViewById(R.id.task_repeat_every)).setSelection(1);
        AppHarness.settle();
        ((EditText) form.findViewById(R.id.task_repeat_duration)).setText("2");
        AppHarness.done(activity);

        assertTrue(AppHarness.shown(activity) instanceof PanelFragment);
        assertEquals(Arrays.asList(header(midnight(0)), "Pay rent now", "All Day"), AppHarness.texts(list(activity)).subList(0, 3));
        EventTime stored = NotesDataManager.getInstance().getTodayEvent().get(0).getEventTime();
        assertEquals(RepeatType.DAY + " 2", stored.getRepeatEvery() + " " + stored.getRepeatDuration());
    }

    @Test
    public void deleteFromTasksTodayAndArchived() {
        // Deletion works from three places, the Tasks panel, Archive (drawer position 5) and the
        // Today panel from the launcher extra, and each removal is stored, so Drop stays gone
        // after the restart.
        addTask("Keep", midnight(0), -1, false);
        addTask("Drop", midnight(0), LAST_MINUTE, false);
        addTask("Today drop", midnight(0), -1, false);
        addTask("Old done", midnight(-1), HOUR, true);
        HomeActivity activity = AppHarness.start();

        AppHarness.pickDrawer(activity, 3);
        delete(list(activity), "Drop");
        assertFalse(AppHarness.texts(list(activity)).contains("Drop"));

        AppHarness.pickDrawer(activity, 5);
        delete(list(activity), "Old done");
        // Removing the only done task leaves the archive showing its empty text.
        assertTrue(AppHarness.texts(AppHarness.shown(activity).getView()).contains("Nothing in Archive"));

        activity = AppHarness.start(AppHarness.launcherIntent().putExtra(NotesUtil.INTENT_EXTRA, NotesUtil.EXTRA_TODAY));
        delete(list(activity), "Today drop");
        // Today shows a Task header above the remaining rows, with Keep listed as All Day.
        assertEquals(Arrays.asList("Task", "Keep", "All Day"), AppHarness.texts(list(activity)));
    }

    @Test
    public void overduePanelAndDrawerBadge() {
        // Only open tasks whose time has passed count as overdue: the one two days back and
        // today's 00:00 task; the all-day task and the done task do not, so the badge reads 2.
        addTask("Two days ago", midnight(-2), 10 * HOUR, false);
        addTask("Midnight alert", midnight(0), 0, false);
        addTask("All day today", midnight(0), -1, false);
        addTask("Done yesterday", midnight(-1), HOUR, true);
        HomeActivity activity = AppHarness.start();

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        AppHarness.settle();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(Arrays.asList("OverDue", "2"), AppHarness.texts(drawer.getAdapter().getView(4, null, drawer)));

        // Drawer position 4 lists today's overdue group before the older day.
        AppHarness.pickDrawer(activity, 4);
        assertEquals(Arrays.asList(header(midnight(0)), "Midnight alert", time(0, 0),
                header(midnight(-2)), "Two days ago", time(10, 0)), AppHarness.texts(list(activity)));
    }

    @Test
    public void archivedAndTodayPanels() {
        // Only done tasks appear in Archive, oldest day first; the repeating Daily task is left
        // out even though it is marked done.
        addTask("Done before", midnight(-3), HOUR, true);
        addTask("Done at midnight", midnight(0), 0, true);
        addTask("Open before", midnight(-3), HOUR, false);
        AppHarness.addTask("Daily", null, midnight(0), 60000L, RepeatType.DAY, 1, true);
        addTask("Tonight", midnight(0), LAST_MINUTE, false);
        // The birthday is dated 30 years back and given a yearly all-day event time, so it falls
        // on today's date.
        long born = AppHarness.yearsBack(System.currentTimeMillis(), 30);
        Birthday birthday = AppHarness.birthday("Ann", null, null, born);
        birthday.setEventTime(AppHarness.task("", null, born, -1, RepeatType.YEAR, 1).getEventTime());
        AppHarness.addBirthday(birthday);
        HomeActivity activity = AppHarness.start();

        AppHarness.pickDrawer(activity, 5);
        assertEquals(Arrays.asList(header(midnight(-3)), "Done before", time(1, 0),
                header(midnight(0)), "Done at midnight", time(0, 0)), AppHarness.texts(list(activity)));

        // The Today panel lists a Birthday section with the name and the day and month parts of
        // today's header, then a Task section that includes done tasks and the repeating one at
        // 00:01.
        activity = AppHarness.start(AppHarness.launcherIntent().putExtra(NotesUtil.INTENT_EXTRA, NotesUtil.EXTRA_TODAY));
        String[] today = header(midnight(0)).split(" ");
        assertEquals(Arrays.asList("Birthday", "Ann", today[0], today[1], "Task", "Done at midnight", time(0, 0),
                "Daily", time(0, 1), "Tonight", time(23, 59)), AppHarness.texts(list(activity)));
    }
}
