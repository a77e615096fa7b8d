/*
 * Runs each birthday flow through the real UI and then checks the database through
 * NotesDataManager and NotesQuery. Tests seed rows with store, call AppHarness.start, move through
 * the drawer, the floating menu, row clicks and the toolbar Done action, and read rows after
 * forcing a tall layout in list. Activity results, dialogs and broadcasts are played and read
 * through Robolectric shadows. Imported rows carry the G_CAL source and an account; editing or
 * deleting one soft-deletes the import, while user rows are updated or removed.
 */
package com.branonex.notemate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branonex.lib.notes.data.NotesQuery;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.Notes;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.notemate.activity.HomeActivity;
import com.branonex.notemate.activity.PhotoViewActivity;
import com.branonex.notemate.adapters.NotesAdapter;
import com.branonex.notemate.fragments.CreateBirthdayFragment;
import com.branonex.notemate.fragments.DashboardFragment;
import com.branonex.notemate.fragments.PanelFragment;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.branonex.notemate.AppHarness.midnight;
import static com.branonex.notemate.AppHarness.yearsBack;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Birthdays: create with photo, the Birthdays panel, the dashboard card, edit, delete and the
 * photo viewer, each driven from the app's start; plus the next-birthday and age-text rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BirthdaysJobsTest {

    /**
     * Milliseconds in a day, 86,400,000, used to put one birthday a day after another.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void createWithPhotoFromDashboardMenu() throws Exception {
        // Granted before the app starts, so the photo flow can write its copy to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity activity = AppHarness.start();
        View root = openCreateFromDashboard(activity);
        ((EditText) root.findViewById(R.id.birthday_to)).setText("Asha");
        ((EditText) root.findViewById(R.id.birthday_email)).setText("asha@example.com");
        pickDate(root, 1990, Calendar.MARCH, 5);
        // The date label shows day, upper-case short month and year.
        assertEquals("5 MAR 1990", ((TextView) root.findViewById(R.id.birthday_dob)).getText().toString());

        // photo button -> "Choose from Library" -> gallery result -> square crop -> saved copy
        AppHarness.click(root, R.id.birthday_photo_add);
        assertEquals(Arrays.asList("Take Photo", "Choose from Library"), items());
        // Item 1 of the list above, "Choose from Library".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity shadow = shadowOf(activity);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        File picked = writeImage("picked.png");
        // Plays the gallery: the picked file's URI comes back as the result data.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop request asks for a 1:1 aspect, i.e. a square picture.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(crop.getIntExtra("aspect_x", 0), crop.getIntExtra("aspect_y", 0)));
        Uri cropOut = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the cropper: the picked bytes are written to the output URI the app supplied, as a
        // real cropper would.
        Files.copy(picked.toPath(), new FileOutputStream(cropOut.getPath()));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        AppHarness.settle();
        // The photo view's tag holds the URI string of the saved copy, which Done later stores as
        // the photo URL.
        String photo = (String) root.findViewById(R.id.birthday_profile_photo).getTag();
        assertNotNull(photo);
        // The saved copy has the same bytes as the picked file.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(Uri.parse(photo).getPath()).toPath()));
        AppHarness.click(root, R.id.birthday_photo_add);
        // Once a photo is set, the menu gains a third item, "Remove".
        assertEquals(Arrays.asList("Take Photo", "Choose from Library", "Remove"), items());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Cleared so the check below sees only broadcasts sent by the save.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        AppHarness.done(activity);

        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        List<Birthday> all = stored();
        assertEquals(1, all.size());
        Birthday b = all.get(0);
        assertEquals("Asha", b.getTo());
        assertEquals("asha@example.com", b.getEmail());
        assertEquals(photo, b.getPhotoUrl());
        assertEquals(Sources.USER, b.getSourceType());
        // The stored birth date, read as a millisecond time, falls on the picked local day.
        assertEquals("1990-03-05", new SimpleDateFormat("yyyy-MM-dd").format(new Date(b.getEventTime().getJulianDay())));
        assertTrue(b.getEventTime().getNextEventTime() >= NotesUtil.todayStartTime());
        // Saving also sends an app widget update broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
    }

    @Test
    public void createAlertsStopTheSave() {
        HomeActivity activity = AppHarness.start();
        View root = openCreateFromDashboard(activity);
        // Checks run in a fixed order: name first, then birth date, then email, each alert
        // stopping the save with the form still shown.
        AppHarness.done(activity);
        assertEquals("Enter valid Birthday To", alertMessage());
        ((EditText) root.findViewById(R.id.birthday_to)).setText("Ravi");
        AppHarness.done(activity);
        assertEquals("Enter valid Birth date", alertMessage());
        pickDate(root, 1985, Calendar.JULY, 20);
        ((EditText) root.findViewById(R.id.birthday_email)).setText("ravi@");
        // An empty email passed the earlier rounds; only a malformed one is refused.
        AppHarness.done(activity);
        assertEquals("Invalid Email Address", alertMessage());
        assertTrue(AppHarness.shown(activity) instanceof CreateBirthdayFragment);
        assertEquals(0, stored().size());
    }

    @Test
    public void panelListsByNextOccurrenceWithAgeAndSource() {
        Calendar today = Calendar.getInstance();
        // Inserted out of order, 10, 0 and 5 days ahead; the panel must sort them as Now, Cal,
        // Later by next occurrence.
        store("Later", yearsBack(midnight(10), 30), Sources.USER, null);
        store("Now", yearsBack(midnight(0), 35), Sources.USER, null);
        store("Cal", yearsBack(midnight(5), 20), Sources.G_CAL, null);
        HomeActivity activity = AppHarness.start();
        // Drawer position 2 opens the Birthdays panel.
        AppHarness.pickDrawer(activity, 2);

        ListView list = list(activity);
        assertEquals(Arrays.asList(String.valueOf(today.get(Calendar.DAY_OF_MONTH)),
                NotesUtil.getMonthInString(today.get(Calendar.MONTH)), "Now"), dayMonthName(list.getChildAt(0)));
        assertEquals("Cal", dayMonthName(list.getChildAt(1)).get(2));
        assertEquals("Later", dayMonthName(list.getChildAt(2)).get(2));
        ImageView photo = (ImageView) list.getChildAt(0).findViewById(R.id.birthday_profile_photo);
        // With no photo URL the row shows the cake drawable, compared pixel by pixel.
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_birthday_cake)));
        // The source icon is empty for a user row and set for an imported one.
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.birthday_source_icon)).getDrawable());
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.birthday_source_icon)).getDrawable());

        // The rows are clicked before their age texts are read.
        clickRow(list, 0);
        clickRow(list, 1);
        assertEquals("Celebrates 35th Birthday", ageText(list.getChildAt(0)));
        // An imported row shows its source in place of an age.
        assertEquals("Imported from Google Calendar", ageText(list.getChildAt(1)));
    }

    @Test
    public void dashboardCardShowsTodaysBirthdays() {
        HomeActivity activity = AppHarness.start();
        // Child 1 of the dashboard container is the birthday card.
        View card = ((ViewGroup) activity.findViewById(R.id.dashboard_container)).getChildAt(1);
        assertTrue(AppHarness.texts(card).contains(activity.getString(R.string.birthday_no_data)));
        card.performClick();
        AppHarness.settle();
        assertTrue(AppHarness.shown(activity) instanceof CreateBirthdayFragment);
        View root = AppHarness.shown(activity).getView();
        ((EditText) root.findViewById(R.id.birthday_to)).setText("Mira");
        Calendar born = Calendar.getInstance();
        // Born on today's date 35 years ago, so the card should list it with age 35 and a today
        // count of 1.
        pickDate(root, born.get(Calendar.YEAR) - 35, born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        AppHarness.done(activity);

        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        List<String> texts = AppHarness.texts(card);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Mira", "Age 35", "1 " + activity.getString(R.string.birthday_today))));
        assertFalse(texts.contains(activity.getString(R.string.birthday_no_data)));
        ListView rows = (ListView) card.findViewById(R.id.card_list);
        // The row's real item id is passed so the click opens that birthday.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        AppHarness.settle();
        View opened = AppHarness.shown(activity).getView();
        assertEquals("Mira", ((EditText) opened.findViewById(R.id.birthday_to)).getText().toString());
        // Opening from the card shows the edit component, as editing an existing entry does.
        assertEquals(View.VISIBLE, opened.findViewById(R.id.component_edit).getVisibility());

        // an imported birthday holds the occurrence's year, not a birth year: no age shows
        store("Cal", midnight(0), Sources.G_CAL, null);
        // A fresh start reads the stored rows again; the data from earlier in this test is still
        // there.
        activity = AppHarness.start();
        texts = AppHarness.texts(((ViewGroup) activity.findViewById(R.id.dashboard_container)).getChildAt(1));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Cal", "Age 35")));
        // The imported row is dated this year, so an age computed from it would be 0; no such text
        // may appear.
        assertFalse(texts.toString(), texts.contains("Age 0"));
    }

    @Test
    public void editUserAndImportedBirthdays() {
        long born = yearsBack(midnight(3), 40);
        store("Omar", born, Sources.USER, null);
        // One day after Omar, so Gita sorts second, at position 1.
        store("Gita", born + DAY, Sources.G_CAL, null);
        HomeActivity activity = AppHarness.start();
        AppHarness.pickDrawer(activity, 2);

        View root = openEdit(activity, 0);
        EditText name = (EditText) root.findViewById(R.id.birthday_to);
        // Editing is locked until the edit switch is turned on.
        assertFalse(name.isEnabled());
        ((SwitchCompat) root.findViewById(R.id.toggle_edit)).setChecked(true);
        assertTrue(name.isEnabled());
        name.setText("Omar K");
        AppHarness.done(activity);
        assertTrue(AppHarness.shown(activity) instanceof PanelFragment);
        assertEquals("Omar K", dayMonthName(list(activity).getChildAt(0)).get(2));

        // imported, unchanged: back without a change
        root = openEdit(activity, 1);
        ((SwitchCompat) root.findViewById(R.id.toggle_edit)).setChecked(true);
        AppHarness.done(activity);
        assertTrue(AppHarness.shown(activity) instanceof PanelFragment);
        List<Birthday> all = stored();
        assertEquals(2, all.size());
        // Done with nothing changed leaves the imported row as it was, with no user copy.
        assertEquals(Sources.G_CAL, all.get(1).getSourceType());

        // imported, refused edit: the alert shows and leaving keeps the imported row
        root = openEdit(activity, 1);
        ((SwitchCompat) root.findViewById(R.id.toggle_edit)).setChecked(true);
        ((EditText) root.findViewById(R.id.birthday_email)).setText("gita@");
        AppHarness.done(activity);
        assertEquals("Invalid Email Address", alertMessage());
        // Leaving through back after the alert saves nothing.
        activity.onBackPressed();
        AppHarness.settle();
        assertFalse(imported().get(0).isDeleted());

        // imported, changed: the imported row is soft-deleted and a user copy added
        root = openEdit(activity, 1);
        ((SwitchCompat) root.findViewById(R.id.toggle_edit)).setChecked(true);
        ((EditText) root.findViewById(R.id.birthday_email)).setText("gita@example.com");
        AppHarness.done(activity);
        all = stored();
        // Still two live rows: the deleted import no longer counts and the user copy takes its
        // place.
        assertEquals(2, all.size());
        assertEquals(Arrays.asList("Gita", Sources.USER, "gita@example.com"),
                Arrays.asList(all.get(1).getTo(), all.get(1).getSourceType(), all.get(1).getEmail()));
        assertTrue(imported().get(0).isDeleted());
        assertEquals(Arrays.asList("Omar K", "Gita"), Arrays.asList(dayMonthName(list(activity).getChildAt(0)).get(2),
                dayMonthName(list(activity).getChildAt(1)).get(2)));
    }

    @Test
    public void importedBirthdayWithOnlyItsPhotoChangedIsSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store("Gita", yearsBack(midnight(3), 40), Sources.G_CAL, Uri.fromFile(writeImage("gita.png")).toString());
        HomeActivity activity = AppHarness.start();
        AppHarness.pickDrawer(activity, 2);
        View root = openEdit(activity, 0);
        ((SwitchCompat) root.findViewById(R.id.toggle_edit)).setChecked(true);
        AppHarness.click(root, R.id.birthday_photo_add);
        // Looked up by label, since the menu holds three items when a photo is set.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items().indexOf("Remove"));
        AppHarness.done(activity);

        List<Birthday> all = stored();
        assertEquals(1, all.size());
        // Removing the photo alone counts as a change: a user copy with no photo URL replaces the
        // import.
        assertEquals(Arrays.asList("Gita", Sources.USER, null),
                Arrays.asList(all.get(0).getTo(), all.get(0).getSourceType(), all.get(0).getPhotoUrl()));
        assertTrue(imported().get(0).isDeleted());
    }

    @Test
    public void longPressDeletesUserAndSoftDeletesImported() {
        store("Lena", yearsBack(midnight(1), 25), Sources.USER, null);
        store("Cal", yearsBack(midnight(2), 25), Sources.G_CAL, null);
        HomeActivity activity = AppHarness.start();
        AppHarness.pickDrawer(activity, 2);

        // Row 1 goes first so row 0 keeps its position for the second delete.
        longPressDelete(activity, 1);
        longPressDelete(activity, 0);

        assertEquals(0, stored().size());
        // Footer views are counted by the adapter, so they are taken off before checking for no
        // rows.
        assertEquals(0, list(activity).getAdapter().getCount() - list(activity).getFooterViewsCount());
        assertEquals(1, imported().size());
        assertTrue(imported().get(0).isDeleted());
        // The user query with a null account finds nothing left either.
        assertEquals(0, NotesDataManager.getInstance().getBirthdays(NotesQuery.getAllBirthDays(Sources.USER, null)).size());
    }

    @Test
    public void photoViewerShowsTheBirthdayPhoto() throws Exception {
        File image = writeImage("face.png");
        store("Tara", yearsBack(midnight(4), 30), Sources.USER, Uri.fromFile(image).toString());
        HomeActivity activity = AppHarness.start();
        AppHarness.pickDrawer(activity, 2);
        View root = openEdit(activity, 0);
        ((SwitchCompat) root.findViewById(R.id.toggle_edit)).setChecked(true);
        // With a photo set, tapping it in edit mode starts the photo viewer.
        AppHarness.click(root, R.id.birthday_profile_photo);

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is built from the exact intent the app started.
        PhotoViewActivity photoActivity = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get();
        ImageView photo = (ImageView) photoActivity.findViewById(R.id.iv_photo);
        // The image arrives after the activity is set up, so this polls up to 100 times 50 ms,
        // five seconds, draining the main looper each round.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(photo.getDrawable());
        Toolbar toolbar = (Toolbar) photoActivity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's ImageButton is the up arrow; clicking it should finish the viewer.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick(); // up arrow
        }
        assertTrue(photoActivity.isFinishing());

        Intent bare = new Intent(activity, PhotoViewActivity.class);
        // Without the photo data in its intent the viewer finishes during create.
        assertTrue(Robolectric.buildActivity(PhotoViewActivity.class, bare).create().get().isFinishing());
    }

    /** Next occurrence: month and day of the birth date, on or after today, under a year ahead; a birth date not yet reached stays. */
    @Test
    public void nextBirthdayRule() {
        long todayStart = NotesUtil.todayStartTime();
        // -1 and -200 have passed this year and move to next year; 0, 1 and 200 stay this year.
        for (int offset : new int[]{-1, -200, 0, 1, 200}) {
            Birthday b = AppHarness.birthday(null, null, null, yearsBack(midnight(offset), 30));
            NotesUtil.generateNextEvent(b);
            long next = b.getEventTime().getNextEventTime();
            SimpleDateFormat monthDay = new SimpleDateFormat("MM-dd");
            assertEquals(monthDay.format(new Date(b.getEventTime().getJulianDay())), monthDay.format(new Date(next)));
            // Next is on or after today and less than a year ahead: one year before it is already
            // past.
            assertTrue("offset " + offset, next >= todayStart && yearsBack(next, 1) < todayStart);
        }
        Birthday today = AppHarness.birthday(null, null, null, yearsBack(todayStart, 30));
        NotesUtil.generateNextEvent(today);
        assertEquals(todayStart, today.getEventTime().getNextEventTime());
        long later = yearsBack(todayStart, -2);
        // A birth date two years ahead is not reached yet and is kept as its own next occurrence.
        Birthday unborn = AppHarness.birthday(null, null, null, later);
        NotesUtil.generateNextEvent(unborn);
        assertEquals(later, unborn.getEventTime().getNextEventTime());
    }

    @Test
    public void ageText() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        long now = System.currentTimeMillis();
        long nextYear = yearsBack(now, -1);
        List<Notes> rows = new ArrayList<>();
        // Each row pairs a birth date with a preset next occurrence: 35 years before now, 22 years
        // before next year, born now, born next year, and an imported one.
        rows.add(birthday(yearsBack(now, 35), now, Sources.USER));
        rows.add(birthday(yearsBack(nextYear, 22), nextYear, Sources.USER));
        rows.add(birthday(now, now, Sources.USER));
        rows.add(birthday(nextYear, nextYear, Sources.USER));
        rows.add(birthday(yearsBack(now, 35), now, Sources.G_CAL));
        // The adapter is built over the rows directly, and its views are made without a parent.
        NotesAdapter adapter = new NotesAdapter(RuntimeEnvironment.getApplication(), null, rows);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            texts.add(ageText(adapter.getView(i, null, null)));
        }
        assertEquals(Arrays.asList("Celebrates 35th Birthday", "Celebrates 22nd Birthday in " + (year + 1),
                "Born Today", "Yet to born", "Imported from Google Calendar"), texts);
    }

    // --- steps ---

    private static View openCreateFromDashboard(HomeActivity activity) {
        FloatingActionsMenu menu = (FloatingActionsMenu) activity.findViewById(R.id.fab);
        // Looks through the floating menu's children for the button titled "Birthday" and clicks
        // it directly, without expanding the menu.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && "Birthday".equals(((FloatingActionButton) child).getTitle())) {
                child.performClick();
            }
        }
        AppHarness.settle();
        assertTrue(AppHarness.shown(activity) instanceof CreateBirthdayFragment);
        return AppHarness.shown(activity).getView();
    }

    private static void pickDate(View root, int year, int month, int day) {
        AppHarness.click(root, R.id.birthday_dob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are 0-based here, as in Calendar: Calendar.MARCH is 2.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
    }

    private static List<String> items() {
        List<String> items = new ArrayList<>();
        // Labels of the latest alert dialog's list, in adapter order.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissed after reading, so the form is back on screen for the next step.
        dialog.dismiss();
        return message;
    }

    private static ListView list(HomeActivity activity) {
        // The panel's list is the first child of panel_content. Laid out 2000 pixels tall so every
        // row in these tests has a child view and getChildAt(i) matches position i.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.panel_content)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static void clickRow(ListView list, int position) {
        // Clicks the row view itself with the adapter's own id for that position.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    private static List<String> dayMonthName(View row) {
        return Arrays.asList(((TextView) row.findViewById(R.id.birthday_date)).getText().toString(),
                ((TextView) row.findViewById(R.id.birthday_month)).getText().toString(),
                ((TextView) row.findViewById(R.id.birthday_to)).getText().toString());
    }

    private static String ageText(View row) {
        return ((TextView) row.findViewById(R.id.birthday_age)).getText().toString();
    }

    private static View openEdit(HomeActivity activity, int position) {
        ListView list = list(activity);
        clickRow(list, position);
        // The row is clicked before its edit button is pressed.
        list.getChildAt(position).findViewById(R.id.birthday_edit).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.shown(activity) instanceof CreateBirthdayFragment);
        return AppHarness.shown(activity).getView();
    }

    private static void longPressDelete(HomeActivity activity, int position) {
        ListView list = list(activity);
        // The long-press menu appears as an alert dialog whose only item is "delete".
        list.showContextMenuForChild(list.getChildAt(position));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("delete"), items());
        shadowOf(menu).clickOnItem(0);
        AppHarness.settle();
    }

    // --- data ---

    private static List<Birthday> stored() {
        // All birthdays the default query returns; the tests show soft-deleted imports are not in
        // it.
        return NotesDataManager.getInstance().getBirthdays(NotesQuery.getAllBirthDays());
    }

    /** Imported birthdays, soft-deleted ones included. */
    private static List<Birthday> imported() {
        // The account name is the one store gives imported rows.
        return NotesDataManager.getInstance().getBirthdays(NotesQuery.getAllBirthDays(Sources.G_CAL, "me@gmail.com"));
    }

    /**
     * Sets the next occurrence by hand, without generateNextEvent, so the adapter's text rules get
     * exact inputs.
     */
    private static Birthday birthday(long born, long next, Sources source) {
        Birthday b = AppHarness.birthday("x", null, null, born);
        b.setSourceType(source);
        b.getEventTime().setNextEventTime(next);
        return b;
    }

    /** A user birthday as the create screen stores it, or an imported one as GCalManager sets it. */
    private static void store(String name, long born, Sources source, String photoUrl) {
        // User rows get an empty email and imported rows a null one.
        Birthday b = AppHarness.birthday(name, source == Sources.USER ? "" : null, photoUrl, born);
        b.setSourceType(source);
        if (source == Sources.G_CAL) {
            // Imported rows get their id, account uid and account name before the insert.
            b.setId(NotesUtil.generateId());
            b.setAccountUId("contact-" + name);
            b.setAccountName("me@gmail.com");
        }
        AppHarness.addBirthday(b);
    }

    private static File writeImage(String name) throws Exception {
        // Images go in the app's cache directory, apart from the external storage folder that
        // start empties.
        return AppHarness.writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
    }
}
