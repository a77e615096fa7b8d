/*
 * Shows a flat list of TaskGroup entries, where HEADER entries print a date and ELEMENT entries
 * show a task row built by the inherited getViewForTask. Headers are disabled and report id 0, so
 * only task rows can be clicked. A click toggles the row's extra content through toggleSubContent.
 */
package com.branonex.notemate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.branonex.lib.notes.models.TaskGroup;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.notemate.R;

import java.util.Calendar;
import java.util.List;

/**
 * Adapter used to fill a list of tasks grouped under date headers.
 * This adapter enlarges the view accordingly, when used with an onClickListener
 *
 * @see TaskGroup
 */
public class TaskAdapter extends BasePanelAdapter implements AdapterView.OnItemClickListener {

    private List<TaskGroup> taskGroups;

    public TaskAdapter(Context context, FragmentUtils utils, List<TaskGroup> groups) {
        super(context);
        this.mFragmentUtils = utils;
        this.taskGroups = groups;
    }

    @Override
    public int getCount() {
        return taskGroups.size();
    }

    @Override
    public TaskGroup getItem(int position) {
        return taskGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Only task rows carry a real id; headers return 0, and because isEnabled rejects them
        // they never reach onItemClick.
        if (getItemViewType(position) == 1)
            return getItem(position).getTask().getId();
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // ELEMENT maps to 1 and HEADER to 0; any other type is treated as a header.
        switch (getItem(position).getType()) {
            case ELEMENT:
                return 1;

            case HEADER:
                return 0;
        }
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling header rows stops the ListView from reporting clicks on them, so onItemClick
        // only sees task rows.
        return (getItemViewType(position) == 1);
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        if (getItemViewType(position) == 1)
            convertView = getViewForTask(position, convertView);
        else if (getItemViewType(position) == 0) {

            ViewHolderHeader viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolderHeader();
                convertView = mInflater.inflate(R.layout.list_item_task_header, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.task_header_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderHeader) convertView.getTag();
            }

            // NotesUtil turns Calendar's 0-based month index into text, so a header reads as the
            // day, the month name and the year, separated by spaces.
            Calendar calendar = getItem(position).getDate();

            viewHolder.title.setText(calendar.get(Calendar.DAY_OF_MONTH) + " "
                    + NotesUtil.getMonthInString(calendar.get(Calendar.MONTH)) + " "
                    + calendar.get(Calendar.YEAR));
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        View subContentView;
        // The tag check skips rows whose holder is not a task holder, so the cast cannot throw.
        if (view.getTag() != null && view.getTag() instanceof ViewHolderTask) {
            subContentView = ((ViewHolderTask) view.getTag()).subContent;
            toggleSubContent(subContentView, position);
        }
    }
}
