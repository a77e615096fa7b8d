/*
 * Shows today's entries as a flat list of TodayGroup items. HEADER items print their header text,
 * and ELEMENT items wrap a Notes object drawn as a birthday or task row by helpers inherited from
 * BasePanelAdapter. Headers are disabled and get id 0, while element rows use the note's id.
 * Clicking an element row toggles its extra content through toggleSubContent.
 */
package com.branonex.notemate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.branonex.lib.notes.models.Notes;
import com.branonex.lib.notes.models.TodayGroup;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.notemate.R;

import java.util.List;

/**
 * Adapter used to fill a list of today's birthdays and tasks, grouped under headers.
 *
 * @see TodayGroup
 * @see TodayGroup.Type
 * @see BasePanelAdapter
 */
public class TodayAdapter extends BasePanelAdapter implements AdapterView.OnItemClickListener {

    private List<TodayGroup> todayGroups;

    public TodayAdapter(Context context, FragmentUtils utils, List<TodayGroup> todayGroups) {
        super(context);
        this.todayGroups = todayGroups;
        this.mFragmentUtils = utils;
    }

    @Override
    public int getCount() {
        return todayGroups.size();
    }

    @Override
    public TodayGroup getItem(int position) {
        return todayGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Header items carry no note, so they return 0 instead of calling getNotes.
        return (getItem(position).getType() == TodayGroup.Type.HEADER) ? 0 : getItem(position).getNotes().getId();
    }

    @Override
    public int getViewTypeCount() {
        // Three layouts: birthday is 0, task is 1 and header is 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are checked first because they have no note to read a type from. Elements map
        // BIRTHDAY to 0 and TASK to 1; any other note type falls back to 0 and is drawn as a
        // birthday row.
        if (getItem(position).getType() == TodayGroup.Type.HEADER)
            return 2;

        switch (getItem(position).getNotes().getType()) {
            case BIRTHDAY:
                return 0;

            case TASK:
                return 1;
        }

        return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        if (getItemViewType(position) == 0) {
            convertView = getViewForBirthday(position, convertView);
        } else if (getItemViewType(position) == 1) {
            convertView = getViewForTask(position, convertView);
        } else if (getItemViewType(position) == 2) {

            ViewHolderHeader viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolderHeader();
                convertView = mInflater.inflate(R.layout.list_item_task_header, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.task_header_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderHeader) convertView.getTag();
            }

            // The header text comes ready-made from the group item rather than being built from a
            // date.
            viewHolder.title.setText(todayGroups.get(position).getHeaderText());

        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only ELEMENT items are clickable, so onItemClick can call getNotes without meeting a
        // header.
        return getItem(position).getType() == TodayGroup.Type.ELEMENT;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The note's type decides which holder class to expect; if the tag does not match, the
        // instanceof check skips the cast and the click does nothing.
        Notes note = getItem(position).getNotes();
        View subContentView = null;
        switch (note.getType()) {

            case BIRTHDAY:
                if (view.getTag() != null && view.getTag() instanceof ViewHolderBirthDay) {
                    subContentView = ((ViewHolderBirthDay) view.getTag()).subContent;
                    toggleSubContent(subContentView, position);
                }
                break;


            case TASK:
                if (view.getTag() != null && view.getTag() instanceof ViewHolderTask) {
                    subContentView = ((ViewHolderTask) view.getTag()).subContent;
                    toggleSubContent(subContentView, position);
                }
                break;
        }

    }
}
