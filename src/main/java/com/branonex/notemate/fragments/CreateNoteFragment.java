/*
 * Creates a new note or edits an existing one, with rich-text formatting toggles and an attachment
 * drawer. The edit variant of newInstance sets the note and the isEdit flag, and also serializes
 * the note into the arguments so that onCreate can restore it after the fragment is recreated.
 * onCreateView inflates and wires the view once, then sets the read-only or editable state. The
 * Done action runs saveNote, which validates the title, copies the views into the note as HTML,
 * adds or updates it through the data manager, and goes back. The format toggles and the editor's
 * reported styles are kept in sync without triggering each other.
 */
package com.branonex.notemate.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Attachment;
import com.branonex.lib.notes.models.Note;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.htmlhandler.HtmlTagHandler;
import com.branonex.lib.personalassistant.listeners.ActionDoneListener;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.lib.personalassistant.widget.BranonexEditText;
import com.branonex.notemate.R;
import com.branonex.notemate.activity.BaseActivity;
import com.branonex.notemate.selector.StateDrawable;
import com.branonex.notemate.widget.AttachmentDrawer;

import java.util.ArrayList;
import java.util.List;

public class CreateNoteFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = "FragmentCreateNotes";
    /**
     * Each label is parsed from HTML so it carries its own style span. Trailing whitespace is
     * trimmed from the parsed result so the label holds only the styled letter.
     */
    private final CharSequence BOLD_HTML = NotesUtil.trimTrailingWhitespace(Html.fromHtml("<b>B</b>"));
    private final CharSequence ITALIC_HTML = NotesUtil.trimTrailingWhitespace(Html.fromHtml("<i>I</i>"));
    private final CharSequence UNDERLINE_HTML = NotesUtil.trimTrailingWhitespace(Html.fromHtml("<u>U</u>"));
    private View editComponent;
    private SwitchCompat switchEdit;
    private LinearLayout mFormatContainer;
    /**
     * isEdit means the fragment was opened with an existing note. editMode, set only by
     * enableEditItems, means the fields are currently editable.
     */
    private boolean isEdit;
    private BranonexEditText noteContent;
    private EditText noteTitle;
    private ToggleButton formatBold, formatItalic, formatUnderline, formatStrike;
    private NotesDataManager mDatamanager;
    private Note mNote;
    private boolean editMode;
    private AttachmentDrawer mAttachmentDrawer;
    /**
     * Working copy of the note's attachments. It is mirrored from the drawer and handed to the
     * note on save.
     */
    private List<Attachment> mAttachmentList = new ArrayList<>();
    private static final String LABEL_NOTE = "Note";
    private static final String BUNDLE_NOTE = "BundleNote";


    private AttachmentDrawer.AttachmentChangedListener attachmentChangedListener = new AttachmentDrawer.AttachmentChangedListener() {
        @Override
        public void onAttachmentChanged(final List<Attachment> attachmentList) {
            // Mutates the list in place rather than reassigning the field, so any reference
            // already taken from mAttachmentList sees the new contents.
            mAttachmentList.clear();
            mAttachmentList.addAll(attachmentList);
        }
    };

    private View.OnFocusChangeListener contentFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The formatting bar is expanded only while the content field has focus.
            if (hasFocus) {
                expand(mFormatContainer);
            } else {
                collapse(mFormatContainer);

            }
        }
    };

    private CompoundButton.OnCheckedChangeListener onEditCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Turning the switch on disables it, so an edit session cannot be switched back to
            // read-only from the UI. It also hides the switch's container.
            if (b) {
                compoundButton.setEnabled(false);
                enableEditItems(true);
                collapse(editComponent);
            } else {
                enableEditItems(false);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener onFormateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Dispatches on the toggle's view id and passes the new checked state to the matching
            // style setter on the content editor.
            if (compoundButton.getId() == R.id.format_bold) {
                noteContent.setBold(b);
            } else if (compoundButton.getId() == R.id.format_italic) {
                noteContent.setItalic(b);
            } else if (compoundButton.getId() == R.id.format_underline) {
                noteContent.setUnderline(b);
            } else if (compoundButton.getId() == R.id.format_strike) {
                noteContent.setStrikeThrough(b);
            }
        }
    };

    private ActionDoneListener actionDoneListener = new ActionDoneListener() {
        @Override
        public void onActionDone() {
            saveNote();
        }
    };

    private BranonexEditText.OnStyleUpdateListener onStyleUpdateListener = new BranonexEditText.OnStyleUpdateListener() {
        @Override
        public void onStyleChanged(EditText editText, List<BranonexEditText.Style> currentStyles) {
            // The toggles follow the styles reported by the editor. Each one is set silently;
            // otherwise the check would fire onFormateChangeListener and call the style setter
            // back on the editor.
            silentlyCheck(formatBold, currentStyles.contains(BranonexEditText.Style.BOLD));
            silentlyCheck(formatItalic, currentStyles.contains(BranonexEditText.Style.ITALIC));
            silentlyCheck(formatUnderline, currentStyles.contains(BranonexEditText.Style.UNDERLINE));
            silentlyCheck(formatStrike, currentStyles.contains(BranonexEditText.Style.STRIKE_THROUGH));

        }
    };


    /**
     * Creates a fragment for a new note.
     */
    public static CreateNoteFragment newInstance(String tag) {
        CreateNoteFragment fragment = new CreateNoteFragment();
        Bundle args = new Bundle();
        // The tag is stored under the shared FragmentUtils key so it survives recreation along
        // with the other arguments.
        args.putString(FragmentUtils.BUNDLE_FRAGMENT_TAG_KEY, tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fields set here are lost if the system recreates the fragment through its no-argument
     * constructor. That is why the note is also stored in the arguments bundle.
     */
    public static CreateNoteFragment newInstance(String tag, Note note) {
        CreateNoteFragment fragment = CreateNoteFragment.newInstance(tag);
        fragment.setNote(note);
        fragment.isEdit = true;
        Bundle args = fragment.getArguments();
        args.putSerializable(BUNDLE_NOTE, note);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatamanager = NotesDataManager.getInstance();

        // Restores the note only on recreation. A fresh instance already has mNote and isEdit set
        // by newInstance, and a new-note instance has no BUNDLE_NOTE entry, so it stays in create
        // mode.
        if (savedInstanceState != null) {
            Bundle bundle = getArguments();
            if (bundle.getSerializable(BUNDLE_NOTE) != null) {
                mNote = (Note) bundle.getSerializable(BUNDLE_NOTE);
                isEdit = true;

            }
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached in mRootView, so inflation, listener wiring and the initial fill
        // happen once. Typed text survives when the view is shown again. Code after this block
        // runs on every call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_create_note, null);
            noteTitle = (EditText) mRootView.findViewById(R.id.note_title);
            noteContent = (BranonexEditText) mRootView.findViewById(R.id.note_content);
            editComponent = mRootView.findViewById(R.id.component_edit);
            mAttachmentDrawer = (AttachmentDrawer) mRootView.findViewById(R.id.attachment_drawer);
            switchEdit = (SwitchCompat) mRootView.findViewById(R.id.toggle_edit);

            mFormatContainer = (LinearLayout) mRootView.findViewById(R.id.format_container);
            formatBold = (ToggleButton) mRootView.findViewById(R.id.format_bold);
            formatItalic = (ToggleButton) mRootView.findViewById(R.id.format_italic);
            formatUnderline = (ToggleButton) mRootView.findViewById(R.id.format_underline);
            formatStrike = (ToggleButton) mRootView.findViewById(R.id.format_strike);
            switchEdit.setOnCheckedChangeListener(onEditCheckedListener);

            // The strike-through label is styled through the paint flag instead of an HTML span
            // like the other three labels.
            formatStrike.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            formatBold.setText(BOLD_HTML);
            formatItalic.setText(ITALIC_HTML);
            formatUnderline.setText(UNDERLINE_HTML);
            // ToggleButton replaces its text with textOn or textOff whenever its checked state
            // changes. Both are set to the styled label so it stays the same letter.
            formatBold.setTextOn(BOLD_HTML);
            formatItalic.setTextOn(ITALIC_HTML);
            formatUnderline.setTextOn(UNDERLINE_HTML);

            formatBold.setTextOff(BOLD_HTML);
            formatItalic.setTextOff(ITALIC_HTML);
            formatUnderline.setTextOff(UNDERLINE_HTML);

            formatBold.setOnCheckedChangeListener(onFormateChangeListener);
            formatItalic.setOnCheckedChangeListener(onFormateChangeListener);
            formatUnderline.setOnCheckedChangeListener(onFormateChangeListener);
            formatStrike.setOnCheckedChangeListener(onFormateChangeListener);
            noteContent.setOnFocusChangeListener(contentFocusChangeListener);
            noteContent.setOnStyleUpdateListener(onStyleUpdateListener);

            mAttachmentDrawer.setAttachmentChangedListener(attachmentChangedListener);
            // Must run after the views are found, because it styles each of them.
            updateStyle();

            // Fills the title and content from the note and seeds the drawer with the note's
            // attachments through the working list.
            if (isEdit) {
                prepareForEdit();
                mAttachmentList.clear();
                mAttachmentList.addAll(mNote.getAttachments());
                mAttachmentDrawer.setAttachmentList(mAttachmentList);
            }

        }
        // Registered on each view creation and cleared in onDestroyView, so activity results reach
        // this fragment only while its view exists.
        mBaseActivity.setActivityResultListener(this);
        mAttachmentDrawer.setActivity(mBaseActivity);
        // Registered unconditionally here; in read-only mode, enableEditItems(false) below
        // unregisters it again.
        registerForContextMenu(mAttachmentDrawer.getGrid());

        // Three cases. An existing note not yet unlocked shows the Up button and the edit switch,
        // with fields disabled. An existing note already in edit mode, seen when the cached view
        // is shown again, restores the Done and Cancel buttons. A new note gets Done and Cancel
        // with the fields left enabled.
        if (isEdit) {
            if (!editMode) {
                mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.UP);
                editComponent.setVisibility(View.VISIBLE);
                enableEditItems(false);

            } else {
                editComponent.setVisibility(View.GONE);
                mBaseActivity.showDoneButton(actionDoneListener);
                mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);
                enableEditItems(true);
            }
            setTitle("Edit Note");

        } else {
            editComponent.setVisibility(View.GONE);
            mBaseActivity.showDoneButton(actionDoneListener);
            mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);
            setTitle("Create Note");

        }
        return mRootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context_menu_panel, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:
                // The adapter item id of the long-pressed cell is narrowed from long to int before
                // the drawer deletes it.
                mAttachmentDrawer.deleteAttachment((int) info.id);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void updateStyle() {
        // Applies colors from mColorSettings. Each toggle gets its own drawable because each
        // StateDrawable is bound to a single text view.
        mRootView.setBackgroundColor(mColorSettings.getSecondaryBgColor());
        mFormatContainer.setBackgroundColor(mColorSettings.getTertiaryBgColor());
        noteTitle.setTextColor(mColorSettings.getSecondaryFgColor());
        noteTitle.setHintTextColor(mColorSettings.getSecondaryFgDisabledColor());
        noteContent.setTextColor(mColorSettings.getSecondaryFgColor());
        noteContent.setHintTextColor(mColorSettings.getSecondaryFgDisabledColor());

        formatBold.setBackground(getStateDrawableForToggle(formatBold));
        formatItalic.setBackground(getStateDrawableForToggle(formatItalic));
        formatUnderline.setBackground(getStateDrawableForToggle(formatUnderline));
        formatStrike.setBackground(getStateDrawableForToggle(formatStrike));
    }

    /**
     * This will only be called during edit
     */
    private void prepareForEdit() {
        noteTitle.setText(mNote.getTitle());
        // The stored HTML is parsed back into spans. HtmlTagHandler receives any tags the built-in
        // parser does not handle itself.
        noteContent.setText(Html.fromHtml(mNote.getTextNote(), null, new HtmlTagHandler()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the activity callbacks and the Done button so the activity does not call into a
        // destroyed view.
        mBaseActivity.setActivityResultListener(null);
        mBaseActivity.hideDoneButton();
    }


    private void saveNote() {
        // The keyboard is hidden even when validation fails, so the alert is not covered.
        hideKeyboard();
        if (!validateForm())
            return;

        // Only a new note gets a fresh object and generated id. In edit mode the note passed to
        // newInstance is modified in place.
        if (mNote == null) {
            mNote = new Note();
            mNote.setId(NotesUtil.generateId());
        }
        fillNoteData(mNote);

        // The add-or-update choice follows isEdit, not whether mNote existed before this save.
        if (isEdit) {
            mDatamanager.updateNote(mNote);
            GAManager.sendEvent("Notes", "Update", "Note");
            FlurryAnalytics.sendEvent("Notes Update");
        } else {
            mDatamanager.addNote(mNote);
            GAManager.sendEvent("Notes", "Create", "Note");
            FlurryAnalytics.sendEvent("Notes Create");
        }
        // Leaves the screen after saving; onDestroyView then removes the Done button.
        getActivity().onBackPressed();
    }


    private void fillNoteData(Note note) {
        note.setTitle(noteTitle.getText().toString());
        // fill other values
        note.setTextNote(NotesUtil.trimTrailingWhitespace(Html.toHtml(noteContent.getText())).toString());
        note.setType(NoteType.NOTE);
        note.setAttachments(mAttachmentList);
        note.setSourceType(Sources.USER);
        // A creation time of zero marks a note that has never been saved. It is stamped once,
        // while the last-updated time is refreshed on every save.
        if (note.getTimeCreated() == 0) {
            note.setTimeCreated(System.currentTimeMillis());
        }
        note.setTimeLastUpdated(System.currentTimeMillis());
    }

    private boolean validateForm() {
        // Only an exactly empty title is rejected; a title of spaces passes.
        if (noteTitle.getText().toString().equals("")) {
            buildAlert("Please Enter Title");
            return false;
        }
        return true;
    }

    private Drawable getStateDrawableForToggle(ToggleButton toggle) {
        // A single-layer color drawable that uses the primary background color and white for its
        // states.
        StateDrawable toggleTextSelector = new StateDrawable(new Drawable[] {new ColorDrawable()}, mColorSettings.getPrimaryBgColor(), Color.WHITE);
        toggleTextSelector.setTextView(toggle);
        return toggleTextSelector;
    }

    public Note getNote() {
        return mNote;
    }

    public void setNote(Note mNote) {
        this.mNote = mNote;
    }

    private void enableEditItems(boolean enable) {
        // Recording the state lets onCreateView pick the right branch when the cached view is
        // shown again.
        editMode = enable;
        if (enable) {
            // The attachment grid's delete context menu is available only while editing.
            registerForContextMenu(mAttachmentDrawer.getGrid());
            enableEditText(noteTitle);
            enableEditText(noteContent);
            mBaseActivity.showDoneButton(actionDoneListener);
            mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);
        } else {
            unregisterForContextMenu(mAttachmentDrawer.getGrid());
            disableEditText(noteTitle);
            disableEditText(noteContent);
        }
    }

    /**
     * Quietly check, won't be triggering listener
     *
     * @param compoundButton button to update
     * @param isChecked      new checked state
     */
    private void silentlyCheck(CompoundButton compoundButton, boolean isChecked) {
        // The listener is detached around setChecked so the change does not reach the editor. It
        // is then reattached as onFormateChangeListener.
        compoundButton.setOnCheckedChangeListener(null);
        compoundButton.setChecked(isChecked);
        compoundButton.setOnCheckedChangeListener(onFormateChangeListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The drawer is null until onCreateView has run, so results are forwarded only once the
        // view has been built.
        if (mAttachmentDrawer != null)
            mAttachmentDrawer.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
