/*
 * Exercises HomeActivity's navigation under Robolectric. Each test starts a fresh activity through
 * AppHarness and checks the fragment shown, the title, the toolbar navigation button and the back
 * stack. navButton finds the toolbar's navigation button by drawable identity. slide runs drawer
 * animations by advancing the looper clock and drawing the window at each step. Launch intents
 * carry an "intent_extra" key, plus a parcelled Task or Birthday under the same key name. The rate
 * prompt tests read and write the RateThisApp SharedPreferences file directly, tracking launch
 * count, install date and opt-out across repeated starts within one process.
 */
package com.branonex.notemate;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.notemate.activity.HomeActivity;
import com.branonex.notemate.fragments.CreateBirthdayFragment;
import com.branonex.notemate.fragments.CreateNoteFragment;
import com.branonex.notemate.fragments.CreateTaskFragment;
import com.branonex.notemate.fragments.DashboardFragment;
import com.branonex.notemate.fragments.PanelFragment;
import com.branonex.notemate.fragments.SettingsFragment;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigation: the drawer, the dashboard's add menu, the toolbar buttons, the launch intents and
 * the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /** The toolbar's navigation button (drawer toggle, up arrow or cancel icon). */
    private static ImageButton navButton(HomeActivity activity) {
        // The search relies on object identity, because the toolbar's button has no id to look up.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // A match means this button shows the very drawable object the toolbar reports as its
            // navigation icon.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return (ImageButton) child;
            }
        }
        // Reached only when no child shows the current navigation icon.
        throw new AssertionError("no navigation button");
    }

    /** Runs the drawer's slide to its end: the clock moves on and the window is drawn. */
    private static void slide(HomeActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // An offscreen 480×800 bitmap gives draw a canvas without any real window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 40 steps of 20 ms advance the looper clock by 800 ms, and drawing after each step lets
        // the drawer's animation move on.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        // Runs whatever the finished slide posted, such as the drawer's open or close callbacks.
        AppHarness.settle();
    }

    @Test
    public void drawerOpensEachScreenAndRestoresTitle() {
        HomeActivity activity = AppHarness.start();
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        String[] titles = {"Dashboard", "Notes", "Birthdays", "Tasks", "OverDue", "Archived", "Settings"};
        // The drawer lists exactly these seven entries, in this order.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // getView builds each row directly, so no layout pass of the list is needed.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.nav_title)).getText().toString());
            // Every entry's logo view must carry an icon as its background.
            assertNotNull(row.findViewById(R.id.nav_logo).getBackground());
        }

        // The toolbar's drawer button opens it; each pick shows its screen with a single back entry.
        navButton(activity).performClick();
        slide(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Indexed from i - 1, because entry 0 (Dashboard) is not visited in the loop; titles on
        // screen differ from labels, e.g. "Notes" shows "Note".
        String[] shownTitles = {"Note", "Birthday", "Task", "Overdue", "Archived", "Settings"};
        for (int i = 1; i < titles.length; i++) {
            AppHarness.pickDrawer(activity, i);
            slide(activity);
            assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
            Fragment shown = AppHarness.shown(activity);
            // Entry 6 is Settings, which has its own fragment; every other entry shows a
            // PanelFragment.
            assertTrue(i == 6 ? shown instanceof SettingsFragment : shown instanceof PanelFragment);
            assertEquals(shownTitles[i - 1], activity.getTitle().toString());
            // Each pick replaces the screen instead of stacking it, so the back stack stays at one
            // entry.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        }

        // An open drawer shows the app name. Picking the screen shown only closes the drawer, and
        // the screen's title comes back.
        Fragment settings = AppHarness.shown(activity);
        drawer.openDrawer(Gravity.LEFT);
        slide(activity);
        // While the drawer is open, the title is the app name.
        assertEquals("NoteMate", activity.getTitle().toString());
        AppHarness.pickDrawer(activity, 6);
        slide(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // The same fragment instance stays, so picking the current screen does not recreate it.
        assertSame(settings, AppHarness.shown(activity));
        assertEquals("Settings", activity.getTitle().toString());

        // Back closes an open drawer first.
        drawer.openDrawer(Gravity.LEFT);
        slide(activity);
        // Back with the drawer open only closes the drawer and leaves the screen in place.
        activity.onBackPressed();
        slide(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertSame(settings, AppHarness.shown(activity));
        assertEquals("Settings", activity.getTitle().toString());

        // Returning to the dashboard still leaves exactly one back stack entry.
        AppHarness.pickDrawer(activity, 0);
        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void dashboardAddMenuOpensCreateScreensAndCollapses() {
        HomeActivity activity = AppHarness.start();
        String[] labels = {"Note", "Birthday", "Task"};
        Class<?>[] screens = {CreateNoteFragment.class, CreateBirthdayFragment.class, CreateTaskFragment.class};
        // Child i of the menu is the button for labels[i] and opens screens[i].
        for (int i = 0; i < labels.length; i++) {
            View root = AppHarness.shown(activity).getView();
            FloatingActionsMenu menu = (FloatingActionsMenu) root.findViewById(R.id.fab);
            AppHarness.click(menu, R.id.fab_expand_menu_button);
            assertTrue(menu.isExpanded());
            // The dim layer is shown whenever the menu is expanded.
            assertEquals(View.VISIBLE, root.findViewById(R.id.dim_layer).getVisibility());
            View button = menu.getChildAt(i);
            assertEquals(labels[i], ((com.getbase.floatingactionbutton.FloatingActionButton) button).getTitle());
            button.performClick();
            AppHarness.settle();
            assertTrue(screens[i].isInstance(AppHarness.shown(activity)));
            // Choosing a button collapses the menu it came from.
            assertFalse(menu.isExpanded());
            // Back from a create screen returns to the dashboard.
            activity.onBackPressed();
            AppHarness.settle();
            assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        }

        View root = AppHarness.shown(activity).getView();
        FloatingActionsMenu menu = (FloatingActionsMenu) root.findViewById(R.id.fab);
        AppHarness.click(menu, R.id.fab_expand_menu_button);
        // Tapping the dim layer collapses the menu and hides the layer again.
        AppHarness.click(root, R.id.dim_layer);
        assertFalse(menu.isExpanded());
        assertEquals(View.GONE, root.findViewById(R.id.dim_layer).getVisibility());
        AppHarness.click(menu, R.id.fab_expand_menu_button);
        // Back with the menu expanded only collapses it; the activity does not finish.
        activity.onBackPressed();
        assertFalse(menu.isExpanded());
        assertFalse(activity.isFinishing());
        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
    }

    @Test
    public void toolbarUpCancelAndDoneGoBackOrSave() {
        HomeActivity activity = AppHarness.start();
        AppHarness.pickDrawer(activity, 1);
        // On a panel the navigation button is not the drawer arrow but the up arrow.
        assertFalse(navButton(activity).getDrawable() instanceof DrawerArrowDrawable);
        navButton(activity).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        // Once back on the dashboard, the drawer arrow returns.
        assertTrue(navButton(activity).getDrawable() instanceof DrawerArrowDrawable);

        openCreateNote(activity);
        // A create screen shows the cancel icon as its navigation button.
        assertEquals(R.drawable.ic_cancel, shadowOf(navButton(activity).getDrawable()).getCreatedFromResId());
        navButton(activity).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        // The Menu.FIRST item exists only while a create screen is shown.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));

        openCreateNote(activity);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));
        ((EditText) AppHarness.shown(activity).getView().findViewById(R.id.note_title)).setText("Groceries");
        // Done saves the note and returns to the dashboard.
        AppHarness.done(activity);
        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        assertNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));
        AppHarness.pickDrawer(activity, 1);
        // The saved title appears among the texts of the Notes panel.
        assertTrue(AppHarness.texts(AppHarness.shown(activity).getView()).contains("Groceries"));
    }

    private static void openCreateNote(HomeActivity activity) {
        View root = AppHarness.shown(activity).getView();
        FloatingActionsMenu menu = (FloatingActionsMenu) root.findViewById(R.id.fab);
        AppHarness.click(menu, R.id.fab_expand_menu_button);
        // Child 0 of the add menu is the "Note" button.
        menu.getChildAt(0).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.shown(activity) instanceof CreateNoteFragment);
    }

    private static Intent launch(String extra) {
        // The extra's value selects which screen the activity opens.
        return AppHarness.launcherIntent().putExtra("intent_extra", extra);
    }

    @Test
    public void launchIntentsOpenTheirScreens() {
        HomeActivity today = AppHarness.start(launch("extra_today"));
        assertTrue(AppHarness.shown(today) instanceof PanelFragment);
        assertEquals("Today", today.getTitle().toString());
        HomeActivity overdue = AppHarness.start(launch("extra_overdue"));
        assertTrue(AppHarness.shown(overdue) instanceof PanelFragment);
        assertEquals("Overdue", overdue.getTitle().toString());
        // The plan-my-day extra lands on the dashboard.
        assertTrue(AppHarness.shown(AppHarness.start(launch("extra_plan_my_day"))) instanceof DashboardFragment);
        // A single-task extra without its task opens nothing.
        assertTrue(AppHarness.shown(AppHarness.start(launch("extra_single_task"))) instanceof DashboardFragment);

        Task task = new Task();
        task.setId(41);
        task.setTitle("Call mum");
        task.setDesc("");
        EventTime time = new EventTime();
        time.setJulianDay(System.currentTimeMillis());
        time.setTimeOfDay(-1);
        time.setRepeatEvery(RepeatType.NONE);
        task.setEventTime(time);
        // The Task is passed under a key with the same name as the extra's value.
        HomeActivity taskScreen = AppHarness.start(launch("extra_single_task").putExtra("extra_single_task", task));
        assertTrue(AppHarness.shown(taskScreen) instanceof CreateTaskFragment);
        assertEquals("Call mum", ((TextView) AppHarness.shown(taskScreen).getView().findViewById(R.id.task_title)).getText().toString());

        // While running, a new intent is routed the same way.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, AppHarness.launcherIntent()).setup();
        AppHarness.settle();
        Birthday birthday = new Birthday();
        birthday.setId(42);
        birthday.setTo("Ann");
        birthday.setEmail("");
        EventTime day = new EventTime();
        day.setJulianDay(System.currentTimeMillis());
        day.setRepeatEvery(RepeatType.YEAR);
        birthday.setEventTime(day);
        // A new intent carrying a single birthday opens that birthday's create screen with its
        // fields filled in.
        controller.newIntent(launch("extra_single_birthday").putExtra("extra_single_birthday", birthday));
        AppHarness.settle();
        assertTrue(AppHarness.shown(controller.get()) instanceof CreateBirthdayFragment);
        assertEquals("Ann", ((TextView) AppHarness.shown(controller.get()).getView().findViewById(R.id.birthday_to)).getText().toString());
        controller.newIntent(launch("extra_today"));
        AppHarness.settle();
        // A later intent switches the running activity to the Today screen.
        assertEquals("Today", controller.get().getTitle().toString());
    }

    private static AlertDialog rateDialogOnStart() {
        // Resetting first means the latest dialog can only come from this start.
        ShadowAlertDialog.reset();
        HomeActivity activity = AppHarness.start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            // Any dialog that does appear must be the rate prompt.
            assertEquals("Rate NoteMate", shadowOf(dialog).getTitle().toString());
        }
        return dialog;
    }

    @Test
    public void ratePromptAfterTenLaunchesOrSevenDays() {
        Application app = RuntimeEnvironment.getApplication();
        // The file name is the package name plus ".RateThisApp"; mode 0 is private.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".RateThisApp", 0);
        // Each home screen start is a launch; the tenth asks.
        for (int i = 0; i < 9; i++) {
            // Launches one through nine never show the prompt.
            assertNull(rateDialogOnStart());
        }
        // Nine starts have been counted so far.
        assertEquals(9, prefs.getInt("rta_launch_times", 0));

        // "Later" restarts the count: the next home screen in the same process does not ask.
        rateDialogOnStart().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Settling lets the "Later" click's handling finish.
        AppHarness.settle();
        // "Later" reset the count, so this start counts 1 and does not ask.
        assertNull(rateDialogOnStart());
        // The count now holds only the start just made.
        assertEquals(1, prefs.getInt("rta_launch_times", 0));

        // Seven days after the first start it asks again; after "No, thanks" it does not.
        prefs.edit().putLong("rta_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) - 1000).commit();
        // The install date is moved 7 days plus 1 second into the past, so the seven-day threshold
        // is passed outright.
        rateDialogOnStart().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.settle();
        // "No, thanks" opts out, so even with the old date the next start does not ask.
        assertNull(rateDialogOnStart());

        // OK opens the store page and opts out.
        prefs.edit().putBoolean("rta_opt_out", false).commit();
        // With opt-out cleared and the date still old, this start asks again.
        ShadowAlertDialog.reset();
        HomeActivity activity = AppHarness.start();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        // OK starts the store page as a plain activity, not for result.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.branonex.notemate"), store.getData());
        // OK also sets opt-out, so the prompt stays away afterwards.
        assertTrue(prefs.getBoolean("rta_opt_out", false));
    }
}
