/*
 * Drives the note screens of HomeActivity under Robolectric, one user job per test. Each test
 * starts the activity through AppHarness and reaches the note editor in one of two ways: the
 * dashboard's floating menu, or the notes panel's add button through createFromPanel. It then
 * fills the title and content fields, confirms with AppHarness.done, and reads the result back
 * from the notes panel list. The private helpers all follow that path: openNotesPanel picks drawer
 * entry 1, position, rowView and tapRow find a row by note title, and edit opens a tapped row in
 * the editor. Dialogs, the permission request and the gallery, camera and crop intents are
 * answered by hand, in the order the app raises them.
 */
package com.branonex.notemate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.branonex.lib.notes.models.Attachment;
import com.branonex.lib.notes.models.Note;
import com.branonex.lib.personalassistant.utils.ImagePickManager;
import com.branonex.lib.personalassistant.widget.BranonexEditText;
import com.branonex.notemate.activity.HomeActivity;
import com.branonex.notemate.activity.PhotoViewActivity;
import com.branonex.notemate.fragments.CreateNoteFragment;
import com.branonex.notemate.fragments.DashboardFragment;
import com.branonex.notemate.fragments.PanelFragment;
import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notes from the app's start: create, format, attach photos, list, edit, delete, expand.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

    /**
     * The note is started from the dashboard's floating menu; the other tests start theirs from
     * the notes panel.
     */
    @Test
    public void createdNoteIsListedAndEmptyTitleIsRefused() {
        HomeActivity activity = AppHarness.start();
        // The fab view is a container of labelled buttons, so its children are scanned and only
        // the one titled "Note" is clicked.
        ViewGroup fab = (ViewGroup) AppHarness.shown(activity).getView().findViewById(R.id.fab);
        for (int i = 0; i < fab.getChildCount(); i++) {
            View child = fab.getChildAt(i);
            if (child instanceof FloatingActionButton && "Note".equals(((FloatingActionButton) child).getTitle())) {
                child.performClick();
            }
        }
        AppHarness.settle();
        View editor = AppHarness.shown(activity).getView();
        // Only the content is filled, leaving the title empty for the refusal check below.
        type(editor, R.id.note_content, "Milk and bread");

        // With no title, done must raise an alert with that exact message and keep the editor
        // shown instead of saving.
        AppHarness.done(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Enter Title", shadowOf(alert).getMessage().toString());
        alert.dismiss();
        // The refused attempt must leave the editor in place, so the same editor view can still be
        // typed into below.
        assertTrue(AppHarness.shown(activity) instanceof CreateNoteFragment);

        // The title goes into the same editor view, so the earlier content is kept and this second
        // done saves both fields.
        type(editor, R.id.note_title, "Groceries");
        AppHarness.done(activity);
        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);

        ListView list = openNotesPanel(activity);
        // Footer rows are subtracted so only notes are counted; exactly 1 also proves the refused
        // attempt stored nothing.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        View row = tapRow(list, "Groceries");
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1, and no field is zero-padded, so the third
        // day of month index 2 is written "3/3/" followed by the year.
        String date = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        // The tapped row is expanded and lists its texts in order: title, content, then the
        // last-modified line.
        assertEquals(Arrays.asList("Groceries", "Milk and bread", "Last modified on " + date),
                AppHarness.texts(row));
    }

    @Test
    public void formattingIsStoredAndShownOnReopen() {
        HomeActivity activity = AppHarness.start();
        View editor = createFromPanel(activity, "Styles");
        EditText content = (EditText) editor.findViewById(R.id.note_content);
        // The content field is focused before the format buttons are pressed, since the test
        // applies each button to a selection in it.
        content.requestFocus();
        type(editor, R.id.note_content, "bold italic under strike");
        int[] toggles = {R.id.format_bold, R.id.format_italic, R.id.format_underline, R.id.format_strike};
        // Each pair is a start-inclusive, end-exclusive range in "bold italic under strike": 0–4
        // "bold", 5–11 "italic", 12–17 "under", 18–24 "strike". The pair at index i goes with
        // toggles[i].
        int[][] ranges = {{0, 4}, {5, 11}, {12, 17}, {18, 24}};
        for (int i = 0; i < 4; i++) {
            content.setSelection(ranges[i][0], ranges[i][1]);
            editor.findViewById(toggles[i]).performClick();
        }
        AppHarness.done(activity);

        ListView list = openNotesPanel(activity);
        View row = tapRow(list, "Styles");
        assertTrue(AppHarness.texts(row).contains("bold italic under strike"));
        // The spans are read from a reopened editor, so they must have survived storing the note,
        // not only its display.
        row.findViewById(R.id.note_edit).performClick();
        AppHarness.settle();
        Spanned text = (Spanned) ((EditText) AppHarness.shown(activity).getView().findViewById(R.id.note_content)).getText();
        assertEquals("bold italic under strike", text.toString());
        // span() also checks that the span covers exactly the word, so a style leaking onto the
        // next word fails here.
        assertEquals(Typeface.BOLD, span(text, "bold", StyleSpan.class).getStyle());
        assertEquals(Typeface.ITALIC, span(text, "italic", StyleSpan.class).getStyle());
        span(text, "under", UnderlineSpan.class);
        span(text, "strike", StrikethroughSpan.class);

        // S tapped before typing in a new note strikes what is typed after it
        activity = AppHarness.start();
        // A fresh activity starts a second note, where strike is pressed with nothing typed and
        // nothing selected.
        editor = createFromPanel(activity, "Chores");
        content = (EditText) editor.findViewById(R.id.note_content);
        content.requestFocus();
        editor.findViewById(R.id.format_strike).performClick();
        // Characters are appended one at a time, as typing would, rather than set all at once.
        for (char c : "done item".toCharArray()) {
            content.append(String.valueOf(c));
        }
        AppHarness.done(activity);
        row = tapRow(openNotesPanel(activity), "Chores");
        // A single strike span must cover all of "done item", so the style held across every
        // appended character and survived saving.
        span((Spanned) ((EditText) edit(activity, row).findViewById(R.id.note_content)).getText(), "done item",
                StrikethroughSpan.class);
    }

    @Test
    public void attachedPhotosAreStoredEditedAndOpened() throws IOException {
        HomeActivity activity = AppHarness.start();
        View editor = createFromPanel(activity, "Trip");
        // The picked image sits in the app cache and holds plain text, so a later read can tell
        // the original ("beach") from the cropped copy.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        write(picked, "beach");

        // the storage permission is asked first; the user's yes opens the source dialog
        editor.findViewById(R.id.add_attachment_container).performClick();
        // The shadow records permission requests and started-for-result intents; every later step
        // reads the next one from it.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting on the application shadow does not call the activity back, so the result is
        // delivered by hand with the request's own code and permission list.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHarness.settle();

        // gallery, crop, then a title
        chooseSource("Choose from Library");
        // The gallery result carries the picked file's URI as data; the app answers it by starting
        // the crop screen that crop() replies to.
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(activity, "cropped beach");
        // After the crop, a title prompt appears; its positive button stores the photo under the
        // typed title "Beach".
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.prompt_title)).setText("Beach");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle();

        // camera, crop, then the prompt is cancelled
        AppHarness.click(editor, R.id.add_attachment_container);
        chooseSource("Take Photo");
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        // The camera intent must name an output file, because its result below carries no data
        // intent at all.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        crop(activity, "cropped photo");
        // Cancelling the title prompt still keeps the photo, which is then shown under the default
        // title "Attachment".
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHarness.settle();

        // The drawer header counts the attachments, so two here means both the gallery and the
        // camera photo were added.
        assertEquals("Attachments (2)", titleOfDrawer(editor));
        GridView grid = (GridView) editor.findViewById(R.id.attachment_grid);
        assertEquals("Beach", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.attachment_grid_title)).getText().toString());
        assertEquals("Attachment", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.attachment_grid_title)).getText().toString());
        File stored = new File(Uri.parse(((Attachment) grid.getAdapter().getItem(0)).getAttachmentPath()).getPath());
        // Paths are compared canonically, so relative parts or links do not fail the check; the
        // stored copy must sit in ImagePickManager.imagePath.
        assertEquals(new File(ImagePickManager.imagePath).getCanonicalPath(), stored.getParentFile().getCanonicalPath());
        // The stored file holds the crop output, not the original picked file.
        assertEquals("cropped beach", read(stored));
        AppHarness.done(activity);

        // reopened, switched to editing, the first one deleted
        ListView list = openNotesPanel(activity);
        // The note is reopened from the list, which shows it read-only until toggle_edit is
        // pressed.
        editor = edit(activity, tapRow(list, "Trip"));
        assertEquals("Attachments (2)", titleOfDrawer(editor));
        editor.findViewById(R.id.toggle_edit).performClick();
        grid = (GridView) editor.findViewById(R.id.attachment_grid);
        // Position 0 is "Beach", so the camera photo titled "Attachment" is the one that should
        // remain.
        contextDelete(grid, 0);
        assertEquals("Attachments (1)", titleOfDrawer(editor));
        AppHarness.done(activity);

        // The note is reopened again to prove the deletion was stored, not only removed from the
        // grid.
        list = openNotesPanel(activity);
        editor = edit(activity, tapRow(list, "Trip"));
        assertEquals("Attachments (1)", titleOfDrawer(editor));
        grid = (GridView) editor.findViewById(R.id.attachment_grid);
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Attachment", ((TextView) item.findViewById(R.id.attachment_grid_title)).getText().toString());
        // Tapping a grid item must start PhotoViewActivity with the attachment's path in the
        // "photo_uri" extra.
        grid.performItemClick(item, 0, 0);
        Intent viewer = shadow.getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(((Attachment) grid.getAdapter().getItem(0)).getAttachmentPath(), viewer.getStringExtra("photo_uri"));
        // The viewer is built from that very intent; it must not finish at once and must contain
        // its image view.
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get();
        assertFalse(photo.isFinishing());
        assertNotNull(photo.findViewById(R.id.iv_photo));
    }

    @Test
    public void formattedFieldsTakeInflatedTextAndAnotherFieldsText() {
        HomeActivity activity = AppHarness.start();
        View editor = createFromPanel(activity, "Copy");
        // a formatted field inflated with a text of its own
        BranonexEditText other = new BranonexEditText(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Milk").build());
        // The attribute set gives android:text, so the constructor's handling of an inflated text
        // is what is checked here.
        assertEquals("Milk", other.getText().toString());

        // its text, bold from the start, is given to the note's content and stays as it was
        other.getText().setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        EditText content = (EditText) editor.findViewById(R.id.note_content);
        // setText receives the other field's Editable itself. Afterwards the source text must be
        // unchanged and the bold span over 0–4 must be present in the content field.
        content.setText(other.getText());
        assertEquals("Milk", other.getText().toString());
        assertEquals(Typeface.BOLD, span(content.getText(), "Milk", StyleSpan.class).getStyle());
    }

    @Test
    public void galleryPickWithoutCropSavesTheChosenImage() throws IOException {
        HomeActivity activity = AppHarness.start();
        // The permission is granted up front, so the source dialog is chosen right after pickImage
        // with no permission round trip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri[] saved = new Uri[1];
        // A one-element array lets the lambda hand the saved URI out to the assertions.
        ImagePickManager picker = new ImagePickManager(activity).setOnImagePickerListener(uri -> saved[0] = uri);
        picker.pickImage();
        chooseSource("Choose from Library");
        // a gallery answers with a content URI; here the app's own FileProvider serves the file
        File shell = new File(Environment.getExternalStorageDirectory(), "NoteMate/tmp/shell.jpg");
        // The file is placed under external storage in NoteMate/tmp, where the app's FileProvider
        // can serve it.
        write(shell, "shell");
        Uri content = FileProvider.getUriForFile(activity, "com.branonex.notemate.fileprovider", shell);
        // onActivityResult is called on the picker itself with the started request's code; no crop
        // step is answered in this path.
        picker.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(content));
        // The saved URI must point to a file with the chosen image's bytes.
        assertEquals("shell", read(new File(saved[0].getPath())));
        // The chosen source file must still exist after the pick.
        assertTrue(shell.exists());
    }

    @Test
    public void editSwitchUnlocksAndDoneUpdates() {
        HomeActivity activity = AppHarness.start();
        View editor = createFromPanel(activity, "Draft");
        type(editor, R.id.note_content, "first");
        AppHarness.done(activity);

        ListView list = openNotesPanel(activity);
        editor = edit(activity, tapRow(list, "Draft"));
        EditText title = (EditText) editor.findViewById(R.id.note_title);
        // A note opened from the list starts read-only: its title is disabled and there is no
        // options-menu item Menu.FIRST until toggle_edit is pressed.
        assertFalse(title.isEnabled());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));
        editor.findViewById(R.id.toggle_edit).performClick();
        AppHarness.settle();
        assertTrue(title.isEnabled());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));
        type(editor, R.id.note_title, "Final");
        type(editor, R.id.note_content, "second");
        AppHarness.done(activity);

        // back on the same panel: the row is still open, by the note's id
        list = openNotesPanel(activity);
        // One note after saving shows that the edit updated the note in place rather than adding a
        // second one.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertTrue(AppHarness.texts(rowView(list, "Final")).contains("second"));
    }

    @Test
    public void longPressDeleteRemovesNoteAndExpandedStateFollowsId() {
        HomeActivity activity = AppHarness.start();
        createFromPanel(activity, "Keep");
        AppHarness.done(activity);
        createFromPanel(activity, "Drop");
        AppHarness.done(activity);

        ListView list = openNotesPanel(activity);
        View keep = tapRow(list, "Keep");
        assertEquals(View.VISIBLE, keep.findViewById(R.id.note_sub_content).getVisibility());
        // Drop is deleted while Keep is expanded, which can shift positions in the list.
        contextDelete(list, position(list, "Drop"));

        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Keep must still show its sub-content after the list changed, so the expanded state
        // follows the note and not the row position.
        assertEquals(View.VISIBLE, rowView(list, "Keep").findViewById(R.id.note_sub_content).getVisibility());
        // a second tap collapses it
        View row = tapRow(list, "Keep");
        assertEquals(View.GONE, row.findViewById(R.id.note_sub_content).getVisibility());
        // The same row view is rebound through the adapter as a convertView; it must stay
        // collapsed, so getView reads the stored state rather than keeping the old view's look.
        list.getAdapter().getView(position(list, "Keep"), row, list);
        assertEquals(View.GONE, row.findViewById(R.id.note_sub_content).getVisibility());

        // A freshly opened panel still shows one note, so the delete was stored.
        list = openNotesPanel(activity);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    /**
     * setText replaces whatever the field held, so calling it twice on one field keeps only the
     * last text.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Opens a new-note editor from the notes panel's add button and fills only the title; callers
     * still call AppHarness.done to save it.
     */
    private static View createFromPanel(HomeActivity activity, String title) {
        openNotesPanel(activity);
        AppHarness.click(AppHarness.shown(activity).getView(), R.id.panel_add);
        View editor = AppHarness.shown(activity).getView();
        type(editor, R.id.note_title, title);
        return editor;
    }

    /**
     * Drawer entry 1 must show PanelFragment, and the list is taken as child 0 of its
     * panel_content container.
     */
    private static ListView openNotesPanel(HomeActivity activity) {
        AppHarness.pickDrawer(activity, 1);
        assertTrue(AppHarness.shown(activity) instanceof PanelFragment);
        ViewGroup content = (ViewGroup) AppHarness.shown(activity).getView().findViewById(R.id.panel_content);
        return (ListView) content.getChildAt(0);
    }

    /**
     * Searches adapter items by note title, skipping footers. The first match wins, so duplicate
     * titles resolve to the lowest position, and a missing title fails the test.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            if (title.equals(((Note) list.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View rowView(ListView list, String title) {
        // The list is laid out at 480×800 so that row views exist. The child index is the adapter
        // position minus the first visible position, so the row must be on screen.
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position(list, title) - list.getFirstVisiblePosition());
    }

    /**
     * Clicks the row with its adapter position and id, as a tap would, and returns that same view
     * so callers can check its expanded state.
     */
    private static View tapRow(ListView list, String title) {
        View row = rowView(list, title);
        int position = position(list, title);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        AppHarness.settle();
        return row;
    }

    /**
     * Presses the row's edit button and returns the view of whatever fragment is then shown,
     * expected to be the note editor.
     */
    private static View edit(HomeActivity activity, View row) {
        row.findViewById(R.id.note_edit).performClick();
        AppHarness.settle();
        return AppHarness.shown(activity).getView();
    }

    /** Long-press menu of a list or grid item: picks its "delete". */
    private static void contextDelete(AbsListView list, int position) {
        // The list or grid is laid out first so the child at this position exists to open the menu
        // on.
        list.layout(0, 0, 480, 800);
        // showContextMenuForChild must return true, meaning a menu was built for that child; item
        // 0 of the dialog raised is taken as delete.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        Dialog menu = ShadowDialog.getLatestDialog();
        shadowOf((AlertDialog) menu).clickOnItem(0);
        AppHarness.settle();
    }

    /**
     * Finds the source by its label in the latest alert dialog; an unknown label gives index -1 to
     * clickOnItem.
     */
    private static void chooseSource(String source) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(items.indexOf(source));
        AppHarness.settle();
    }

    /** Answers the crop screen as it does: the cropped image in its output file, then OK. */
    private static void crop(HomeActivity activity, String content) throws IOException {
        // The crop intent names its output file through EXTRA_OUTPUT. The content is written there
        // and the same URI is handed back, so the app reads the file it asked for.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(out.getPath()), content);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        AppHarness.settle();
    }

    /**
     * Reads the attachment drawer's header text, such as "Attachments (2)".
     */
    private static String titleOfDrawer(View editor) {
        return ((TextView) editor.findViewById(R.id.attachment_title)).getText().toString();
    }

    /**
     * Looks for spans of the given kind overlapping the word's first occurrence. Exactly one must
     * exist, and it must start and end exactly at the word, so a span that is split or too long
     * fails.
     */
    private static <T> T span(Spanned text, String word, Class<T> kind) {
        int start = text.toString().indexOf(word);
        T[] spans = text.getSpans(start, start + word.length(), kind);
        assertEquals(word, 1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(start + word.length(), text.getSpanEnd(spans[0]));
        return spans[0];
    }

    /**
     * Reads the whole file as UTF-8, matching what write() stores.
     */
    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Creates missing parent folders, then overwrites the file with the UTF-8 bytes of the text.
     */
    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }
}
