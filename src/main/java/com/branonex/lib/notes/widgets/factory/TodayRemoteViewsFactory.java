/*
 * Supplies the rows for the today widget's list, built from today's events that NotesUtil groups
 * into header and element entries. onCreate builds the list, onDataSetChanged refills it, and
 * getCount and getViewAt read from it. Headers use a header layout. Birthday and task rows share
 * one row layout and carry a fill-in intent that opens the app's launch activity with the item
 * attached. Widget create and remove events go to both analytics backends.
 */
package com.branonex.lib.notes.widgets.factory;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.models.Notes;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.models.TodayGroup;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.noteslib.R;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.TimeUtil;

import java.util.List;

public class TodayRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory{


    /**
     * Application context from the service, used for the package name when building layouts and
     * for the launch intent.
     */
    private Context context=null;
    /**
     * Falls back to INVALID_APPWIDGET_ID when the adapter intent has no id; it is only logged
     * here.
     */
    private int appWidgetId;
    /**
     * Stays null until onCreate, so getCount and getViewAt depend on onCreate having run first.
     */
    private List<TodayGroup> mNotes;
    private NotesDataManager mDataManager;
    private ColorSettings mColorSettings;

    public TodayRemoteViewsFactory(Context context, Intent intent){
        this.context=context;
        appWidgetId= intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mDataManager= NotesDataManager.getInstance();
        // Read once when the factory is built; every later row uses this reference.
        mColorSettings= ThemeManager.getInstance().getColorSettings();
        Log.d("AppWidgetId", String.valueOf(appWidgetId));
    }

    /**
     * Replaces mNotes with a freshly grouped list.
     */
    private void createWidgetListView() {
        mNotes= NotesUtil.generateTodayGroupList(mDataManager.getTodayEvent());
    }

    /**
     * Refills the existing list in place when there is one, which relies on generateTodayGroupList
     * returning a list that accepts clear and addAll; otherwise it builds the list from scratch.
     */
    private void updateWidgetListView(){
        if(mNotes!=null){
            mNotes.clear();
            mNotes.addAll(NotesUtil.generateTodayGroupList(mDataManager.getTodayEvent()));
        }else{
            createWidgetListView();
        }
    }

    @Override
    public int getCount() {
        // Counts header and element entries together, since each becomes one row.
        return mNotes.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Headers and elements are told apart by group type, and elements by note type; any other
        // combination falls through to null.
        if (mNotes.get(position).getType()== TodayGroup.Type.HEADER)
        {
                return getHeader(position);
        }else if(mNotes.get(position).getType()== TodayGroup.Type.ELEMENT)
        {
            Notes notes= mNotes.get(position).getNotes();

            if (notes.getType()== NoteType.BIRTHDAY)
                return getViewForBirthday(position);


            else if (notes.getType()== NoteType.TASK){
                    return getViewForTask(position);

            }
        }

        return null ;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // The host accepts at most this many distinct row layouts; the rows here use two.
        return 3;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id points at a different item whenever the list is
        // rebuilt, which is why hasStableIds is false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public void onCreate() {
        // Each backend sends only once it is set up: GAManager needs a tracker and FlurryAnalytics
        // needs enable(true).
        GAManager.sendEvent(GAManager.CATEGORY_WIDGET,GAManager.ACTION_CREATE,"Today");
        FlurryAnalytics.sendEvent(GAManager.CATEGORY_WIDGET, GAManager.ACTION_CREATE, "Today");

        createWidgetListView();
    }

    @Override
    public void onDataSetChanged() {
        // Runs after the provider calls notifyAppWidgetViewDataChanged, and reloads today's
        // events.
        updateWidgetListView();
    }

    @Override
    public void onDestroy() {
        // The action is the literal "Removed", not a GAManager constant.
        GAManager.sendEvent(GAManager.CATEGORY_WIDGET,"Removed","Today");
        FlurryAnalytics.sendEvent(GAManager.CATEGORY_WIDGET, "Removed", "Today");

    }

    private RemoteViews getHeader(int position){
        RemoteViews rowViews = new RemoteViews(context.getPackageName(),
                R.layout.list_item_task_header);
        rowViews.setTextViewText(R.id.task_header_title,mNotes.
                get(position).getHeaderText());
        // Header text is always black, whatever the theme colours are.
        rowViews.setTextColor(R.id.task_header_title, Color.BLACK);
        return rowViews;
    }

    private RemoteViews getViewForTask(int position)
    {
        // The cast holds because getViewAt sends only TASK notes here.
        Task task= (Task) mNotes.get(position).getNotes();
        RemoteViews rowViews = new RemoteViews(context.getPackageName(),
                R.layout.list_item_widget_today_task);
        rowViews.setTextViewText(R.id.task_title, task.getTitle());
        // A time of day equal to EventTime.INVALID marks an untimed task, which is shown as "All
        // Day".
        if(task.getEventTime().getTimeOfDay()!=EventTime.INVALID)
        {
            rowViews.setTextViewText(R.id.task_time, TimeUtil.getFormatedTime
                    (task.getEventTime().getTimeOfDay()));
        }else{
            rowViews.setTextViewText(R.id.task_time,"All Day");
        }

        rowViews.setTextColor(R.id.task_title, mColorSettings.getSecondaryFgColor());
        rowViews.setTextColor(R.id.task_time,mColorSettings.getSecondaryFgColor());
        // "intent_extra" holds the name of the key that carries the item, so the receiving
        // activity reads it first and then fetches the task under that key. The fill-in intent is
        // merged into the provider's PendingIntent template when the row is tapped.
        Intent intent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("intent_extra", "extra_single_task");
        intent.putExtra("extra_single_task", task);
        intent.putExtra("extra_widget", "");


        rowViews.setOnClickFillInIntent(R.id.list_item_widget_today_task,intent);
        return rowViews;
    }

    private RemoteViews getViewForBirthday(int position){
        // The row title is the birthday's getTo value, and the time field is left blank.
        Birthday birthday= (Birthday) mNotes.get(position).getNotes();
        RemoteViews rowViews = new RemoteViews(context.getPackageName(),
                R.layout.list_item_widget_today_task);
        rowViews.setTextViewText(R.id.task_title, birthday.getTo());
        rowViews.setTextViewText(R.id.task_time,"");
        rowViews.setTextColor(R.id.task_title,mColorSettings.getSecondaryFgColor());
        rowViews.setTextColor(R.id.task_time,mColorSettings.getSecondaryFgColor());
        Intent intent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("intent_extra", "extra_single_birthday");
        intent.putExtra("extra_single_birthday", birthday);
        intent.putExtra("extra_widget", "");
        rowViews.setOnClickFillInIntent(R.id.list_item_widget_today_task,intent);
        return rowViews;

    }
}
