/*
 * Adapts a list of birthdays to compact card rows that reuse the task card layout. The person goes
 * in the title slot and the age text in the time slot. The adapter is also the list's item-click
 * listener: it opens a CreateBirthdayFragment for the tapped birthday through the FragmentUtils
 * given at construction.
 */
package com.branonex.notemate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.notemate.R;
import com.branonex.notemate.fragments.CreateBirthdayFragment;

import java.util.Calendar;
import java.util.List;

public class CardBirthdayAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

    private Context mContext;
    private List<Birthday> mBirthdayList;
    private LayoutInflater mInflater;
    /**
     * Holds the holder of the row bound most recently; every getView call reassigns it, so it
     * carries no state between calls.
     */
    private ViewHolder holder;

    private FragmentUtils mFragmentUtils;
    
    public CardBirthdayAdapter(Context context, FragmentUtils fragmentUtils, List<Birthday> list) {
        mBirthdayList = list;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFragmentUtils = fragmentUtils;
    }
    
    @Override
    public int getCount() {
        return mBirthdayList.size();
    }

    @Override
    public Birthday getItem(int position) {
        return mBirthdayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the model, so an id stays with its birthday whatever position it holds.
        return mBirthdayList.get(position).getId();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView (int position, View view, ViewGroup parent) {
        Birthday birthday = getItem(position);
        View retView;
        if (view == null) {
            // Views are looked up only when a row is inflated; recycled rows reuse the holder
            // stored in their tag.
            retView = mInflater.inflate(R.layout.card_task_list_item, null);
            holder = new ViewHolder();
            holder.taskTitle = (TextView) retView.findViewById(R.id.card_task_title);
            holder.taskTime = (TextView) retView.findViewById(R.id.card_task_time);
            retView.setTag(holder);
        } else {
            retView = view;
            holder = (ViewHolder) retView.getTag();
        }
        holder.taskTitle.setText(birthday.getTo());
        holder.taskTime.setText(getAge(birthday));
        return retView;
    }
    
    /**
     * Age is the next occurrence's year minus the birth year, shown as is. A calendar-imported
     * birthday holds no birth year, so it shows no age.
     */
    private String getAge (Birthday birthday) {
        if (birthday.getSourceType() == Sources.G_CAL) {
            return "";
        }
        Calendar birthdayCal = Calendar.getInstance();
        birthdayCal.setTimeInMillis(birthday.getEventTime().getJulianDay());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(birthday.getEventTime().getNextEventTime());
        // Example: a birth year 40 years before the next occurrence gives 'Age 40'. The birth year
        // is read from getJulianDay as a millisecond time.
        return "Age " + (cal.get(Calendar.YEAR) - birthdayCal.get(Calendar.YEAR));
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
        CreateBirthdayFragment fragment = CreateBirthdayFragment.newInstance("FragmentCreateBirthDay", this.getItem(position));
        mFragmentUtils.setFragment(fragment, R.id.content_frame, false, "FragmentCreateBirthDay");

    }
}
