/*
 * Drives the Settings screen through the real home activity and checks that each control writes
 * its value into NotesSettings or AppSettings and that the rest of the app reads it back: the
 * daily receiver, time labels, alarms, theme colours and outside intents. Every test opens the
 * screen fresh with openSettings and reads views from the shown fragment's root. The daily alarm
 * is found and fired through Robolectric's alarm shadow, so the receiver runs as it would on a
 * device. ThemeManager is reset around each test because it outlives the Application that first
 * built it.
 */
package com.branonex.notemate;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branonex.lib.notes.receivers.DailyEventReceiver;
import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.lib.personalassistant.settings.AppSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.TimeUtil;
import com.branonex.notemate.activity.HomeActivity;
import com.branonex.notemate.activity.PhotoViewActivity;
import com.branonex.notemate.fragments.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings screen, opened from the drawer, stores each control's value and the app
 * follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * ThemeManager is a process singleton bound to the first Application; each test here gets a
     * new Application, so the instance is dropped around every test.
     */
    @Before
    @After
    public void dropThemeManager() {
        // Clearing the static field by name means the next getInstance call builds a new manager
        // against the current test's Application.
        ReflectionHelpers.setStaticField(ThemeManager.class, "mThemeManager", null);
    }

    /**
     * Drawer position 6 is the Settings entry; the instanceof check fails the test early if the
     * drawer order changes, before any view lookup returns null.
     */
    private HomeActivity openSettings() {
        HomeActivity activity = AppHarness.start();
        AppHarness.pickDrawer(activity, 6);
        assertTrue(AppHarness.shown(activity) instanceof SettingsFragment);
        return activity;
    }

    /**
     * The views live in the fragment's own view, so lookups go through it rather than through the
     * activity.
     */
    private static View root(HomeActivity activity) {
        return AppHarness.shown(activity).getView();
    }

    @Test
    public void switchesStoreTheirValuesAndTheDailyReceiverFollowsPlanMyDay() throws Exception {
        // All three switches start on, and plan-my-day is enabled only while popups are on.
        HomeActivity activity = openSettings();
        View root = root(activity);
        NotesSettings settings = new NotesSettings(activity);
        SwitchCompat vibrate = (SwitchCompat) root.findViewById(R.id.switch_vibrate);
        SwitchCompat popup = (SwitchCompat) root.findViewById(R.id.switch_popup);
        SwitchCompat planMyDay = (SwitchCompat) root.findViewById(R.id.switch_plan_my_day);
        assertTrue(vibrate.isChecked() && popup.isChecked() && planMyDay.isChecked() && planMyDay.isEnabled());

        // Each click writes straight into NotesSettings, so a separate NotesSettings built before
        // the clicks still reads the new values.
        vibrate.performClick();
        assertFalse(settings.isVibrateOnNotification());
        planMyDay.performClick();
        assertFalse(settings.isPlanMyDayEnabled());
        // Turning popups off disables the plan-my-day switch without changing its stored value;
        // turning them back on enables it again, and it stays off from the earlier click.
        popup.performClick();
        assertFalse(settings.isPopupEnabled());
        assertFalse(planMyDay.isEnabled());
        popup.performClick();
        assertTrue(settings.isPopupEnabled() && planMyDay.isEnabled());

        // The daily alarm fires with no tasks: plan-my-day is off, so nothing is posted.
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Plan-my-day is still off from the earlier click, so the receiver posts nothing under id
        // 333.
        fireDailyAlarm(activity);
        assertNull(shadowOf(nm).getNotification(333));
        // With plan-my-day back on and vibrate still off, the posted notification must not carry
        // the vibrate default bit.
        planMyDay.performClick();
        fireDailyAlarm(activity);
        Notification planNotification = shadowOf(nm).getNotification(333);
        assertNotNull(planNotification);
        assertEquals(0, planNotification.defaults & Notification.DEFAULT_VIBRATE);
    }

    /**
     * Scans every scheduled alarm and matches the component class of the intent saved in its
     * PendingIntent, so other alarms the app sets, such as task alarms, are skipped.
     */
    private static ShadowAlarmManager.ScheduledAlarm dailyAlarm(Context context) {
        ShadowAlarmManager am = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (DailyEventReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        // Having no daily alarm at all counts as a failure rather than a null.
        throw new AssertionError("no daily alarm");
    }

    private static void fireDailyAlarm(Context context) throws Exception {
        // Sending the PendingIntent delivers the broadcast; settle then runs the queued work so
        // the receiver has finished before the caller checks notifications.
        dailyAlarm(context).operation.send();
        AppHarness.settle();
    }

    @Test
    public void timeFormatSwitchRedrawsLabelsAndTimeUtil() {
        // A fresh app starts in 12-hour format, so the 13:00 sample reads 01:00 PM and the default
        // 09:00 daily time reads 09:00 AM.
        HomeActivity activity = openSettings();
        View root = root(activity);
        TextView sample = (TextView) root.findViewById(R.id.time_format_text);
        TextView daily = (TextView) root.findViewById(R.id.daily_event_time);
        assertEquals("01:00 PM", sample.getText().toString());
        assertEquals("09:00 AM", daily.getText().toString());

        // The row click flips the stored flag and both labels redraw at once; TimeUtil reads the
        // same setting, so its static formatter switches too, e.g. 21:30 no longer becomes 09:30
        // PM.
        root.findViewById(R.id.time_format).performClick();
        assertTrue(new AppSettings(activity).isTime24Format());
        assertEquals("13:00", sample.getText().toString());
        assertEquals("09:00", daily.getText().toString());
        assertEquals("21:30", TimeUtil.getFormatedTime(21, 30));
    }

    @Test
    public void dailyTimePickerStoresTimeAndReschedulesAlarm() {
        // The picker opens on the stored daily time, 9:00 in a new install.
        HomeActivity activity = openSettings();
        View root = root(activity);
        AppHarness.click(root, R.id.daily_event_time_container);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadow = shadowOf(dialog);
        assertEquals(9, shadow.getHourOfDay());
        assertEquals(0, shadow.getMinute());

        // Setting 18:45 and pressing OK stores it, redraws the label in 12-hour form as 06:45 PM,
        // and moves the daily alarm to exactly the stored Calendar's millis.
        dialog.updateTime(18, 45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();

        Calendar stored = new NotesSettings(activity).getDailyEventTime();
        assertEquals(18, stored.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, stored.get(Calendar.MINUTE));
        assertEquals("06:45 PM", ((TextView) root.findViewById(R.id.daily_event_time)).getText().toString());
        assertEquals(stored.getTimeInMillis(), dailyAlarm(activity).triggerAtTime);

        // Reopening the picker shows 18:45, so the dialog is seeded from storage each time rather
        // than from its last state.
        AppHarness.click(root, R.id.daily_event_time_container);
        shadow = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        assertEquals(18, shadow.getHourOfDay());
        assertEquals(45, shadow.getMinute());
    }

    @Test
    public void tonePickerResultStoresUriOrNone() {
        HomeActivity activity = openSettings();
        View root = root(activity);
        AppHarness.click(root, R.id.notification_tone_container);
        // The fragment launches the system ringtone picker for a result; the support library keeps
        // the fragment's own request code in the low 16 bits and uses the upper bits to route the
        // result back, hence the mask.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());
        assertEquals(7, started.requestCode & 0xffff);

        // Robolectric's media player opens only sources it is told about.
        Uri picked = Uri.parse("content://media/internal/audio/media/12");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, picked), new ShadowMediaPlayer.MediaInfo());
        // A RESULT_OK carrying a picked URI stores the URI as text and shows the ringtone's title
        // as the label.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), new NotesSettings(activity).getNotificationSound());
        assertEquals(RingtoneManager.getRingtone(activity, picked).getTitle(activity),
                ((TextView) root.findViewById(R.id.notification_tone)).getText().toString());

        AppHarness.click(root, R.id.notification_tone_container);
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A result with no picked URI clears the stored sound to an empty string and the label
        // reads None.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("", new NotesSettings(activity).getNotificationSound());
        assertEquals("None", ((TextView) root.findViewById(R.id.notification_tone)).getText().toString());
    }

    @Test
    public void themePickRecreatesWithNewColours() {
        // Catches the activity that recreate() builds.
        final List<Activity> created = new ArrayList<>();
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        HomeActivity activity = openSettings();
        AppHarness.click(root(activity), R.id.theme_container);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Theme", shadowOf(dialog).getTitle().toString());
        ListView list = (ListView) shadowOf(dialog).getView();
        // The dialog offers 16 themes; only the row of the current theme shows its selection mark,
        // here position 1 and not position 5.
        assertEquals(16, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.theme_selection).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(5, null, list).findViewById(R.id.theme_selection).getVisibility());

        // Picking list position 5 and confirming stores theme 6, one more than the position, and
        // recreates the activity.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();

        assertEquals(6, new AppSettings(activity).getAppTheme());
        HomeActivity recreated = (HomeActivity) created.get(created.size() - 1);
        assertTrue(recreated != activity);
        // ThemeManager now reports the blue primary colour, the recreated toolbar is painted with
        // it, and the Settings screen reopens in the new activity with the label Blue.
        int blue = activity.getResources().getColor(R.color.theme_blue_primary);
        assertEquals(blue, ThemeManager.getInstance().getColorSettings().getPrimaryBgColor());
        Toolbar toolbar = (Toolbar) recreated.findViewById(R.id.toolbar);
        assertEquals(blue, ((ColorDrawable) toolbar.getBackground()).getColor());
        View settingsRoot = AppHarness.shown(recreated).getView();
        assertEquals("Blue", ((TextView) settingsRoot.findViewById(R.id.theme_text)).getText().toString());
        // A separate activity started after the change also paints its toolbar blue, showing that
        // the colour comes from the shared ThemeManager rather than from the home activity.
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class,
                PhotoViewActivity.buildIntent(recreated, "file:///none.jpg")).setup().get();
        assertEquals(blue, ((ColorDrawable) photo.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void policyRowOpensBrowserOnlyWhenOneCanHandleIt() {
        HomeActivity activity = openSettings();
        View root = root(activity);
        // With no activity able to handle the policy link, the click starts nothing instead of
        // throwing.
        AppHarness.click(root, R.id.policy_container);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the package manager resolves a view intent for the same URI, the same click starts
        // an ACTION_VIEW intent carrying that URI.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.notes-vendor.example/privacy-policy/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        AppHarness.click(root, R.id.policy_container);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
    }
}
