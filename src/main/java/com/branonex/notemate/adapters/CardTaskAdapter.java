/*
 * Adapts a list of tasks to compact card rows with a title and a time line on the theme's tertiary
 * background, and strikes through the titles of done tasks. The adapter is also the list's
 * item-click listener: it opens a CreateTaskFragment for the tapped task through the FragmentUtils
 * given at construction.
 */
package com.branonex.notemate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branonex.lib.notes.models.Task;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.lib.personalassistant.utils.TimeUtil;
import com.branonex.notemate.R;
import com.branonex.notemate.fragments.CreateTaskFragment;

import java.util.List;

public class CardTaskAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context mContext;
    private List<Task> mTaskList;
    private LayoutInflater mInflater;
    /**
     * Holds the holder of the row bound most recently; every getView call reassigns it, so it
     * carries no state between calls.
     */
    private ViewHolder holder;

    private FragmentUtils mFragmentUtils;
    private ColorSettings mColorSettings;

    public CardTaskAdapter(Context context, FragmentUtils fragmentUtils, List<Task> list) {
        mTaskList = list;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFragmentUtils = fragmentUtils;
        // Colors from this object are applied to each row when it is inflated.
        mColorSettings = ThemeManager.getInstance().getColorSettings();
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
        // Ids come from the model, so an id stays with its task whatever position it holds.
        return mTaskList.get(position).getId();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView (int position, View view, ViewGroup parent) {
        Task task = getItem(position);
        View retView;
        if (view == null) {
            retView = mInflater.inflate(R.layout.card_task_list_item, null);
            holder = new ViewHolder();
            holder.taskTitle = (TextView) retView.findViewById(R.id.card_task_title);
            holder.taskTime = (TextView) retView.findViewById(R.id.card_task_time);
            // The background is set only on inflate; recycled rows keep it.
            retView.setBackgroundColor(mColorSettings.getTertiaryBgColor());
            retView.setTag(holder);
        } else {
            retView = view;
            holder = (ViewHolder) retView.getTag();
        }
        holder.taskTitle.setText(task.getTitle());
        holder.taskTime.setText(getTaskTime(task));
        // Both branches are needed because a recycled title may still carry the strike flag from a
        // done task.
        if (task.isDone()) {
            strikeText(holder.taskTitle);
        } else {
            unStrikeText(holder.taskTitle);
        }
        return retView;
    }

    /**
     * Chooses the time line from the alert flag alone: a task with a time of day but no alert
     * still reads 'All Day'.
     */
    private String getTaskTime (Task task) {
        if (!task.isAlert()) {
            return "All Day";
        } else {
            return TimeUtil.getFormatedTime(task.getEventTime().getTimeOfDay());
        }
    }
    /**
     * ORs in the strike-through flag and keeps the other paint flags.
     */
    private void strikeText (TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Clears only the strike-through bit, and only when it is set, so the other paint flags stay
     * as they are.
     */
    private void unStrikeText (TextView textView) {
        if ((textView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
            textView.setPaintFlags(textView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }
    
    private static class ViewHolder {
        TextView taskTitle;
        TextView taskTime;
    }

    public FragmentUtils getFragmentUtils () {
        return mFragmentUtils;
    }

    public void setFragmentUtils (FragmentUtils fragmentUtils) {
        this.mFragmentUtils = fragmentUtils;
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // The same tag string names the new fragment and is passed to setFragment, and
        // mFragmentUtils has to be non-null when a row is tapped.
        CreateTaskFragment fragment = CreateTaskFragment.newInstance("FragmentCreateTask", this.getItem(position));
        mFragmentUtils.setFragment(fragment, R.id.content_frame, false, "FragmentCreateTask");

    }
}
