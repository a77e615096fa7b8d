/*
 * Backs a popup list of tasks. Each row shows a task's title, its time of day or "All Day", and a
 * checkbox. A checkbox change writes the done flag through NotesDataManager, updates the in-memory
 * Task and redraws the list so done titles are struck through. Each row keeps its child views in a
 * ViewHolderTask tag, and its checkbox carries the row position as a tag so the one shared
 * listener knows which task changed. Clicking a row finishes the hosting activity and starts the
 * app's launch intent carrying the chosen task.
 */
package com.branonex.lib.notes.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.selectors.StateDrawable;
import com.branonex.lib.noteslib.R;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.TimeUtil;

import java.util.List;

public class TaskPopupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * The caller's list is kept by reference, so setDone in the checkbox listener changes the
     * caller's Task objects as well.
     */
    private List<Task> mTaskList;
    private LayoutInflater mInflater;
    private Activity mActivity;
    private Context mContext;
    private ColorSettings mColorSettings;
    private NotesDataManager mDataManager;

    public TaskPopupAdapter(Activity activity, List<Task> taskList) {
        this.mActivity = activity;
        mTaskList = taskList;
        this.mContext = activity;
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Colours are read once here, so every row this adapter inflates uses the theme as it
        // stood when the adapter was built.
        this.mColorSettings = ThemeManager.getInstance().getColorSettings();
        mDataManager = NotesDataManager.getInstance();
    }

    @Override
    public int getCount() {
        return mTaskList.size();
    }

    @Override
    public Task getItem(int position) {
        return mTaskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mTaskList.get(position).getId();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderTask viewHolder;
        // Only a freshly inflated row gets the listener, the thumb-up button drawable and the
        // theme colours; a recycled row already carries them.
        if (convertView == null) {
            viewHolder = new ViewHolderTask();
            convertView = mInflater.inflate(R.layout.list_item_popup_task, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.task_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.task_time);
            viewHolder.done = (CheckBox) convertView.findViewById(R.id.task_done);
            viewHolder.done.setOnCheckedChangeListener(taskCheckedChangeListener);
            StateDrawable drawable = new StateDrawable(new Drawable[] { mContext.getResources().getDrawable(R.drawable.ic_thumb_up) }, mColorSettings.getPrimaryBgColor());
            viewHolder.done.setButtonDrawable(drawable);
            convertView.setTag(viewHolder);

            View contentView = convertView.findViewById(R.id.task_content);

            contentView.setBackgroundColor(mColorSettings.getSecondaryBgColor());
            viewHolder.title.setTextColor(mColorSettings.getSecondaryFgColor());
            viewHolder.time.setTextColor(mColorSettings.getSecondaryFgColor());

        } else {
            viewHolder = (ViewHolderTask) convertView.getTag();
        }

        viewHolder.title.setText(getItem(position).getTitle());
        // A time of day equal to EventTime.INVALID means the task has no set time, so the row
        // shows "All Day" instead of a formatted time.
        if (getItem(position).getEventTime().getTimeOfDay() != EventTime.INVALID) {
            viewHolder.time.setText(TimeUtil.getFormatedTime(getItem(position).getEventTime().getTimeOfDay()));
        } else {
            viewHolder.time.setText("All Day");
        }
        // The checked state is set with the listener detached, so binding a recycled row is not
        // taken as a user toggle that writes to the database.
        silentlyChangeChecked(viewHolder.done, getItem(position).isDone());
        // The position tag is rewritten on every bind because a recycled checkbox may still hold
        // another row's position.
        viewHolder.done.setTag(position);

        // The strike state is set both ways because a recycled title may still carry the flag from
        // a done task.
        if (getItem(position).isDone()) {
            strikeText(viewHolder.title);
        } else {
            unStrikeText(viewHolder.title);
        }

        return convertView;
    }

    private CompoundButton.OnCheckedChangeListener taskCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (buttonView.getTag() != null && buttonView.getTag() instanceof Integer) {
                int pos = (Integer) buttonView.getTag();
                long id = getItemId(pos);
                // The database write comes first, then the in-memory Task is changed, and
                // notifyDataSetChanged rebinds the rows so the strike-through follows the new
                // state.
                mDataManager.updateTaskDoneStatus(id, isChecked);
                getItem(pos).setDone(isChecked);
                notifyDataSetChanged();

                GAManager.sendEvent("Task Done", "Click", "Popup");
                FlurryAnalytics.sendEvent("Task Done", FlurryAnalytics.KEY_SOURCE, "Popup");
            }
        }
    };

    protected void silentlyChangeChecked(CheckBox checkbox, boolean isChecked) {
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(isChecked);
        checkbox.setOnCheckedChangeListener(taskCheckedChangeListener);
    }

    protected void strikeText(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    protected void unStrikeText(TextView view) {
        // Only the strike-through bit is cleared, leaving the other paint flags; nothing is
        // written when that bit is already off.
        if ((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0)
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The task is put under "extra_single_task", with "intent_extra" naming that key, and the
        // popup activity is finished before the launch intent is started.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        intent.putExtra("intent_extra", "extra_single_task");
        intent.putExtra("extra_single_task", getItem(position));
        intent.putExtra("extra_task_popover", "");
        mActivity.finish();
        mContext.startActivity(intent);
    }

    protected static class ViewHolderTask {
        protected TextView title;
        protected TextView time;
        protected CheckBox done;
    }
}
