/*
 * Lists every ThemeManager.Themes value with its color swatch and title, and marks the theme whose
 * id equals the static currentTheme field. The constructor seeds currentTheme from the saved app
 * theme in AppSettings. A click only replaces that field and redraws the list, so any code that
 * saves the choice must read currentTheme afterwards.
 */
package com.branonex.notemate.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonex.lib.personalassistant.settings.AppSettings;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.notemate.R;

/**
 * {@link BaseAdapter} used to display the available themes.
 * <p/>
 * The adapter simply parses the values from {@link ThemeManager.Themes} and displays the same.
 * <p/>
 * A click on an item marks that theme as the current selection.
 */
public class ThemeListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Being static, the pending selection is shared across instances and readable by other
     * classes; each new adapter resets it to the stored theme.
     */
    public static int currentTheme;
    private Context mContext;
    private LayoutInflater mInflater;
    private AppSettings mAppSettings;
    private ColorSettings mColorSettings;

    public ThemeListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAppSettings = new AppSettings(mContext);
        mColorSettings = ThemeManager.getInstance().getColorSettings();
        currentTheme = mAppSettings.getAppTheme();
    }

    @Override
    public int getCount() {
        // Rows follow enum declaration order, so position i shows the i-th Themes constant.
        return ThemeManager.Themes.values().length;
    }

    @Override
    public ThemeManager.Themes getItem(int i) {
        return ThemeManager.Themes.values()[i];
    }

    @Override
    public long getItemId(int i) {
        // Returns the theme's own id, the same value that is compared against currentTheme.
        return ThemeManager.Themes.values()[i].getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        final ThemeManager.Themes theme = getItem(position);

        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.list_item_theme, null);

            holder.color = (ImageView) view.findViewById(R.id.theme_bg);
            holder.title = (TextView) view.findViewById(R.id.theme_title);
            holder.selection = (ImageView) view.findViewById(R.id.theme_selection);

            // mutate gives this row's drawable its own state, so tinting it with the primary
            // background color does not spread to other users of the same drawable; this runs once
            // at inflation because the tint is the same for every row.
            holder.selection.getDrawable().mutate().setColorFilter(mColorSettings.getPrimaryBgColor(), PorterDuff.Mode.SRC_ATOP);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.color.setBackgroundColor(mContext.getResources().getColor(theme.getColorRes()));
        holder.title.setText(theme.getTitle());

        // Set on every bind so a recycled row drops a stale marker; GONE also removes the marker's
        // space on unselected rows.
        holder.selection.setVisibility(currentTheme == theme.getId() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the in-memory selection changes; the redraw moves the marker to the clicked row.
        currentTheme = getItem(position).getId();
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private ImageView color, selection;
        private TextView title;
    }

}
