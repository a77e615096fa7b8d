/*
 * Lets the user create a new task or view and edit an existing one. The two-argument newInstance
 * stores the task, marks the fragment as editing, and serializes the task into the arguments so
 * onCreate can restore it. The date and time pickers write their results into the tags of the date
 * and time text views: the picked day's midnight in millis, and millis since midnight.
 * validateForm checks those tags and fillTaskData copies them into a fresh EventTime. The
 * activity's done button triggers saveTask through actionDoneListener, while the done checkbox
 * writes the done status straight to NotesDataManager.
 */
package com.branonex.notemate.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Alert;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.types.AlertType;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.listeners.ActionDoneListener;
import com.branonex.lib.personalassistant.settings.AppSettings;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.lib.personalassistant.utils.TimeUtil;
import com.branonex.notemate.R;
import com.branonex.notemate.activity.BaseActivity;
import com.branonex.notemate.selector.StateDrawable;

import java.util.ArrayList;
import java.util.Calendar;

public class CreateTaskFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = "FragmentCreateTask";
    private static final String BUNDLE_TASK = "BundleTask";
    private static final String LABEL_TASK = "Task";
    private AppSettings mAppSettings;
    private NotesDataManager mDataManager;
    private DatePickerDialog datePicker;
    /**
     * True only while an existing task's fields are unlocked; changed only by enableEditItems and
     * read by onCreateView to pick the action bar buttons.
     */
    private boolean editMode;
    /**
     * True when an existing task is shown; set by the two-argument newInstance or restored from
     * the arguments in onCreate.
     */
    private boolean isEdit = false;
    private EditText taskTitle;
    private EditText taskDesc;
    private Spinner repeatEvery;
    private EditText repeatDuration;
    private TextView taskDueDate;
    private CheckBox allDay;
    private TextView taskTime;
    private View editComponent;
    private SwitchCompat switchEdit;
    private View doneContainer;
    private CheckBox doneCheck;

    private Task mTask;
    private TimePickerDialog timePicker;
    /**
     * Shared by initDatePicker and onDateSetListener; its time fields stay zeroed, so its millis
     * always mark the start of the picked day.
     */
    private Calendar datePickerCalendar;
    /**
     * Holds the type strings of RepeatType.values() in declaration order, so indexOf maps a
     * RepeatType to its spinner position.
     */
    private ArrayList<String> spinnerData;

    public CreateTaskFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment {@link CreateTaskFragment}.
     */
    public static CreateTaskFragment newInstance(String tag) {
        CreateTaskFragment fragment = new CreateTaskFragment();
        Bundle args = new Bundle();
        args.putString(FragmentUtils.BUNDLE_FRAGMENT_TAG_KEY, tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * isEdit and mTask are plain fields that are lost when the system re-creates the fragment, so
     * the task is also put into the arguments bundle, which survives re-creation.
     */
    public static CreateTaskFragment newInstance(String tag, Task task) {
        CreateTaskFragment fragment = CreateTaskFragment.newInstance(tag);
        fragment.setTask(task);
        fragment.isEdit = true;
        Bundle args = fragment.getArguments();
        args.putSerializable(BUNDLE_TASK, task);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataManager = NotesDataManager.getInstance();
        mAppSettings = new AppSettings(getActivity());
        // After re-creation, a task in the arguments means an existing task is shown again, so
        // editing state is rebuilt from it rather than from the lost fields.
        if (savedInstanceState != null) { // replicate the state of fragment on rotation

            Bundle args = getArguments();
            if (args.getSerializable(BUNDLE_TASK) != null) {
                mTask = (Task) args.getSerializable(BUNDLE_TASK);
                isEdit = true;
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built and wired only once; when the fragment comes back with its view kept,
        // only the action bar and visibility code below runs again.
        if (mRootView == null) {
            // Inflate the layout for this fragment
            mRootView = inflater.inflate(R.layout.fragment_create_task, null);

            taskTitle = (EditText) mRootView.findViewById(R.id.task_title);
            taskDesc = (EditText) mRootView.findViewById(R.id.task_desc);
            repeatDuration = (EditText) mRootView.findViewById(R.id.task_repeat_duration);
            repeatEvery = (Spinner) mRootView.findViewById(R.id.task_repeat_every);
            taskDueDate = (TextView) mRootView.findViewById(R.id.task_date);
            allDay = (CheckBox) mRootView.findViewById(R.id.task_allday);
            taskTime = (TextView) mRootView.findViewById(R.id.task_time);
            editComponent = mRootView.findViewById(R.id.component_edit);
            switchEdit = (SwitchCompat) mRootView.findViewById(R.id.toggle_edit);
            doneContainer = mRootView.findViewById(R.id.done_container);
            doneCheck = (CheckBox) mRootView.findViewById(R.id.task_done);

            initSpinner();
            // Pickers start at the current date and time; prepareForEdit re-creates them at the
            // task's date when editing.
            initDatePicker(null);

            addListeners();
            updateStyle();

            // Runs after addListeners, so setChecked on the all-day box inside prepareForEdit also
            // shows or hides the time field through its listener.
            if (isEdit) {
                prepareForEdit();
            }
        }

        // There are three states: an existing task being viewed is read-only, with the done
        // checkbox, edit switch and up button; an existing task being edited gets done and cancel;
        // a new task gets done and cancel with the done and edit components hidden.
        if (isEdit) {
            if (!editMode) {
                doneContainer.setVisibility(View.VISIBLE);
                // Locking the fields also removes the click listeners from the date and time
                // views, so the pickers cannot open while only viewing.
                enableEditItems(false);
                mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.UP);
                editComponent.setVisibility(View.VISIBLE);
            } else {
                doneContainer.setVisibility(View.GONE);
                mBaseActivity.showDoneButton(actionDoneListener);
                mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);
            }
            setTitle("Edit Task");
        } else {
            mBaseActivity.showDoneButton(actionDoneListener);
            mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);
            doneContainer.setVisibility(View.GONE);
            editComponent.setVisibility(View.GONE);
            setTitle("Create Task");
        }

        return mRootView;
    }

    private void initSpinner() {
        spinnerData = new ArrayList<>();
        for (RepeatType type : RepeatType.values()) {
            spinnerData.add(type.getType());
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mBaseActivity,
                android.R.layout.simple_spinner_dropdown_item,
                spinnerData);

        repeatEvery.setAdapter(spinnerArrayAdapter);
        // The prompt is shown as the title of the dropdown in dialog mode.
        repeatEvery.setPrompt("Every");
    }

    private void updateStyle() {
        mRootView.setBackgroundColor(mColorSettings.getSecondaryBgColor());
        ((TextView) mRootView.findViewById(R.id.task_done_text)).setTextColor(mColorSettings.getSecondaryFgColor());
        taskTitle.setTextColor(mColorSettings.getSecondaryFgColor());
        taskTitle.setHintTextColor(mColorSettings.getSecondaryFgDisabledColor());
        taskDesc.setTextColor(mColorSettings.getSecondaryFgColor());
        taskDesc.setHintTextColor(mColorSettings.getSecondaryFgDisabledColor());
        repeatDuration.setTextColor(mColorSettings.getSecondaryFgColor());
        repeatDuration.setHintTextColor(mColorSettings.getSecondaryFgDisabledColor());
        taskDueDate.setTextColor(mColorSettings.getSecondaryFgDisabledColor());
        ((TextView) mRootView.findViewById(R.id.task_allday_label)).setTextColor(mColorSettings.getSecondaryFgColor());
        ((TextView) mRootView.findViewById(R.id.task_repeat_label)).setTextColor(mColorSettings.getSecondaryFgColor());

        taskTime.setTextColor(mColorSettings.getSecondaryFgDisabledColor());
    }

    private void prepareForEdit() {
        Calendar c = Calendar.getInstance();
        // Adds the stored day value, midnight in millis as written by onDateSetListener, to the
        // time of day unless it is INVALID. For example, a day's midnight plus 34,200,000 gives
        // 9:30 that day.
        c.setTimeInMillis(mTask.getEventTime().getJulianDay() + (mTask.getEventTime().getTimeOfDay() == EventTime.INVALID ? 0 : mTask.getEventTime().getTimeOfDay()));

        // The listener is detached while the value is set, so filling the form does not write a
        // done status back to the data manager.
        silentlyChangeChecked(doneCheck, mTask.isDone());
        doneCheck.setButtonDrawable(new StateDrawable(
                new Drawable[]{getResources().getDrawable(R.drawable.ic_thumb_up)},
                mColorSettings.getPrimaryBgColor()));

        taskTitle.setText(mTask.getTitle());
        taskDesc.setText(mTask.getDesc());
        // The spinner position is found by matching the repeat type string against spinnerData.
        repeatEvery.setSelection(spinnerData.indexOf(mTask.getEventTime().getRepeatEvery().getType()));
        // A duration of 0 is shown as an empty field, so the hint appears instead of 0.
        String duration = mTask.getEventTime().getRepeatDuration() == 0 ? "" : mTask.getEventTime().getRepeatDuration() + "";
        repeatDuration.setText(duration);
        taskDueDate.setText(c.get(Calendar.DAY_OF_MONTH) + " " + NotesUtil.getMonthInString(c.get(Calendar.MONTH)) + " " + c.get(Calendar.YEAR));
        // The tag is preset so saving without reopening the date picker keeps the stored day and
        // passes validation.
        taskDueDate.setTag(mTask.getEventTime().getJulianDay());
        taskDueDate.setTextColor(mColorSettings.getSecondaryFgColor());

        // An alert task has a time of day, so its time tag is filled; otherwise all-day is
        // checked, which hides the time field.
        if (mTask.isAlert()) {
            taskTime.setText(TimeUtil.getFormatedTime(mTask.getEventTime().getTimeOfDay()));
            taskTime.setTag(mTask.getEventTime().getTimeOfDay());
            taskTime.setTextColor(mColorSettings.getSecondaryFgColor());
            allDay.setChecked(false);
        } else {
            allDay.setChecked(true);
        }
        // The pickers are re-created so they open at the task's date, and the time picker at its
        // hour and minute.
        initDatePicker(c);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mBaseActivity.hideDoneButton();
    }

    private void initDatePicker(Calendar calendar) {
        if (calendar == null) {
            datePickerCalendar = Calendar.getInstance();
        } else {
            datePickerCalendar = calendar;
        }

        // The time picker is built before the hour and minute are zeroed, so it opens at the
        // calendar's time; the zeroing after it keeps the date picker's calendar at midnight.
        timePicker = new TimePickerDialog(
                getActivity(), onTimeSetListener,
                datePickerCalendar.get(Calendar.HOUR_OF_DAY),
                datePickerCalendar.get(Calendar.MINUTE),
                mAppSettings.isTime24Format());

        /* set time to 00:00:00 */
        datePickerCalendar.set(Calendar.HOUR_OF_DAY, 0);
        datePickerCalendar.set(Calendar.MINUTE, 0);
        datePickerCalendar.set(Calendar.SECOND, 0);
        datePickerCalendar.set(Calendar.MILLISECOND, 0);

        datePicker = new DatePickerDialog(getActivity(),
                onDateSetListener,
                datePickerCalendar.get(Calendar.YEAR), datePickerCalendar.get(Calendar.MONTH), datePickerCalendar.get(Calendar.DAY_OF_MONTH));
    }

    private void addListeners() {

        taskDueDate.setOnClickListener(onClickListener);
        taskTime.setOnClickListener(onClickListener);
        allDay.setOnCheckedChangeListener(onCheckedChangeListener);
        switchEdit.setOnCheckedChangeListener(onEditCheckedlistener);
        doneCheck.setOnCheckedChangeListener(taskCheckedChangeListener);
        repeatEvery.setOnItemSelectedListener(repeatEveryItemSelectedListener);
    }

    /**
     * Saves or updates the task
     */
    private void saveTask() {
        // validate all fields
        if (!validateForm()) {
            return;
        }
        hideKeyboard();

        // Only a new task gets a generated id; an existing task keeps its id and is updated in
        // place.
        if (mTask == null)
        { /* create a new task */
            mTask = new Task();
            mTask.setId(NotesUtil.generateId());
        }

        fillTaskData(mTask);

        // isEdit, not whether mTask was null, decides between update and add.
        if (isEdit) {
            mDataManager.updateTask(mTask);
            GAManager.sendEvent("Notes", "Update", LABEL_TASK);
            FlurryAnalytics.sendEvent("Task Update");
        } else {
            mDataManager.addTask(mTask);
            GAManager.sendEvent("Notes", "Create", LABEL_TASK);
            FlurryAnalytics.sendEvent("Task Create");
        }

        // Leaving through back pressed closes the form once the save is done.
        getActivity().onBackPressed();
    }

    private void fillTaskData(Task task) {
        task.setTitle(taskTitle.getText().toString());
        task.setDesc(taskDesc.getText().toString());
        task.setType(NoteType.TASK);
        // The creation time is set only when it is still 0, so edits keep the original value while
        // the last-updated time changes on every save.
        if (task.getTimeCreated() == 0) {
            task.setTimeCreated(System.currentTimeMillis());
        }
        task.setTimeLastUpdated(System.currentTimeMillis());
        task.setSourceType(Sources.USER);
        // A new Alert and EventTime are built on each save, replacing any the task held before.
        Alert alert = new Alert();
        task.setAlert(alert);
        EventTime eventTime = new EventTime();
        // Safe to unbox because validateForm has already rejected a null date tag.
        eventTime.setJulianDay((Long) taskDueDate.getTag());
        String duration = repeatDuration.getText().toString();
        // An empty duration is stored as 0.
        eventTime.setRepeatDuration(Integer.parseInt(duration.equals("") ? "0" : duration));
        eventTime.setRepeatEvery(RepeatType.getRepeatType((String) repeatEvery.getSelectedItem()));

        // A task with a time is saved as an alert at minute precision and takes the picked millis
        // since midnight; an all-day task has no alert and an INVALID time of day.
        if (!allDay.isChecked()) {
            task.setAlert(true);
            /* Set alert time as minute always since we show time in minutes */
            alert.setAlertType(AlertType.MINUTE);
            eventTime.setTimeOfDay((Long) taskTime.getTag());
        } else {
            task.setAlert(false);
            alert.setAlertType(AlertType.NONE);
            eventTime.setTimeOfDay(EventTime.INVALID);
        }
        task.setEventTime(eventTime);
    }

    /**
     * Checks run in order: title, due date, time (only when not all-day), then repeat duration.
     * The first failure shows an alert and returns false.
     */
    private boolean validateForm() {
        if (taskTitle.getText().toString().equals("")) {
            buildAlert("Enter Task");
            return false;
        }

        if (taskDueDate.getTag() == null) {
            buildAlert("Select Due Date");
            return false;
        }

        if (!allDay.isChecked() && (taskTime.getTag() == null)) {
            buildAlert("Select Task Due Time");
            return false;
        }

        if (RepeatType.getRepeatType((String) repeatEvery.getSelectedItem()) != RepeatType.NONE) {
            String duration = repeatDuration.getText().toString();
            if (duration.equals("")) {
                buildAlert("Specify Repeat Duration");
                return false;
            } else if (duration.equals("0") || duration.equals("00") || duration.equals("000")) {
                repeatEvery.setSelection(spinnerData.indexOf(RepeatType.NONE.getType()));
            }
        }

        return true;
    }

    /**
     * @param enable - true: if task is being edited
     *          false: if not being edited
     */
    private void enableEditItems(boolean enable) {
        // Stored so onCreateView restores the same buttons when the view is shown again.
        editMode = enable;
        if (editMode) {
            enableEditText(taskTitle);
            enableEditText(taskDesc);
            enableEditText(repeatDuration);
            repeatEvery.setEnabled(true);
            // Re-attaching the click listeners is what re-enables the date and time pickers, since
            // they are text views and not disabled otherwise.
            taskTime.setOnClickListener(onClickListener);
            taskDueDate.setOnClickListener(onClickListener);
            allDay.setEnabled(true);

            // In edit mode the action bar offers done and cancel, as when creating a task.
            mBaseActivity.showDoneButton(actionDoneListener);
            mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.CANCEL);

        } else {
            disableEditText(taskTitle);
            disableEditText(taskDesc);
            disableEditText(repeatDuration);
            repeatEvery.setEnabled(false);
            taskTime.setOnClickListener(null);
            taskDueDate.setOnClickListener(null);
            allDay.setEnabled(false);
        }
    }

    /**
     * This always re-attaches taskCheckedChangeListener, so it is only meant for the done
     * checkbox.
     */
    private void silentlyChangeChecked(CheckBox checkBox, boolean checked) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(taskCheckedChangeListener);
    }

    private CheckBox.OnCheckedChangeListener onCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // All-day hides the time field; its tag is kept but is ignored on save while all-day
            // is checked.
            if (b) {
                taskTime.setVisibility(View.GONE);
            } else {
                taskTime.setVisibility(View.VISIBLE);
            }
        }
    };

    private CheckBox.OnCheckedChangeListener taskCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            // Relies on mTask being set; the done checkbox is only visible when an existing task
            // is shown.
            long taskId = mTask.getId();
            mDataManager.updateTaskDoneStatus(taskId, b);
            mTask.setDone(b);
        }
    };
    private CompoundButton.OnCheckedChangeListener onEditCheckedlistener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                // Once turned on, the switch is disabled, so editing stays on for this view.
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

            int id = view.getId();
            switch (id) {
                case R.id.task_date:
                    // Showing a dialog while the activity is finishing is skipped.
                    if (!getActivity().isFinishing()) {
                        datePicker.setCancelable(true);
                        datePicker.show();
                    }
                    break;

                case R.id.task_time:
                    if (!getActivity().isFinishing()) {
                        timePicker.setCancelable(true);
                        timePicker.show();
                    }
                    break;
            }
        }
    };

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
            // Switches from the disabled hint color to the normal color once a date is chosen.
            taskDueDate.setTextColor(mColorSettings.getSecondaryFgColor());
            datePickerCalendar.set(Calendar.YEAR, i);
            // The month is zero-based, as in Calendar, so 0 means January when passed to
            // getMonthInString.
            datePickerCalendar.set(Calendar.MONTH, i1);
            datePickerCalendar.set(Calendar.DAY_OF_MONTH, i2);
            taskDueDate.setText(i2 + " " + NotesUtil.getMonthInString(i1) + " " + i);
            // The time fields are still zero from initDatePicker, so the tag is the picked day's
            // midnight in millis.
            taskDueDate.setTag(datePickerCalendar.getTimeInMillis());
        }
    };

    private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int i, int i1) {
            // Switches from the disabled hint color to the normal color once a time is chosen.
            taskTime.setTextColor(mColorSettings.getSecondaryFgColor());
            // Hour and minute become millis since midnight, e.g. 9:30 gives 34,200,000.
            long time = i * DateUtils.HOUR_IN_MILLIS + i1 * DateUtils.MINUTE_IN_MILLIS;
            // validateForm checks this tag and fillTaskData reads it.
            taskTime.setTag(time);
            taskTime.setText(TimeUtil.getFormatedTime(i, i1));
        }
    };

    private AdapterView.OnItemSelectedListener repeatEveryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes spinnerData, which backs the adapter in the same order.
            String selectedItem = spinnerData.get(position);

            // With no repeat the duration field is hidden; validateForm then skips the duration
            // checks.
            if (RepeatType.getRepeatType(selectedItem) == RepeatType.NONE) {
                repeatDuration.setVisibility(View.GONE);
            } else {
                repeatDuration.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Given to the activity's done button in onCreateView and enableEditItems; the button is
     * removed in onDestroyView.
     */
    private ActionDoneListener actionDoneListener = new ActionDoneListener() {
        @Override
        public void onActionDone() {
            saveTask();
        }
    };

    public Task getTask() {
        return mTask;
    }

    /**
     * Only stores the task; isEdit is set by the two-argument newInstance, not here.
     */
    public void setTask(Task task) {
        mTask = task;
    }
}
