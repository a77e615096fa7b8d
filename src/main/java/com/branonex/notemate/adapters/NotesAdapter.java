/*
 * Binds a mixed list of Notes into one ListView using three row layouts (birthday, task and note),
 * chosen per position from each item's type. Birthday and task rows come from helpers inherited
 * from BasePanelAdapter, while note rows are inflated here and colored from the shared color
 * settings. Clicking a birthday or note row toggles its extra content through toggleSubContent.
 * getView keeps that state across recycling by checking the item's id against
 * expandedContainerIds, so the ids must stay stable for expansion to follow the right note.
 */
package com.branonex.notemate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonex.lib.notes.models.Note;
import com.branonex.lib.notes.models.Notes;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.notemate.R;

import java.util.Calendar;
import java.util.List;

/**
 * Adapter used to fill a list of {@link Notes}, for 3 view types
 * (birthday, task and note), and inflates the same.
 * <p/>
 * This adapter also handles onItemClick and enlarges the view accordingly.
 *
 * @see Notes.Type
 */
public class NotesAdapter extends BasePanelAdapter implements AdapterView.OnItemClickListener {

    /**
     * Backing data in display order; positions from the ListView index straight into it.
     */
    private List<Notes> notes;

    /**
     * Creates an Adapter with custom data set and also uses the given custom FragmentUtils.
     *
     * @param context       context Activity Context.
     * @param utils         FragmentUtils Custom Fragment Utils.
     * @param notes List Notes List of notes to be displayed.
     */
    public NotesAdapter(Context context, FragmentUtils utils, List<Notes> notes) {
        super(context);
        this.mFragmentUtils = utils;
        this.notes = notes;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Notes getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the note's own id rather than the position, so the expanded state checked in
        // getView is keyed by item.
        return notes.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct values getItemViewType returns, 0 to 2, so that the ListView
        // only hands back a convertView built for the same type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        // Maps each note type to a layout index: BIRTHDAY gives 0, TASK gives 1 and NOTE gives 2.
        // Any other type falls back to 0 and is drawn as a birthday row.
        switch (notes.get(position).getType()) {
            case BIRTHDAY:
                return 0;

            case TASK:
                return 1;

            case NOTE:
                return 2;
        }

        return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // Because the view type decides the layout, the convertView passed in was built for the
        // same type, so each branch may reuse it and cast its tag.
        if (getItemViewType(position) == 0)
            convertView = getViewForBirthday(position, convertView);
        else if (getItemViewType(position) == 1)
            convertView = getViewForTask(position, convertView);
        else if (getItemViewType(position) == 2) {

            ViewHolderNote viewHolder;
            final Note note = (Note) notes.get(position);

            // Colors and the edit listener are set only when the row is first inflated, since a
            // recycled row already carries them; the listener finds its row through the position
            // tag set below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_note, null);
                viewHolder = new ViewHolderNote();
                viewHolder.title = (TextView) convertView.findViewById(R.id.note_title);
                viewHolder.text = (TextView) convertView.findViewById(R.id.note_text);
                viewHolder.subContent = convertView.findViewById(R.id.note_sub_content);
                viewHolder.lastModified = (TextView) convertView.findViewById(R.id.note_last_modified);
                viewHolder.edit = (ImageView) convertView.findViewById(R.id.note_edit);
                viewHolder.edit.setOnClickListener(editClickListener);

                convertView.setTag(viewHolder);

                convertView.findViewById(R.id.note_content).setBackgroundColor(mColorSettings.getSecondaryBgColor());
                viewHolder.title.setTextColor(mColorSettings.getSecondaryFgColor());
                viewHolder.subContent.setBackgroundColor(mColorSettings.getTertiaryBgColor());
                viewHolder.text.setTextColor(mColorSettings.getTertiaryFgColor());
                viewHolder.lastModified.setTextColor(mColorSettings.getTertiaryFgSecColor());
            } else {
                viewHolder = (ViewHolderNote) convertView.getTag();
            }

            viewHolder.title.setText(note.getTitle());
            viewHolder.text.setText(note.getPreviewText());
            viewHolder.lastModified.setText(getLastModifiedText(note.getTimeLastUpdated()));
            // Rewritten on every bind so a recycled edit button points at its current position,
            // not the one it was created for.
            viewHolder.edit.setTag(position);

            // Visibility is reset on every bind; otherwise a recycled row would keep the expanded
            // or collapsed state of the note it last showed.
            if (expandedContainerIds.contains(getItemId(position))) {
                viewHolder.subContent.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subContent.setVisibility(View.GONE);
            }
        }

        return convertView;
    }


    /**
     * Formats the timestamp as day/month/year in the default time zone. Calendar months start at
     * 0, hence the +1, so day 5 in month index 2 is written 5/3 followed by the year.
     */
    private CharSequence getLastModifiedText(long timeLastUpdated) {
        StringBuilder builder = new StringBuilder("Last modified on ");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeLastUpdated);

        builder.append(calendar.get(Calendar.DAY_OF_MONTH)).append("/")
                .append(calendar.get(Calendar.MONTH) + 1).append("/")
                .append(calendar.get(Calendar.YEAR));

        // The StringBuilder itself is returned as the CharSequence, with no toString call.
        return builder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Notes note = getItem(position);
        View subContentView = null;
        switch (note.getType()) {

            case BIRTHDAY:
                // The tag check skips rows whose holder does not match the item's type, so the
                // cast cannot throw.
                if (view.getTag() != null && view.getTag() instanceof ViewHolderBirthDay) {
                    subContentView = ((ViewHolderBirthDay) view.getTag()).subContent;
                    toggleSubContent(subContentView, position);
                }
                break;

            case TASK:
                break;

            case NOTE:
                if (view.getTag() != null && view.getTag() instanceof ViewHolderNote) {
                    subContentView = ((ViewHolderNote) view.getTag()).subContent;
                    toggleSubContent(subContentView, position);
                }
                break;
        }

    }

    /**
     * Holds a note row's child views: subContent is the expandable area toggled on click, and edit
     * carries the row position as its tag.
     */
    private static class ViewHolderNote {
        public TextView lastModified, text, title;
        public View subContent;
        public ImageView edit;
    }
}
