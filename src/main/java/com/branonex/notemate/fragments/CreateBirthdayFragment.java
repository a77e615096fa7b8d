/*
 * Shows a form for a new birthday note or an existing one, and saves it through NotesDataManager
 * when the activity's Done action fires. An existing birthday is first shown read-only. Turning on
 * the edit switch unlocks the fields. The date picker writes its chosen time in milliseconds into
 * the date view's tag, and the image picker writes the photo URL into the photo view's tag.
 * Validation and saving read those tags, so they act as the form's shared state. The activity
 * forwards results to this fragment while its view exists, and those results reach the current
 * ImagePickManager.
 */
package com.branonex.notemate.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Alert;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.branonex.lib.personalassistant.listeners.ActionDoneListener;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.lib.personalassistant.utils.ImagePickManager;
import com.branonex.notemate.R;
import com.branonex.notemate.activity.BaseActivity;
import com.branonex.notemate.activity.PhotoViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;

public class CreateBirthdayFragment extends BaseFragment {
    public static final String FRAGMENT_TAG = "FragmentCreateBirthDay";

    /**
     * Argument key for the edited birthday; arguments survive recreation, so onCreate reads it
     * back when the instance fields were lost.
     */
    private static final String BUNDLE_BIRTHDAY = "BundleBirthday";

    private static final String LABEL_BIRTHDAY = "Birthday";

    /**
     * True when an existing birthday is shown. It makes saveBirthDay update rather than add, and
     * it is cleared when a calendar-synced record is replaced by a new one.
     */
    private boolean isEdit = false;
    /**
     * Kept in step by enableEditItems, so a recreated view knows whether to show Done and Cancel
     * or only Up.
     */
    private boolean editMode = false;

    //Views
    private TextView birthDate;
    private EditText birthDayTo, email;
    private SwitchCompat switchEdit;
    /**
     * Container of the edit switch; it is visible only for an existing birthday.
     */
    private View editComponent;
    private DatePickerDialog datePicker;
    private ImageView photoImageView;


    private DisplayImageOptions imgLoaderOptions;
    private Birthday mBirthday;
    private NotesDataManager mDatamanager;
    /**
     * Time-zeroed calendar the picker writes into; its milliseconds become the date view's tag.
     */
    private Calendar datePickerCalendar;
    private ImageLoader imageLoader;
    private ImagePickManager imagePickManager;
    private FloatingActionButton fab;


    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Once turned on, the switch is disabled, so editing can't be switched back off. The
            // container is passed to collapse.
            if (isChecked) {
                compoundButton.setEnabled(false);
                enableEditItems(true);
                collapse(editComponent);
            } else {
                enableEditItems(false);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Skips showing the dialog when the activity is finishing, since a dialog needs a live
            // window.
            if (!getActivity().isFinishing()) {
                datePicker.setCancelable(true);
                datePicker.show();
            }
        }
    };

    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new manager is built per click and kept in the field, so onActivityResult forwards
            // picker results to the latest one.
            imagePickManager = new ImagePickManager(mBaseActivity)
                    .setCropAfterPick(true)
                    .setCropAsSquare(true)
                    .setOnImagePickerListener(imagePickedListener);
            // The remove choice is offered only when a photo URL is set.
            if (photoImageView.getTag() != null) {
                imagePickManager.showRemove(true);
            }
            imagePickManager.pickImage();
        }
    };

    private View.OnClickListener profilePicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null tag means only the default avatar is shown, so there is no photo to open.
            if (photoImageView.getTag() != null) {
                mBaseActivity.startActivity(
                        PhotoViewActivity.buildIntent(mBaseActivity,
                                (String) photoImageView.getTag()));
            }
        }
    };

    private ImagePickManager.OnImagePickedListener imagePickedListener = new ImagePickManager
            .OnImagePickedListener() {
        @Override
        public void onImagePicked(Uri imageUri) {
            // A null Uri leaves the URL null, so the loader shows the default avatar and the
            // cleared tag makes the next save store no photo.
            String imageUrl = null;
            if (imageUri != null) {
                imageUrl = imageUri.toString();
            }
            imageLoader.displayImage(imageUrl, photoImageView, imgLoaderOptions);
            photoImageView.setTag(imageUrl);
        }
    };

    public static CreateBirthdayFragment newInstance(String tag) {
        CreateBirthdayFragment fragment = new CreateBirthdayFragment();
        Bundle args = new Bundle();
        args.putString(FragmentUtils.BUNDLE_FRAGMENT_TAG_KEY, tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The birthday is set on the instance for immediate use and is also serialized into the
     * arguments, which outlive a recreated instance.
     */
    public static CreateBirthdayFragment newInstance(String tag, Birthday birthday) {
        CreateBirthdayFragment fragment = newInstance(tag);
        fragment.setBirthday(birthday);
        fragment.isEdit = true;
        Bundle bundle = fragment.getArguments();
        bundle.putSerializable(BUNDLE_BIRTHDAY, birthday);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatamanager = NotesDataManager.getInstance();
        // Starts the picker at today; prepareForEdit later replaces it with the stored date.
        initDatePicker(null);
        initImageLoader();
        // On first creation newInstance has already set mBirthday; only after recreation must it
        // come back from the arguments.
        if (savedInstanceState != null) {
            Bundle args = getArguments();
            if (args.getSerializable(BUNDLE_BIRTHDAY) != null) {
                mBirthday = (Birthday) args.getSerializable(BUNDLE_BIRTHDAY);
                isEdit = true;
            }
        }
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Default avatar is used both while loading and for a null URL, with a 500 ms fade-in and
        // memory and disk caching.
        imgLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .considerExifParams(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.default_avatar)
                .showImageForEmptyUri(R.drawable.default_avatar).build();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The root view is reused when returning from the back stack, so typed text is kept. It is
        // inflated again after a state restore. The action bar setup below runs every time.
        if (mRootView == null || savedInstanceState != null) {
            // Inflated without a parent, which is why the inflate lint warning is suppressed.
            mRootView = inflater.inflate(R.layout.fragment_create_birthday, null);
            fab = (FloatingActionButton) mRootView.findViewById(R.id.birthday_photo_add);
            birthDayTo = (EditText) mRootView.findViewById(R.id.birthday_to);
            birthDate = (TextView) mRootView.findViewById(R.id.birthday_dob);
            switchEdit = (SwitchCompat) mRootView.findViewById(R.id.toggle_edit);
            editComponent = mRootView.findViewById(R.id.component_edit);
            email = (EditText) mRootView.findViewById(R.id.birthday_email);
            photoImageView = (ImageView) mRootView.findViewById(R.id.birthday_profile_photo);
            addListeners();
            updateStyle();
            if (isEdit) {
                prepareForEdit();
                editComponent.setVisibility(View.VISIBLE);
            } else {
                editComponent.setVisibility(View.GONE);
            }
        }
        if (isEdit) {
            // In view-only edit state only Up is shown; Done appears once the switch turns edit
            // mode on.
            if (!editMode) mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.UP);
            else {
                mBaseActivity.showDoneButton(actionDoneListener);
                mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);
            }
            setTitle("Edit Birthday");
        } else {
            mBaseActivity.showDoneButton(actionDoneListener);
            mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);
            setTitle("Create Birthday");
        }
        // Registers for activity results so picked images arrive here; onDestroyView clears it.
        mBaseActivity.setActivityResultListener(this);
        return mRootView;
    }

    private void updateStyle() {
        mRootView.setBackgroundColor(mColorSettings.getSecondaryBgColor());
        birthDayTo.setTextColor(mColorSettings.getSecondaryFgColor());
        birthDayTo.setHintTextColor(mColorSettings.getSecondaryFgDisabledColor());
        email.setTextColor(mColorSettings.getSecondaryFgColor());
        email.setHintTextColor(mColorSettings.getSecondaryFgDisabledColor());
        // The date starts in the disabled colour as a placeholder until a date is set.
        birthDate.setTextColor(mColorSettings.getSecondaryFgDisabledColor());
        TextView infoWindow = ((TextView) mRootView.findViewById(R.id.birthday_info_note));
        infoWindow.setTextColor(mColorSettings.getSecondaryFgColor());
    }

    private void prepareForEdit() {
        editComponent.setVisibility(View.VISIBLE);
        switchEdit.setEnabled(true);
        switchEdit.setChecked(false);
        birthDayTo.setText(mBirthday.getTo());
        email.setText(mBirthday.getEmail());
        // The stored URL also goes into the tag, so saving without touching the photo keeps it.
        imageLoader.displayImage(mBirthday.getPhotoUrl(), photoImageView, imgLoaderOptions);
        photoImageView.setTag(mBirthday.getPhotoUrl());
        // Removes the listeners addListeners just set, so nothing is editable until the switch is
        // turned on.
        enableEditItems(false);
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTimeInMillis(mBirthday.getEventTime().getJulianDay());
        // The tag holds the stored millisecond value unchanged, so an untouched date compares
        // equal in the Done check and saves as it was.
        birthDate.setTag(mBirthday.getEventTime().getJulianDay());
        birthDate.setText(tempCal.get(Calendar.DAY_OF_MONTH) + " " +
                NotesUtil.getMonthInString(tempCal.get(Calendar.MONTH)) + " " + tempCal.get
                (Calendar.YEAR));
        birthDate.setTextColor(mColorSettings.getSecondaryFgColor());
        // tempCal becomes the picker's calendar and has its time zeroed, but the tag already holds
        // the original value; only a new pick stores a midnight time.
        initDatePicker(tempCal);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBaseActivity.setActivityResultListener(null);
        // Done belongs to this screen, so it is removed when the view goes away.
        mBaseActivity.hideDoneButton();
    }

    private void addListeners() {
        birthDate.setOnClickListener(onClickListener);
        switchEdit.setOnCheckedChangeListener(onCheckedChangeListener);
        photoImageView.setOnClickListener(profilePicClickListener);
        fab.setOnClickListener(fabClickListener);
    }

    /**
     * Time fields are zeroed so a pick stores local midnight. For example, choosing 5 March 1990
     * stores the milliseconds of 1990-03-05 00:00:00.000.
     */
    private void initDatePicker(Calendar cal) {
        if (cal == null) {
            datePickerCalendar = Calendar.getInstance();
        } else {
            datePickerCalendar = cal;
        }
        datePickerCalendar.set(Calendar.HOUR_OF_DAY, 0);
        datePickerCalendar.set(Calendar.MINUTE, 0);
        datePickerCalendar.set(Calendar.SECOND, 0);
        datePickerCalendar.set(Calendar.MILLISECOND, 0);
        datePicker = new DatePickerDialog(getActivity(), onDateSetListener, datePickerCalendar
                .get(Calendar.YEAR), datePickerCalendar.get(Calendar.MONTH), datePickerCalendar
                .get(Calendar.DAY_OF_MONTH));

    }

    /**
     * Done action. For a birthday whose source is Sources.G_CAL, an unchanged form closes the
     * screen. A changed form that passes validation soft-deletes the original and saves the form
     * as a new record.
     */
    private ActionDoneListener actionDoneListener = new ActionDoneListener() {
        @Override
        public void onActionDone() {
            // A changed calendar-synced birthday is replaced by a new user-owned one
            if (mBirthday != null && mBirthday.getSourceType() == Sources.G_CAL) {
                String to = birthDayTo.getText().toString();
                String mail = email.getText().toString();
                // No date tag leaves 0, which never matches the stored time here, so the record
                // counts as changed and validation reports the missing date.
                long date = 0;
                if (birthDate.getTag() != null) {
                    date = (long) birthDate.getTag();
                }

                // Nothing changed, so the screen closes without saving and the calendar-synced
                // record stays as it is. A stored null email shows as an empty field.
                if (to.equals(mBirthday.getTo()) && date == mBirthday.getEventTime()
                        .getJulianDay() && mail.equals(mBirthday.getEmail() != null ? mBirthday.getEmail() : "")
                        && TextUtils.equals((String) photoImageView.getTag(), mBirthday.getPhotoUrl())) {
                    getActivity().onBackPressed();
                    return;
                }
                // A refused edit keeps the calendar-synced record.
                if (!validateForm()) {
                    return;
                }
                // The old record is soft-deleted. Resetting the id to 0 and clearing isEdit makes
                // saveBirthDay call addBirthday, and fillBirthDayData marks the copy as
                // Sources.USER.
                mDatamanager.softDeleteNotes(mBirthday.getId());
                mBirthday.setId(0);
                isEdit = false;
            }
            // Other birthdays go straight to saving, and saveBirthDay does the validation. A
            // calendar birthday that reaches this point is validated a second time, which passes
            // again.
            saveBirthDay();
        }
    };

    private void saveBirthDay() {

        // The keyboard is hidden even when validation then fails and the screen stays open.
        hideKeyboard();
        if (!validateForm()) {
            return;
        }
        // A new object is made only on creation; editing changes the object passed to newInstance.
        if (mBirthday == null) {
            mBirthday = new Birthday();
        }
        fillBirthDayData(mBirthday);
        if (isEdit) {
            mDatamanager.updateBirthday(mBirthday);
            GAManager.sendEvent("Notes", "Update", LABEL_BIRTHDAY);
            FlurryAnalytics.sendEvent(LABEL_BIRTHDAY + " Update");
        } else {
            mDatamanager.addBirthday(mBirthday);
            GAManager.sendEvent("Notes", "Create", LABEL_BIRTHDAY);
            FlurryAnalytics.sendEvent(LABEL_BIRTHDAY + " Create");
        }
        // Leaves the screen only after a successful save; a failed validation returns earlier and
        // keeps the form open.
        getActivity().onBackPressed();
    }

    /**
     * Copies the form into the note. Creation time is set only if still 0. The source is always
     * USER, and the alert is replaced by a new Alert. The date cast needs a non-null tag, which
     * validateForm guarantees first.
     */
    private void fillBirthDayData(Birthday notes) {
        notes.setTo(birthDayTo.getText().toString());
        notes.setType(NoteType.BIRTHDAY);
        notes.setEmail(email.getText().toString());
        if (notes.getTimeCreated() == 0) {
            notes.setTimeCreated(System.currentTimeMillis());
        }
        notes.setPhotoUrl((String) photoImageView.getTag());
        notes.setSourceType(Sources.USER);
        notes.setTimeLastUpdated(System.currentTimeMillis());
        notes.setAlert(new Alert());
        EventTime eventTime = new EventTime();
        eventTime.setJulianDay((long) birthDate.getTag());
        notes.setEventTime(eventTime);
    }

    /**
     * Checks name, then date, then email, and shows the alert of the first failure only. A name of
     * only spaces passes, since only an empty string is refused.
     */
    private boolean validateForm() {
        String to = birthDayTo.getText().toString();
        if (to.equals("")) {
            buildAlert("Enter valid Birthday To");
            return false;
        }
        Object dob = birthDate.getTag();
        if (dob == null) {
            buildAlert("Enter valid Birth date");
            return false;
        }
        String mail = email.getText().toString();
        if (!mail.equals("") && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            buildAlert("Invalid Email Address");
            return false;
        }

        return true;
    }


    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog
            .OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Switches from placeholder colour to the colour of a chosen date.
            birthDate.setTextColor(mColorSettings.getSecondaryFgSecColor());
            datePickerCalendar.set(Calendar.YEAR, year);
            datePickerCalendar.set(Calendar.MONTH, month);
            datePickerCalendar.set(Calendar.DAY_OF_MONTH, day);
            // The month is 0-based, as Calendar gives it, and is passed that way to
            // getMonthInString.
            birthDate.setText(day + " " + NotesUtil.getMonthInString(month) + " " + year);
            // Stores the calendar's milliseconds, which the earlier zeroing keeps at local
            // midnight.
            birthDate.setTag(datePickerCalendar.getTimeInMillis());
        }
    };

    public void setBirthday(Birthday mBirthday) {
        this.mBirthday = mBirthday;
    }

    /**
     * Records the state in editMode. Disabling drops the date, photo and picker click listeners.
     * Enabling restores them and shows Done and Cancel.
     */
    private void enableEditItems(boolean doEnable) {
        editMode = doEnable;
        if (doEnable) {
            birthDayTo.setEnabled(true);
            birthDayTo.setFocusable(true);
            birthDayTo.setFocusableInTouchMode(true);
            email.setEnabled(true);
            email.setFocusable(true);
            email.setFocusableInTouchMode(true);
            birthDate.setOnClickListener(onClickListener);
            photoImageView.setOnClickListener(profilePicClickListener);
            mBaseActivity.showDoneButton(actionDoneListener);
            mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);
            fab.setOnClickListener(fabClickListener);
        } else {
            // Focusable-in-touch-mode isn't reset here; clearing focusable is enough to stop focus
            // on a disabled field.
            birthDayTo.setEnabled(false);
            birthDayTo.setFocusable(false);
            email.setEnabled(false);
            email.setFocusable(false);
            birthDate.setOnClickListener(null);
            photoImageView.setOnClickListener(null);
            fab.setOnClickListener(null);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No picker has been opened until the button is first clicked, so results are forwarded
        // only once a manager exists.
        if (imagePickManager != null) {
            imagePickManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
