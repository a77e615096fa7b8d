/*
 * Static helpers shared by the Robolectric tests; the class is never instantiated. start empties
 * the external storage folder, resets FileProvider's cache, builds HomeActivity through its whole
 * lifecycle and then settles. Every action helper (pickDrawer, done, click, addTask, addBirthday)
 * also ends with settle, so a test reads a screen and a database that background work has caught
 * up with. Model builders fill the same fields as the create screens, with -1 as the all-day time
 * of day, and store through NotesDataManager. All day arithmetic uses the default time zone.
 */
package com.branonex.notemate;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Alert;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.types.AlertType;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.personalassistant.handler.AsyncHandler;
import com.branonex.notemate.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, from its start: the launcher intent, the drawer, the toolbar's Done
 * action, and waits for the app's background work (AsyncHandler) and the main looper to settle.
 * Also the tests' shared setup data: tasks and birthdays stored through NotesDataManager, days, images.
 */
public final class AppHarness {

    /**
     * One temp folder created once per process and reused as external storage by every test.
     */
    private static final Path STORAGE;

    static {
        // A checked IOException cannot leave a static initializer, so it is wrapped; the class
        // then fails to load.
        try {
            STORAGE = Files.createTempDirectory("notemate-storage");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private AppHarness() {
    }

    /**
     * Depth-first removal of everything under dir while keeping dir itself; files report no
     * children (null) and end the recursion.
     */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    /**
     * The intent a launcher sends: MAIN action, LAUNCHER category and an explicit HomeActivity
     * component.
     */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.branonex.notemate", HomeActivity.class.getName());
    }

    public static HomeActivity start() {
        return start(launcherIntent());
    }

    public static HomeActivity start(Intent intent) {
        // ImagePickManager and FileProvider keep the storage paths they first see for the whole
        // process, so every test gets the same, emptied, external storage folder.
        deleteContents(STORAGE.toFile());
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // Replaces FileProvider's static path cache with an empty map, so the next provider lookup
        // is built again against the storage set on the line above.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Lets queued background work run, then the main looper, until both are idle. */
    public static void settle() {
        // Each round posts a marker to AsyncHandler, waits until the handler runs it, then drains
        // the main looper. Three rounds allow main-looper work to queue more background work, and
        // the other way round, before the test goes on.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            AsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            try {
                // A 10-second cap turns a stuck background thread into a test failure instead of a
                // hang.
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("background work did not finish");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    public static Fragment shown(HomeActivity activity) {
        // The fragment now in the content frame, or null when none is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks a drawer entry by its position (0 dashboard ... 6 settings). */
    public static void pickDrawer(HomeActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // A fresh row view from the adapter stands in for the clicked child, and the position
        // doubles as the item id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        settle();
    }

    /** Taps the toolbar's Done action. */
    public static void done(HomeActivity activity) {
        // Clicks the menu item whose id is Menu.FIRST (1), which is where the Done action sits.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        settle();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the walk is pre-order, so a parent's text comes before its
        // children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Local midnight of the day daysFromToday days from today. */
    public static long midnight(int daysFromToday) {
        // Adding to DAY_OF_MONTH rolls over month and year ends: midnight(-1) on the 1st gives the
        // last day of the previous month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return midnightOf(day.getTimeInMillis());
    }

    /** Local midnight of the day of time. */
    public static long midnightOf(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        // Clearing the hour, minute, second and millisecond fields leaves the start of that local
        // day.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * A negative count moves forward: yearsBack(t, -2) is two years after t. Calendar.add clamps
     * 29 February to the 28th in a non-leap year.
     */
    public static long yearsBack(long time, int years) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.add(Calendar.YEAR, -years);
        return day.getTimeInMillis();
    }

    /** A task as the create screen fills it in: all day when timeOfDay is -1, else alerting. */
    public static Task task(String title, String desc, long day, long timeOfDay, RepeatType repeat, int duration) {
        Task task = new Task();
        task.setTitle(title);
        task.setDesc(desc);
        task.setType(NoteType.TASK);
        task.setSourceType(Sources.USER);
        Alert alert = new Alert();
        // -1 is the all-day marker: no alert type and no alert flag; any other time of day alerts.
        alert.setAlertType(timeOfDay == -1 ? AlertType.NONE : AlertType.MINUTE);
        task.setAlert(alert);
        task.setAlert(timeOfDay != -1);
        EventTime eventTime = new EventTime();
        // The day is stored as a millisecond time, normally a local midnight, with the time of day
        // kept apart as an offset.
        eventTime.setJulianDay(day);
        eventTime.setTimeOfDay(timeOfDay);
        eventTime.setRepeatEvery(repeat);
        eventTime.setRepeatDuration(duration);
        task.setEventTime(eventTime);
        return task;
    }

    /** Stores the task through NotesDataManager.addTask, then marks it done if asked, and settles. */
    public static Task addTask(String title, String desc, long day, long timeOfDay, RepeatType repeat, int duration,
                               boolean done) {
        Task task = task(title, desc, day, timeOfDay, repeat, duration);
        NotesDataManager.getInstance().addTask(task);
        if (done) {
            // Marked done with the id the task carries after addTask, so done is a separate update
            // after the insert.
            NotesDataManager.getInstance().updateTaskDoneStatus(task.getId(), true);
        }
        settle();
        return task;
    }

    /** A user birthday as the create screen fills it in. */
    public static Birthday birthday(String to, String email, String photoUrl, long born) {
        Birthday birthday = new Birthday();
        birthday.setTo(to);
        birthday.setEmail(email);
        birthday.setPhotoUrl(photoUrl);
        birthday.setType(NoteType.BIRTHDAY);
        birthday.setSourceType(Sources.USER);
        // A default Alert and no repeat or time of day: next-occurrence logic works from the birth
        // date alone.
        birthday.setAlert(new Alert());
        EventTime eventTime = new EventTime();
        eventTime.setJulianDay(born);
        birthday.setEventTime(eventTime);
        return birthday;
    }

    public static Birthday addBirthday(String to, String email, String photoUrl, long born) {
        return addBirthday(birthday(to, email, photoUrl, born));
    }

    /** Stores the birthday through NotesDataManager.addBirthday and settles. */
    public static Birthday addBirthday(Birthday birthday) {
        NotesDataManager.getInstance().addBirthday(birthday);
        settle();
        return birthday;
    }

    /** Writes a small PNG image to file. */
    public static File writeImage(File file) throws IOException {
        file.getParentFile().mkdirs();
        // 64x64 pixels in one opaque colour; PNG is lossless, so the quality argument of 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The one alarm scheduled for the receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches on the class name of the component in the intent saved in the alarm's
            // PendingIntent.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                // A second match fails the test at once, so callers get exactly one alarm or null.
                if (found != null) {
                    throw new AssertionError("more than one alarm for " + receiver);
                }
                found = alarm;
            }
        }
        return found;
    }

    /** Measures and lays out the list at 480x800, so its rows are made. */
    public static ListView layout(ListView list) {
        // Exact measure specs fix the size whatever the content, so the list makes as many rows as
        // fit in 800 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }
}
