/*
 * Fills a navigation drawer list from NavigationModel entries and shows an overdue-task badge
 * beside the entry titled OverDue. The constructor registers the adapter on the EventBus. Calling
 * refreshData starts an asynchronous count request on the NotesDataManager singleton. The result
 * comes back through overDueCountUpdate, which stores it and asks the list to redraw, and getView
 * reads the stored count each time a row is bound.
 */
package com.branonex.notemate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonex.lib.notes.callbackmodels.OverDueTaskCount;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.personalassistant.callback.EventBus;
import com.branonex.notemate.R;
import com.branonex.notemate.model.NavigationModel;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Adapter used to fill the data in the navigation drawer.
 * <p/>
 * This adapter expects a List of {@link NavigationModel} items,
 * and inflates the same.
 * <p/>
 * It also queries the {@link NotesDataManager} for the overdue task
 * count and displays it next to the "OverDue" item.
 *
 * @see NavigationModel
 * @see NotesDataManager
 */
public class NavigationAdapter extends BaseAdapter {

    /**
     * Caches a row's three child views so a recycled row skips the findViewById lookups; the
     * holder travels with its row through setTag.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView count;
    }

    private Context mContext;
    private List<NavigationModel> mNavigationModels;
    private LayoutInflater mInflater;
    private NotesDataManager mDataManager;

    /**
     * Last overdue count received from the event bus; it stays 0 until the first event arrives, so
     * the badge starts hidden.
     */
    private int overDueCount = 0;

    public NavigationAdapter(Context context, List<NavigationModel> models) {
        mContext = context;
        mNavigationModels = models;
        mDataManager = NotesDataManager.getInstance();

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        EventBus.register(this);
    }

    @Override
    public int getCount() {
        return mNavigationModels.size();
    }

    @Override
    public NavigationModel getItem(int i) {
        return mNavigationModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null convertView means no row is available for reuse, so a new row is inflated and its
        // holder attached; otherwise the holder stored earlier is read back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_navigation, null);

            holder.icon = (ImageView) convertView.findViewById(R.id.nav_logo);
            holder.title = (TextView) convertView.findViewById(R.id.nav_title);
            holder.count = (TextView) convertView.findViewById(R.id.nav_item_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setBackgroundResource(getItem(position).getIcon());
        holder.title.setText(getItem(position).getTitle());

        // The badge depends on this literal title, so renaming the entry hides it. A count of 3
        // shows the text 3, while 0 hides the badge; INVISIBLE keeps its space so the titles stay
        // aligned.
        if (getItem(position).getTitle().equals("OverDue")) {
            if (overDueCount > 0) {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(overDueCount + "");
            } else {
                holder.count.setVisibility(View.INVISIBLE);
            }
        } else {
            // A recycled row may still carry the visible badge from the OverDue row, so every
            // other row hides it explicitly.
            holder.count.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Returns at once; the new count arrives later through overDueCountUpdate.
     */
    public void refreshData() {
        mDataManager.getOverDueTaskCountAsync();
    }

    @Subscribe
    public void overDueCountUpdate(OverDueTaskCount event) {
        overDueCount = event.getCount();
        notifyDataSetChanged();
    }

}
