/*
 * Shared base for list adapters that show tasks and birthdays in a panel, with detail rows that
 * expand and collapse. Subclasses supply getItem, getItemId and getCount. The getViewFor* methods
 * first unwrap the item at a position, which may be a TaskGroup, a TodayGroup or the model itself.
 * They then bind it into a recycled row through a view holder and show the row's sub-content only
 * if its id is in expandedContainerIds. toggleSubContent, expand and collapse animate that
 * sub-content and keep the id list in step. Check boxes write the done state back through
 * NotesDataManager, and edit buttons open a create fragment through mFragmentUtils, which must be
 * set before any edit click.
 */
package com.branonex.notemate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.models.Note;
import com.branonex.lib.notes.models.Notes;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.models.TaskGroup;
import com.branonex.lib.notes.models.TodayGroup;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.settings.AppSettings;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.lib.personalassistant.utils.TimeUtil;
import com.branonex.notemate.R;
import com.branonex.notemate.fragments.BaseFragment;
import com.branonex.notemate.fragments.CreateBirthdayFragment;
import com.branonex.notemate.fragments.CreateNoteFragment;
import com.branonex.notemate.fragments.CreateTaskFragment;
import com.branonex.notemate.selector.StateDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Abstract because getItem, getItemId, getCount and getView come from subclasses. The helpers here
 * resolve only TaskGroup, TodayGroup, Task, Birthday and other Notes items.
 */
public abstract class BasePanelAdapter extends BaseAdapter{

    /**
     * Used by editClickListener to show the create fragment; it stays null until setFragmentUtils
     * is called.
     */
    protected FragmentUtils mFragmentUtils;
    /**
     * Holds item ids, not positions, of rows whose sub-content is open, so the state follows the
     * item as views are recycled. An id is added in toggleSubContent on expand and removed when a
     * collapse animation ends or through removeExpanded.
     */
    protected ArrayList<Long> expandedContainerIds;

    protected LayoutInflater mInflater;
    private Context mContext;
    private NotesDataManager mDataManager;

    private ImageLoader imageLoader;
    private DisplayImageOptions imgLoaderOptions;

    protected ColorSettings mColorSettings;
    protected AppSettings mAppSettings;
    
    public BasePanelAdapter (Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expandedContainerIds = new ArrayList<Long>();
        mDataManager = NotesDataManager.getInstance();
        mColorSettings = ThemeManager.getInstance().getColorSettings();
        mAppSettings = new AppSettings(context);
        // The image options read mContext resources, so this call runs after mContext is set.
        initImageLoader();
    }

    private void initImageLoader () {
        imageLoader = ImageLoader.getInstance();
        // Profile photos get rounded corners sized by the profile icon dimension and are cached in
        // memory and on disk. They show the cake icon while loading or for an empty URI.
        // resetViewBeforeLoading clears a recycled ImageView so the previous row's photo is not
        // shown meanwhile.
        imgLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .displayer(new RoundedBitmapDisplayer(mContext.getResources()
                        .getDimensionPixelSize(R.dimen.birthday_list_profile_icon_size)))
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_birthday_cake)
                .showImageForEmptyUri(R.drawable.ic_birthday_cake)
                .build();
    }

    public void removeExpanded (long id) {
        // Boxing to Long selects ArrayList.remove(Object), which removes the id value; a primitive
        // long would call remove(int) and treat the id as an index.
        expandedContainerIds.remove((Long)id);
    }

    /**
     * Binds a task row. Views, listeners, the thumb-up check drawable tinted with the primary
     * color, and the theme colors are set up only when a new row is inflated; a recycled row keeps
     * them and only gets its data rebound.
     */
    @SuppressLint("InflateParams")
    protected View getViewForTask (int position, View view) {
        ViewHolderTask holder;
        View retView;
        if (view == null) {
            retView = mInflater.inflate(R.layout.list_item_task, null);
            holder = new ViewHolderTask();
            holder.title = (TextView) retView.findViewById(R.id.task_title);
            holder.time = (TextView) retView.findViewById(R.id.task_time);
            holder.desc = (TextView) retView.findViewById(R.id.task_desc);
            holder.done = (CheckBox) retView.findViewById(R.id.task_done);
            holder.done.setOnCheckedChangeListener(taskCheckedChangeListener);
            Drawable [] drawables = new Drawable[1];
            drawables[0] = mContext.getResources().getDrawable(R.drawable.ic_thumb_up);
            holder.done.setButtonDrawable(new StateDrawable(drawables, mColorSettings.getPrimaryBgColor()));
            holder.subContent = retView.findViewById(R.id.task_sub_content);
            holder.edit = (ImageView) retView.findViewById(R.id.task_edit);
            holder.edit.setOnClickListener(editClickListener);
            // The holder is stored on the row so recycled rows skip the findViewById lookups.
            retView.setTag(holder);

            // setting theme
            retView.findViewById(R.id.task_content).setBackgroundColor(mColorSettings.getSecondaryBgColor());
            holder.title.setTextColor(mColorSettings.getSecondaryFgColor());
            holder.time.setTextColor(mColorSettings.getSecondaryFgColor());

            holder.subContent.setBackgroundColor(mColorSettings.getTertiaryBgColor());
            TextView descTitle = (TextView) retView.findViewById(R.id.task_desc_title);
            descTitle.setTextColor(mColorSettings.getTertiaryFgSecColor());
            holder.desc.setTextColor(mColorSettings.getTertiaryFgColor());
        } else {
            holder = (ViewHolderTask) view.getTag();
            retView = view;
        }
        // Tags are rebound on every call because the same edit button and check box move between
        // positions as rows recycle; the click and check listeners read the position back from
        // them.
        holder.edit.setTag(position);
        holder.title.setText(getTask(position).getTitle());
        // A time of day equal to EventTime.INVALID marks an all-day task.
        if (getTask(position).getEventTime().getTimeOfDay() != EventTime.INVALID) { 
            holder.time.setText(TimeUtil.getFormatedTime(getTask(position).getEventTime().getTimeOfDay()));
        } else {
            holder.time.setText("All Day");
        }
        holder.desc.setText(getTask(position).getDesc());
        
        // Binding must not fire taskCheckedChangeListener, or every bind would write to the data
        // manager and call notifyDataSetChanged again.
        silentlyChangeChecked(holder.done, getTask(position).isDone());
        holder.done.setTag(position);
        // Both branches are needed because a recycled title may still carry the strike flag from a
        // done task.
        if (getTask(position).isDone()) {
            strikeText(holder.title);
        } else {
            unStrikeText(holder.title);
        }
        
        // An id in the list means the user expanded this item earlier, whichever view it now lands
        // in.
        if (expandedContainerIds.contains(getItemId(position))) {
            holder.subContent.setVisibility(View.VISIBLE);
        } else {
            holder.subContent.setVisibility(View.GONE);
        }
        return retView;
    }

    /**
     * Binds a birthday row; as with the task row, theme colors and the edit listener are applied
     * only when a row is inflated.
     */
    @SuppressLint("InflateParams")
    protected View getViewForBirthday (int position, View view) {
        Birthday birthday = getBirthday(position);
        ViewHolderBirthDay holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_birthday, null);
            holder = new ViewHolderBirthDay();
            holder.title = (TextView) view.findViewById(R.id.birthday_to);
            holder.date = (TextView) view.findViewById(R.id.birthday_date);
            holder.month = (TextView) view.findViewById(R.id.birthday_month);
            holder.edit = (ImageView) view.findViewById(R.id.birthday_edit);
            holder.subContent = view.findViewById(R.id.birthday_sub_content);
            holder.age = (TextView) view.findViewById(R.id.birthday_age);
            holder.profileImage = (ImageView) view.findViewById(R.id.birthday_profile_photo);
            holder.sourceIcon = (ImageView) view.findViewById(R.id.birthday_source_icon);

            // setting theme
            view.findViewById(R.id.birthday_content).setBackgroundColor(mColorSettings.getSecondaryBgColor());
            holder.title.setTextColor(mColorSettings.getSecondaryFgColor());
            holder.date.setTextColor(mColorSettings.getSecondaryFgColor());
            holder.month.setTextColor(mColorSettings.getSecondaryFgColor());
            holder.subContent.setBackgroundColor(mColorSettings.getTertiaryBgColor());
            holder.age.setTextColor(mColorSettings.getTertiaryFgColor());
            
            holder.edit.setOnClickListener(editClickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolderBirthDay) view.getTag();
        }
        // Runs on every bind so a recycled image view gets this birthday's photo rather than the
        // previous one.
        imageLoader.displayImage(birthday.getPhotoUrl(), holder.profileImage, imgLoaderOptions);
        holder.title.setText(birthday.getTo());
        // Date and month come from the next occurrence, not the birth date; the zero-based
        // Calendar.MONTH is passed as is to NotesUtil.getMonthInString.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(birthday.getEventTime().getNextEventTime());
        holder.date.setText(cal.get(Calendar.DAY_OF_MONTH) + "");
        holder.month.setText(NotesUtil.getMonthInString(cal.get(Calendar.MONTH)));
        holder.edit.setTag(position);
        holder.age.setText(getAge(birthday));
        
        // The else branch is needed because a recycled row may still show the calendar source
        // icon.
        if (birthday.getSourceType() == Sources.G_CAL) {
            holder.sourceIcon.setImageResource(R.drawable.ic_gcal);
        } else {
            holder.sourceIcon.setImageDrawable(null);
        }
        
        if (expandedContainerIds.contains(getItemId(position))) {
            holder.subContent.setVisibility(View.VISIBLE);
        } else {
            holder.subContent.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Unwraps the task behind a list item: a TaskGroup holds it, a TodayGroup's notes are cast to
     * Task, and a Task is returned as is. Any other item gives null.
     */
    private Task getTask (int i) {
        if (getItem(i) instanceof TaskGroup) {
            return ((TaskGroup) getItem(i)).getTask();
        } else if (getItem(i) instanceof Task) {
            return (Task) getItem(i);
        } else if (getItem(i) instanceof TodayGroup) {
            return (Task) ((TodayGroup) getItem(i)).getNotes();
        }
        return null;
    }

    /**
     * Unwraps the birthday behind a list item: a TodayGroup's notes are cast to Birthday, and a
     * Birthday is returned as is. Any other item gives null.
     */
    private Birthday getBirthday (int i) {
        if (getItem(i) instanceof TodayGroup) {
            return (Birthday) ((TodayGroup) getItem(i)).getNotes();
        } else if (getItem(i) instanceof Birthday) {
            return (Birthday) getItem(i);
        }
        return null;
    }

    /**
     * Handles a user toggle of a task's check box. It saves the new state by item id and mirrors
     * it into the in-memory task so the next bind shows it without a reload. It then redraws the
     * list and records an analytics event tagged with the panel source.
     */
    private CompoundButton.OnCheckedChangeListener taskCheckedChangeListener = new CompoundButton
            .OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
            // The tag holds the row position set during binding; without an Integer tag the change
            // is ignored.
            if (buttonView.getTag() != null && buttonView.getTag() instanceof Integer) {
                int position = (Integer) buttonView.getTag();
                long id = getItemId(position);
                mDataManager.updateTaskDoneStatus(id, isChecked);
                getTask(position).setDone(isChecked);
                notifyDataSetChanged();
                GAManager.sendEvent("Task Done", "Click", "Panel");
                FlurryAnalytics.sendEvent("Task Done", FlurryAnalytics.KEY_SOURCE, "Panel");
            }
        }
    };
    /**
     * The listener is detached while the state is set, so a programmatic change is not taken as a
     * tap. It is then reattached to taskCheckedChangeListener whatever listener the box had
     * before.
     */
    protected void silentlyChangeChecked (CheckBox checkBox, boolean isChecked) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(taskCheckedChangeListener);
    }

    /**
     * ORs in the strike-through flag and keeps the other paint flags.
     */
    protected void strikeText (TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Clears only the strike-through bit, and only when it is set, so the other flags stay and an
     * unstruck view is left alone.
     */
    protected void unStrikeText (TextView textView) {
        if ((textView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
            textView.setPaintFlags(textView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    /**
     * Builds the age line. A G_CAL birthday gets a fixed import message. Otherwise the birth year
     * comes from getJulianDay read as a millisecond time, and the target year comes from the next
     * occurrence. For example, a birth year 25 years before the next occurrence gives 'Celebrates
     * ' plus NotesUtil.ordinal(25) plus ' Birthday'.
     */
    private CharSequence getAge (Birthday birthday) {
        if (birthday.getSourceType() == Sources.G_CAL) {
            return "Imported from Google Calendar";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Celebrates ");
        Calendar birthdayCal = Calendar.getInstance();
        birthdayCal.setTimeInMillis(birthday.getEventTime().getJulianDay());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(birthday.getEventTime().getNextEventTime());

        int age = cal.get(Calendar.YEAR) - birthdayCal.get(Calendar.YEAR);
        // An age of zero or less when the occurrence is not today means the person is not yet
        // born. An age of zero today means born today.
        if (age <= 0 && !NotesUtil.isToday(birthday.getEventTime().getNextEventTime())) {
            return "Yet to born";
        } else if (age == 0) {
            return "Born Today";
        } else {
            sb.append(NotesUtil.ordinal(age));
            sb.append(" Birthday");
        }
        
        Calendar presentCal = Calendar.getInstance();
        // ' in ' and the year are appended only when the next occurrence falls outside the current
        // calendar year, as for a birthday early next year.
        if (cal.get(Calendar.YEAR) != presentCal.get(Calendar.YEAR)) {
            sb.append(" in " + cal.get(Calendar.YEAR));
        }
        return sb;
    }

    /**
     * A hidden sub-content view is shown, expanded and has its id recorded at once. A visible one
     * is collapsed, and its id is dropped only when the collapse animation finishes.
     */
    protected void toggleSubContent (final View view, final int position) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
            expand(view);
            expandedContainerIds.add(getItemId(position));
        } else {
            collapse(view, position);
        }
    }
    
    protected void expand(final View view) {
        // Measures the natural height first, because the layout height is then forced to zero so
        // the animation can grow it from nothing.
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly with animation progress; on the last frame it becomes
                // WRAP_CONTENT so the view can resize with its content afterwards.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds () {
                return true;
            }
        };
        // Duration is the height in dp times two milliseconds: 300 px at density 2.0 is 150 dp, so
        // 300 ms. The int cast truncates the dp value before doubling.
        int duration = (int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density) * 2;
        a.setDuration(duration);
        view.startAnimation(a);
    }

    protected void collapse(final View view, final int position) {
        // Starts from the last measured height, which the view has while it is visible.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden rather than left at height 0, and its id is
                // removed so later binds show the row collapsed. The height param keeps its shrunk
                // value, and expand resets it to 0 before growing.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    expandedContainerIds.remove((Long)getItemId(position));
                } else {
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }
            
            @Override
            public boolean willChangeBounds () {
                return true;
            }
        };
        // Uses the same two milliseconds per dp timing as expand.
        int duration = (int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density) * 2;
        a.setDuration(duration);
        view.startAnimation(a);
    }

    /**
     * Opens the create fragment that matches the type of the row whose edit button was tapped and
     * passes it the existing model. The row position is read from the button's tag.
     */
    protected View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick (View v) {
            if (v.getTag() != null && v.getTag() instanceof Integer) {
                int position = (Integer) v.getTag();
                Object obj = getItem(position);
                Notes notes = null;
                // TaskGroup is checked before Notes so a grouped task resolves to its task; items
                // of no known kind are ignored.
                if (obj instanceof TaskGroup) {
                    notes = ((TaskGroup) obj).getTask();
                } else if (obj instanceof Notes) {
                    notes = (Notes) obj;
                } else if (obj instanceof TodayGroup) {
                    notes = ((TodayGroup) obj).getNotes();
                }

                if (notes == null) {
                    return;
                }

                BaseFragment fragment = null;
                String tag = null;
                // Any other note type leaves fragment null, so nothing is shown.
                switch (notes.getType()) {
                case BIRTHDAY:
                    tag = "FragmentCreateBirthDay";
                    fragment = CreateBirthdayFragment.newInstance(tag, (Birthday) notes);
                    break;
                case NOTE:
                    tag = "FragmentCreateNotes";
                    fragment = CreateNoteFragment.newInstance(tag, (Note) notes);
                    break;
                case TASK:
                    tag = "FragmentCreateTask";
                    fragment = CreateTaskFragment.newInstance(tag, (Task) notes);
                    break;
                }

                if (fragment != null) {
                    // Places the fragment in content_frame under its tag; mFragmentUtils must have
                    // been set by this point.
                    mFragmentUtils.setFragment(fragment, R.id.content_frame, false, tag);
                }
            }
        }
    };

    /**
     * Holder for a header row's title; no method of this class binds it.
     */
    protected static class ViewHolderHeader {
        protected TextView title;
    }

    protected static class ViewHolderBirthDay {
        protected TextView title;
        protected TextView date;
        protected TextView month;
        protected TextView age;
        protected ImageView profileImage;
        protected ImageView edit;
        protected ImageView sourceIcon;
        protected View subContent;
    }

    protected static class ViewHolderTask {
        protected TextView title;
        protected TextView time;
        protected TextView desc;
        protected CheckBox done;
        protected ImageView edit;
        protected View subContent;
    }

    public FragmentUtils getFragmentUtils () {
        return mFragmentUtils;
    }

    /**
     * Must be called before any edit click reaches editClickListener.
     */
    public void setFragmentUtils (FragmentUtils fragmentUtils) {
        this.mFragmentUtils = fragmentUtils;
    }
}
