/*
 * Pins two scheduling rules of the notes library under Robolectric. The first test builds unsaved
 * tasks with AppHarness.task, runs NotesUtil.generateNextEvent and compares the computed next
 * occurrence with days found by Calendar arithmetic from local midnights. The second stores a
 * fixed set of tasks around today's boundaries through AppHarness.addTask. It then runs each raw
 * NotesQuery string through a fresh NotesDatabaseHelper and compares the returned title sets,
 * along with the count methods of NotesDataManager.
 */
package com.branonex.lib.notes.util;

import android.database.Cursor;

import com.branonex.lib.notes.data.NotesQuery;
import com.branonex.lib.notes.datahelper.NotesDatabaseHelper;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.notemate.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static com.branonex.notemate.AppHarness.addTask;
import static com.branonex.notemate.AppHarness.midnight;
import static org.junit.Assert.assertEquals;

/**
 * A task's next occurrence and the bounds of the task queries. The day headers of the task lists
 * (generateTaskGroupList) are checked through the Tasks panel in TasksJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {

    /**
     * Milliseconds in one hour, 3,600,000; times of day below are offsets in ms from a local
     * midnight.
     */
    private static final long HOUR = 3600000L;

    /**
     * Builds the task as the create screen would, lets generateNextEvent fill in its EventTime,
     * and returns only the computed next occurrence; nothing is stored. A timeOfDay of -1 makes an
     * all-day task.
     */
    private static long next(long day, long timeOfDay, RepeatType repeat, int duration) {
        Task task = AppHarness.task("t", null, day, timeOfDay, repeat, duration);
        NotesUtil.generateNextEvent(task);
        return task.getEventTime().getNextEventTime();
    }

    /**
     * Calendar.add in the default time zone, so month and year steps keep the day of month and
     * clamp it when the target month is shorter.
     */
    private static long plus(long time, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    @Test
    public void nextEventOfEachRepeatType() {
        // none and all day: own day and time, all day at midnight, past or future
        assertEquals(midnight(2) + 10 * HOUR, next(midnight(2), 10 * HOUR, RepeatType.NONE, 0));
        assertEquals(midnight(-3) + 10 * HOUR, next(midnight(-3), 10 * HOUR, RepeatType.NONE, 0));
        assertEquals(midnight(-3), next(midnight(-3), -1, RepeatType.NONE, 0));
        // A daily all-day task that starts tomorrow is its own next occurrence: a future start is
        // not moved.
        assertEquals(midnight(1), next(midnight(1), -1, RepeatType.DAY, 1));
        // day: from 5 days ago, every 2 days is tomorrow, every 5 days today
        assertEquals(midnight(1) + 10 * HOUR, next(midnight(-5), 10 * HOUR, RepeatType.DAY, 2));
        // Every 5 days from day -5 lands on day 0, and today's occurrence is kept even when 10:00
        // has already passed.
        assertEquals(midnight(0) + 10 * HOUR, next(midnight(-5), 10 * HOUR, RepeatType.DAY, 5));
        assertEquals(midnight(0), next(midnight(-5), -1, RepeatType.DAY, 5));
        // month: from this day 2 months ago, every 2 months is today, every 3 next month
        long twoMonthsAgo = plus(midnight(0), Calendar.MONTH, -2);
        // Two months back plus one step of 2 months is today, kept at 01:00 whatever the current
        // time; with a 3-month step the next occurrence is one month ahead.
        assertEquals(plus(twoMonthsAgo, Calendar.MONTH, 2) + HOUR, next(twoMonthsAgo, HOUR, RepeatType.MONTH, 2));
        assertEquals(plus(twoMonthsAgo, Calendar.MONTH, 3) + HOUR, next(twoMonthsAgo, HOUR, RepeatType.MONTH, 3));
        // month: a day that has passed this month moves on to next month
        long monthBeforeYesterday = plus(midnight(-1), Calendar.MONTH, -1);
        // Starting yesterday's date a month ago, one monthly step reaches yesterday, which has
        // passed, so the expected result is two steps on.
        assertEquals(plus(monthBeforeYesterday, Calendar.MONTH, 2) + HOUR, next(monthBeforeYesterday, HOUR, RepeatType.MONTH, 1));
        // year: this year's day unless it has passed
        long tomorrow = plus(midnight(1), Calendar.YEAR, -2);
        // Start is tomorrow's date two years back: one step is last year, two steps is tomorrow,
        // which is expected.
        assertEquals(plus(tomorrow, Calendar.YEAR, 2), next(tomorrow, -1, RepeatType.YEAR, 1));
        long yesterday = plus(midnight(-1), Calendar.YEAR, -2);
        // Two steps reach yesterday, already past, so the expected occurrence is three years after
        // the start.
        assertEquals(plus(yesterday, Calendar.YEAR, 3) + HOUR, next(yesterday, HOUR, RepeatType.YEAR, 1));
        // year: every 2 years skips the next year, which is an odd number of years on
        assertEquals(plus(yesterday, Calendar.YEAR, 4) + HOUR, next(yesterday, HOUR, RepeatType.YEAR, 2));
    }

    /**
     * Opens its own helper on the application's database, runs the given SQL and collects the
     * title column; a set drops row order and duplicates, so the checks below compare membership
     * only.
     */
    private static Set<String> titles(String query) {
        Set<String> titles = new HashSet<>();
        NotesDatabaseHelper helper = new NotesDatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor cursor = helper.getReadableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        helper.close();
        return titles;
    }

    /**
     * Expected titles as a set, to compare with titles().
     */
    private static Set<String> set(String... titles) {
        return new HashSet<>(Arrays.asList(titles));
    }

    @Test
    public void todayOverdueAndArchivedBounds() {
        // 86,399,999 ms, the last millisecond of a day, used to sit a task right on the edge of
        // its day.
        long lastMs = 24 * HOUR - 1;
        // Yesterday's last millisecond, not done: expected only in the overdue query.
        addTask("lastNightOpen", null, midnight(-1), lastMs, RepeatType.NONE, 1, false);
        // Same time but done: expected only in the archived query.
        addTask("lastNightDone", null, midnight(-1), lastMs, RepeatType.NONE, 1, true);
        addTask("midnightAlert", null, midnight(0), 0, RepeatType.NONE, 1, false);
        addTask("midnightAllDay", null, midnight(0), -1, RepeatType.NONE, 1, false);
        addTask("dailyDone", null, midnight(0), 0, RepeatType.DAY, 1, true);
        // Halfway between now and the end of today, so it is always later than the current time;
        // at 10:00 it lands near 17:00.
        addTask("laterToday", null, midnight(0), (System.currentTimeMillis() - midnight(0) + lastMs) / 2, RepeatType.NONE, 1, false);
        addTask("endOfToday", null, midnight(0), lastMs, RepeatType.NONE, 1, false);
        addTask("tomorrow", null, midnight(1), 0, RepeatType.NONE, 1, false);
        // Stored and then deleted through NotesDataManager; its title appears in none of the
        // expected sets, so deleted tasks are left out of every query here.
        NotesDataManager.getInstance().deleteNotes(addTask("deletedOld", null, midnight(-2), HOUR, RepeatType.NONE, 1, false).getId());

        // Tasks from today onward, done or not; yesterday's tasks are absent.
        assertEquals(set("midnightAlert", "midnightAllDay", "dailyDone", "laterToday", "endOfToday", "tomorrow"),
                titles(NotesQuery.getAllTasks()));
        assertEquals(set("midnightAlert", "midnightAllDay", "dailyDone", "laterToday", "endOfToday"),
                titles(NotesQuery.getTodayTasks()));
        // The count method gives 4 while getTodayTasks returns five rows; both numbers are pinned
        // here.
        assertEquals(4, NotesDataManager.getInstance().getTodayTaskCount());
        assertEquals(set("lastNightOpen"), titles(NotesQuery.getOverDueTask()));
        assertEquals(set("midnightAlert"), titles(NotesQuery.getOverDueTodayTask()));
        // 2 is the sum of the two overdue queries above: lastNightOpen from past days plus
        // midnightAlert from today.
        assertEquals(2, NotesDataManager.getInstance().getOverdueTaskCount());
        assertEquals(set("lastNightDone"), titles(NotesQuery.getArchivedTask()));
    }
}
