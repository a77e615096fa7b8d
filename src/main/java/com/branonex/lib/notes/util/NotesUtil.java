/*
 * Works out when notes fall due, groups notes for list display, and schedules the platform alarms
 * and widget refreshes that act on them. generateNextEvent turns a note's start date, time of day
 * and repeat rule into its next occurrence and stores it on the note's EventTime.
 * generateAlertTime then reads that stored value, so it must run after generateNextEvent. The
 * alarm methods reach the shared NotesDataManager singleton and the system AlarmManager, and
 * cleanDirtyNotes chains data cleanup, task alarm rescheduling and widget refresh in that order.
 * All day boundaries use the device's default time zone.
 */
package com.branonex.lib.notes.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Alert;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.models.Notes;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.models.TaskGroup;
import com.branonex.lib.notes.models.TodayGroup;
import com.branonex.lib.notes.receivers.BirthdayReceiver;
import com.branonex.lib.notes.receivers.DailyEventReceiver;
import com.branonex.lib.notes.receivers.DirtyCleanerReceiver;
import com.branonex.lib.notes.receivers.TaskReceiver;
import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.widgets.providers.TodayWidgetProvider;
import com.branonex.lib.personalassistant.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class NotesUtil {


    public static final String INTENT_EXTRA = "intent_extra";
    public static final String EXTRA_TODAY = "extra_today";
    public static final String EXTRA_OVERDUE = "extra_overdue";
    public static final String EXTRA_PLAN_MY_DAY = "extra_plan_my_day";
    public static final String EXTRA_WIDGET = "extra_widget";
    public static final String EXTRA_SINGLE_TASK = "extra_single_task";
    public static final String EXTRA_SINGLE_BIRTHDAY = "extra_single_birthday";
    public static final String EXTRA_TASK_POPOVER = "extra_task_popover";
    public static final String EXTRA_TASK_DONE = "extra_task_done";

    /**
     * Delegates to the shared data manager singleton, so ids come from one sequence across the
     * app.
     */
    public static long generateId() {
        return NotesDataManager.getInstance().getNextId();
    }

    /**
     * Midnight at the start of the current day, local time; isToday uses it as the inclusive lower
     * bound.
     */
    public static long todayStartTime() {
        Calendar calendar = new GregorianCalendar();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * The last millisecond of the current day (23:59:59.999), so isToday can compare with an
     * inclusive upper bound.
     */
    public static long todayEndTime() {
        Calendar calendar = new GregorianCalendar();

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTimeInMillis();
    }

    /**
     * The day is stepped back before the clock fields are set, and Calendar.add handles month and
     * year rollover, so on the 1st of March this gives the last day of February at 23:59:59.999.
     */
    public static long yesterdayEndTime() {
        Calendar calendar = new GregorianCalendar();

        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTimeInMillis();
    }

    /**
     * The day is subtracted before the year is added. On the 1st of March this first gives the
     * last day of February, then the same February day a year on, clamped to the 28th if the next
     * year is not a leap year.
     */
    public static long nextYearYesterdayEndTime() {
        Calendar calendar = new GregorianCalendar();

        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.add(Calendar.YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTimeInMillis();
    }

    /**
     * Both bounds are inclusive and are recomputed on every call, so the result depends on the
     * clock at call time.
     */
    public static boolean isToday(long time) {
        long todayStart = NotesUtil.todayStartTime();
        long todayEnd = NotesUtil.todayEndTime();
        return time >= todayStart && time <= todayEnd;
    }


    /**
     * Computes the next occurrence and writes it with setNextEventTime. A null EventTime leaves
     * the note untouched. Birthdays use their own yearly rule. A start that is still ahead, or
     * falls today, is used as is. A past start is moved forward by its repeat rule. The final
     * block decides whether the stored value may be replaced.
     */
    public static void generateNextEvent(Notes notes) {

        final EventTime eventTime = notes.getEventTime();

        long nextEventTime;

        if (notes.getEventTime() == null) {
            return;
        }

        if (notes.getType() == NoteType.BIRTHDAY) {
            generateNextBirthday(notes);
            return;
        }

        Calendar calendar = Calendar.getInstance();

        // The julian day is added to a millisecond time of day, so it is treated as the
        // millisecond instant of the date's start. An INVALID time of day counts as 0, which is
        // midnight.
        long julianDay = eventTime.getJulianDay();
        long timeOfDay = eventTime.getTimeOfDay();
        timeOfDay = timeOfDay != EventTime.INVALID ? eventTime.getTimeOfDay() : 0;
        calendar.setTimeInMillis(julianDay + timeOfDay);

        if (calendar.getTimeInMillis() > System.currentTimeMillis() || isToday(calendar.getTimeInMillis())) {
            nextEventTime = calendar.getTimeInMillis();
        } else {
            //here event in past

            long currentEventDate = eventTime.getJulianDay();
            long currentEventTime = eventTime.getTimeOfDay();
            int duration = eventTime.getRepeatDuration();

            // A copy of the start cut to midnight, used as the reference for counting whole days,
            // months or years, so the start's time of day does not shift the counts.
            Calendar eventCalendar = Calendar.getInstance();
            eventCalendar.setTimeInMillis(calendar.getTimeInMillis());
            eventCalendar.set(Calendar.HOUR_OF_DAY, 0);
            eventCalendar.set(Calendar.MINUTE, 0);
            eventCalendar.set(Calendar.SECOND, 0);
            eventCalendar.set(Calendar.MILLISECOND, 0);

            DateTime today = new DateTime();

            switch (eventTime.getRepeatEvery()) {
                // A one-off event keeps its own date even though it has passed. It only becomes
                // INVALID when the date itself is INVALID.
                case NONE:
                    if (currentEventDate == EventTime.INVALID) {
                        nextEventTime = EventTime.INVALID;
                    } else if (eventTime.getTimeOfDay() != EventTime.INVALID) {
                        nextEventTime = currentEventDate + currentEventTime;
                    } else {
                        nextEventTime = currentEventDate;
                    }
                    break;
                // A repeat duration of zero makes the modulo throw ArithmeticException. Example:
                // with duration 3 and 7 days since the start, 7 % 3 is 1 and rem is 2, so the
                // event lands two days after today. With 6 days, rem equals 3 and becomes 0, so it
                // lands today.
                case DAY: {
                    DateTime startDaily = new DateTime(eventCalendar.getTimeInMillis());
                    int daysDiff = Days.daysBetween(startDaily, today).getDays();
                    int rem = duration - (daysDiff % duration);
                    int resultDaily = rem != duration ? rem : 0;
                    // Only the date fields are replaced, so calendar keeps the start's time of
                    // day.
                    calendar.set(today.getYear(), today.getMonthOfYear() - 1, today.getDayOfMonth());
                    if (resultDaily != duration)
                        calendar.add(Calendar.DAY_OF_MONTH, resultDaily);
                    nextEventTime = calendar.getTimeInMillis();
                    break;
                }
                case MONTH: {
                    // Anchoring the reference at the 1st makes the period count calendar months
                    // crossed. A start on the 31st with today on the 1st of the next month still
                    // gives 1.
                    eventCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    // A months-only period drops leftover days, so only whole months are counted.
                    Period period = new Period(eventCalendar.getTimeInMillis(), today.getMillis(), PeriodType.months().withDaysRemoved());
                    int monthsDiff = period.getMonths();

                    // For example, with a duration of 2 months and monthsDiff 3, rem is 1, so the
                    // event lands one month after the current month. With monthsDiff 4, it lands
                    // in the current month, or a duration later when that day has passed.
                    int rem = duration - (monthsDiff % duration);
                    int resultMonthly = rem != duration ? rem : 0;
                    calendar.set(Calendar.YEAR, today.getYear());
                    // From the event's month to today's month within this year, plus the repeat
                    // offset. Calendar.add keeps the day of month and clamps it when the target
                    // month is shorter, so the 31st becomes the 30th.
                    int monthsToAdd = today.getMonthOfYear() - 1 - calendar.get(Calendar.MONTH);
                    if (resultMonthly != duration)
                        monthsToAdd += resultMonthly;
                    calendar.add(Calendar.MONTH, monthsToAdd);
                    if (calendar.getTimeInMillis() < System.currentTimeMillis()
                            && !isToday(calendar.getTimeInMillis())) {
                        calendar.add(Calendar.MONTH, duration);
                    }

                    nextEventTime = calendar.getTimeInMillis();
                    break;
                }
                case YEAR:

                    // Month, day and time stay as they are. The year becomes this year, or next
                    // year if that moment has passed and is not today, then moves on to the first
                    // year a whole number of durations after the start year.
                    calendar.set(Calendar.YEAR, today.getYear());
                    if (calendar.getTimeInMillis() < System.currentTimeMillis()
                            && !isToday(calendar.getTimeInMillis())) {
                        calendar.add(Calendar.YEAR, 1);
                    }
                    // Example: with a duration of 2 and a candidate three years after the start
                    // year, the remainder is 1 and one year is added, landing four years after the
                    // start.
                    int remYears = (calendar.get(Calendar.YEAR) - eventCalendar.get(Calendar.YEAR)) % duration;
                    if (remYears != 0)
                        calendar.add(Calendar.YEAR, duration - remYears);
                    nextEventTime = calendar.getTimeInMillis();
                    break;
                // Any other repeat kind yields INVALID.
                default:
                    nextEventTime = EventTime.INVALID;
                    break;
            }
        }

        // An occurrence already stored for today is never replaced, so it stays in place for the
        // whole day. Other note types take the new value whenever this check passes.
        if (!isToday(eventTime.getNextEventTime())) {
            if (notes.getType() == NoteType.TASK) {
                Task task = (Task) notes;
                // A task moves on only when the new occurrence is today, the task is already done,
                // or nothing was stored yet (0). It is then marked not done. Otherwise an open
                // task keeps its overdue date.
                if (isToday(nextEventTime) || task.isDone() || eventTime.getNextEventTime() == 0) {
                    task.setDone(false);
                } else {
                    return;
                }
            }
            eventTime.setNextEventTime(nextEventTime);
        }
    }

    /**
     * The stored date is moved into the current year unless it already lies in a later year. If
     * that day has passed and is not today, it moves one year further. The julian day's own time
     * of day is kept. A lenient GregorianCalendar rolls the 29th of February to the 1st of March
     * in a non-leap year.
     */
    private static void generateNextBirthday(Notes notes) {

        Calendar calendar = Calendar.getInstance();

        int thisYear = calendar.get(Calendar.YEAR);

        final EventTime eventTime = notes.getEventTime();
        calendar.setTimeInMillis(eventTime.getJulianDay());

        if (calendar.get(Calendar.YEAR) <= thisYear) {
            calendar.set(Calendar.YEAR, thisYear);
        }
        if (isToday(calendar.getTimeInMillis())) {
            eventTime.setNextEventTime(calendar.getTimeInMillis());
        } else if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.YEAR, 1);
            eventTime.setNextEventTime(calendar.getTimeInMillis());
        } else {
            eventTime.setNextEventTime(calendar.getTimeInMillis());
        }

    }

    /**
     * Sets the alert to -1 when alerts are off, or when there is no next occurrence or time of
     * day. The Alert object must be non-null even in that case.
     */
    public static void generateAlertTime(Notes notes) {

        EventTime eventTime = notes.getEventTime();
        Alert alert = notes.getAlert();
        long alertTime = -1;

        if (!notes.isAlert() || eventTime.getNextEventTime() == EventTime.INVALID || eventTime.getTimeOfDay() == EventTime.INVALID) {
            alertTime = -1;
            alert.setAlertTime(alertTime);
            return;
        }

        switch (notes.getType()) {
            case BIRTHDAY:
                // A birthday's next occurrence is a date start, so the time of day is added here.
                // A task's next occurrence already contains it.
                alertTime = eventTime.getNextEventTime() + eventTime.getTimeOfDay();
                break;
            case TASK:
                switch (alert.getAlertType()) {
                    case MINUTE:
                        // Example: an alert 15 minutes before gives 15 * 60 * 1000 = 900000 ms
                        // earlier than the event. Alert types other than MINUTE and HOUR leave the
                        // time at -1, as do other note types.
                        long time = alert.getAlertBefore() * 60 * 1000;
                        alertTime = eventTime.getNextEventTime() - time;
                        break;
                    case HOUR:
                        long timeH = alert.getAlertBefore() * 60 * 60 * 1000;
                        alertTime = eventTime.getNextEventTime() - timeH;
                        break;
                }
                break;
            default:
                break;
        }
        alert.setAlertTime(alertTime);
    }

    /**
     * Input order is kept. A date header is inserted only before the first task of each local day,
     * so the grouping relies on the list being sorted by next occurrence. Otherwise a later task
     * of an earlier day appears under whatever header precedes it.
     */
    public static List<TaskGroup> generateTaskGroupList(List<Task> taskList) {
        List<TaskGroup> groups = new ArrayList<>();
        List<Long> headerDates = new ArrayList<>();

        for (Task task : taskList) {
            Calendar calendar = new GregorianCalendar();
            // The next occurrence is cut to local midnight, so tasks at different times on the
            // same day share one header key.
            calendar.setTimeInMillis(task.getEventTime().getNextEventTime());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long dateInMillis = calendar.getTimeInMillis();

            if (!headerDates.contains(dateInMillis)) {
                TaskGroup headerGroup = new TaskGroup();
                headerGroup.setDate(dateInMillis);
                headerGroup.setType(TaskGroup.Type.HEADER);
                headerDates.add(dateInMillis);
                groups.add(headerGroup);
            }

            TaskGroup element = new TaskGroup();
            element.setType(TaskGroup.Type.ELEMENT);
            element.setTask(task);
            groups.add(element);
        }
        return groups;
    }

    /**
     * Same scheme as the task list, but headers are keyed by note type in the order the types
     * first appear.
     */
    public static List<TodayGroup> generateTodayGroupList(List<Notes> notesList) {
        List<TodayGroup> groups = new ArrayList<>();
        List<NoteType> headerTypes = new ArrayList<>();

        for (Notes notes : notesList) {

            if (!headerTypes.contains(notes.getType())) {
                headerTypes.add(notes.getType());
                TodayGroup headerGroup = new TodayGroup();
                headerGroup.setType(TodayGroup.Type.HEADER);
                headerGroup.setHeaderText(notes.getType().getType());
                groups.add(headerGroup);
            }

            TodayGroup group = new TodayGroup();
            group.setType(TodayGroup.Type.ELEMENT);
            group.setNotes(notes);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Examples: 112 % 100 is 12, giving "112th"; 23 ends in 3, giving "23rd"; 101 ends in 1,
     * giving "101st". A negative argument gives a negative index and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String ordinal(int i) {
        String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + suffixes[i % 10];

        }
    }

    /**
     * Cleaning runs first, so the rescheduled task alarm and the refreshed widget see the cleaned
     * data.
     */
    public static void cleanDirtyNotes(Context context) {

        NotesDataManager dataManager = NotesDataManager.getInstance();
        dataManager.cleanDirtyBirthday();
        dataManager.cleanDirtyTasks();

        scheduleTaskToAM(context);
        updateWidgetToday(context);
    }

    /**
     * The previous alarm is cancelled before the null check, so an empty result leaves no task
     * alarm pending. The whole list travels in the bundle, but the alarm fires at the first task's
     * next occurrence, not at its alert time. The annotation covers setExact, and the runtime
     * checks select the call the device supports.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void scheduleTaskToAM(Context context) {
        ArrayList<Task> closestAlertTask = NotesDataManager.getInstance().getClosestAlertTask();
        cancelPreviousTaskAM(context);
        if (closestAlertTask == null) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, TaskReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Task", closestAlertTask);
        alarmIntent.putExtra("Task", bundle);

        Task task = closestAlertTask.get(0);

        // Request code 0 plus the TaskReceiver component identify this alarm. cancelPreviousTaskAM
        // builds the same pair to find it again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Utils.isMarshmallowOrLater()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, task.getEventTime().getNextEventTime(),
                    pendingIntent);
        } else if (Utils.isKitKatOrLater()) {
            am.setExact(AlarmManager.RTC_WAKEUP, task.getEventTime().getNextEventTime(),
                    pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, task.getEventTime().getNextEventTime(),
                    pendingIntent);

        }
    }

    /**
     * PendingIntent matching ignores extras, so an intent that carries an empty Task still matches
     * the scheduled one and lets cancel remove it.
     */
    public static void cancelPreviousTaskAM(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, TaskReceiver.class);
        alarmIntent.setExtrasClassLoader(context.getClass().getClassLoader());
        Bundle bundle = new Bundle();
        bundle.putSerializable("Task", new Task());
        alarmIntent.putExtra("Task", bundle);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pendingIntent);
    }

    /**
     * Each of the three alarms targets a different receiver, so they do not replace one another
     * despite sharing request code 0.
     */
    public static void scheduleAlarmManager(Context context) {
        scheduleDirtyCleanAM(context);
        scheduleDailyEventAM(context);
        scheduleBirthdayAM(context);
    }

    /**
     * First fires at the coming local midnight and then repeats daily. Milliseconds are not
     * cleared, so the start can be up to 999 ms past midnight. Calling this again replaces the
     * alarm because it uses the same PendingIntent.
     */
    public static void scheduleDirtyCleanAM(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, DirtyCleanerReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * This is a one-shot alarm at the time held in settings. Cancelling first clears any pending
     * one, so a changed setting never leaves two alarms.
     */
    public static void scheduleDailyEventAM(Context context) {
        cancelPreviousDailyEvent(context);
        Calendar calendar = new NotesSettings(context).getDailyEventTime();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, DailyEventReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Utils.isMarshmallowOrLater()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pendingIntent);
        } else if (Utils.isKitKatOrLater()) {
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pendingIntent);
        }
    }

    /**
     * Targets 09:00 today, or tomorrow if that moment has passed, and then repeats every day.
     */
    public static void scheduleBirthdayAM(Context context) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, BirthdayReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * An explicit update broadcast to the provider carrying all of its current widget ids. The
     * array is empty when no widget is placed.
     */
    public static void updateWidgetToday(Context context) {
        Intent intent = new Intent(context, TodayWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, TodayWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        context.sendBroadcast(intent);
    }

    /**
     * Rebuilds the same component and request code used by scheduleDailyEventAM, so the cancel
     * matches that alarm.
     */
    private static void cancelPreviousDailyEvent(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, DailyEventReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pendingIntent);
    }

    /**
     * Null gives an empty string. Example: for "ab  " the index moves from 3 to 2 over spaces and
     * stops at 1 on 'b', returning "ab". An all-whitespace input stops at -1 and returns an empty
     * sequence.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {

        if (source == null)
            return "";

        int i = source.length();

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i + 1);
    }

    /**
     * Expects Calendar's zero-based month constants, so 0 gives "JAN". Any value outside 0 to 11
     * falls through and returns an empty string.
     */
    public static String getMonthInString(int month) {
        String monthString = "";
        switch (month) {
            case Calendar.JANUARY:
                monthString = "JAN";
                break;
            case Calendar.FEBRUARY:
                monthString = "FEB";
                break;
            case Calendar.MARCH:
                monthString = "MAR";
                break;
            case Calendar.APRIL:
                monthString = "APR";
                break;
            case Calendar.MAY:
                monthString = "MAY";
                break;
            case Calendar.JUNE:
                monthString = "JUN";
                break;
            case Calendar.JULY:
                monthString = "JUL";
                break;
            case Calendar.AUGUST:
                monthString = "AUG";
                break;
            case Calendar.SEPTEMBER:
                monthString = "SEP";
                break;
            case Calendar.OCTOBER:
                monthString = "OCT";
                break;
            case Calendar.NOVEMBER:
                monthString = "NOV";
                break;
            case Calendar.DECEMBER:
                monthString = "DEC";
                break;
        }
        return monthString;
    }

}
