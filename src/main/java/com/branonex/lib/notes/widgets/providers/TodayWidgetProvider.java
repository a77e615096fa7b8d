/*
 * Redraws every placed instance of the today widget. When today has no birthdays or tasks, it
 * hides the list, shows a message and makes the whole container open the app. Otherwise it shows
 * the list and sets a click template that the factory's per-row fill-in intents complete. It then
 * binds the list to TodayWidgetService and asks for a data refresh, which reaches the factory's
 * onDataSetChanged.
 */
package com.branonex.lib.notes.widgets.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.widgets.widgetservice.TodayWidgetService;
import com.branonex.lib.noteslib.R;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;

public class TodayWidgetProvider extends AppWidgetProvider {

    private ColorSettings mColorSettings = ThemeManager.getInstance().getColorSettings();
    private NotesDataManager mDataManager = NotesDataManager.getInstance();
    /**
     * Set at the start of onUpdate; getPendingIntentTemplate reads it, so it must only be called
     * after that.
     */
    private Context mContext;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mContext=context;
        int bgColor=mColorSettings.getPrimaryBgColor();
        // Keeps the theme's RGB and sets alpha to 150 of 255. For example, 0xFF202020 becomes
        // 0x96202020.
        bgColor=Color.argb(150,Color.red(bgColor),Color.green(bgColor),Color.blue(bgColor));
        ComponentName componentName = new ComponentName(context, TodayWidgetProvider.class);
        // Ids come from the manager rather than from the appWidgetIds argument, so every instance
        // is refreshed, not only those in the broadcast.
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : ids) {
            // The count is the same for every instance; it is computed again on each pass.
            int todayEventCount=mDataManager.getTodayBirthdayCount()+mDataManager.getTodayTaskCount();
            RemoteViews widgetViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_today);
            if(todayEventCount==0){
                widgetViews.setTextViewText(R.id.widget_no_event_msg,"No Event Today");
                widgetViews.setViewVisibility(R.id.widget_today_list, View.GONE);
                widgetViews.setOnClickPendingIntent(R.id.widget_today_container,getPendingIntentTemplate());
            }else{
                widgetViews.setTextViewText(R.id.widget_no_event_msg,"");
                widgetViews.setViewVisibility(R.id.widget_today_list, View.VISIBLE);
                widgetViews.setPendingIntentTemplate(R.id.widget_today_list,getPendingIntentTemplate());
            }

            widgetViews.setTextColor(R.id.widget_no_event_msg, Color.WHITE);

            // Calls setBackgroundColor on the container view by name.
            widgetViews.setInt(R.id.widget_today_container, "setBackgroundColor", bgColor);
            //for service
            Intent adapterIntent = new Intent(context, TodayWidgetService.class);
            adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Extras do not count when intents are compared, so storing the intent's own URI as
            // its data makes the adapter intent differ per widget id; without this, instances
            // could share one factory.
            adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
            widgetViews.setRemoteAdapter(R.id.widget_today_list, adapterIntent);
            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
            // Makes the host call the factory's onDataSetChanged, so rows reload even when the
            // adapter intent is unchanged.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_today_list);

        }
    }


    private PendingIntent getPendingIntentTemplate() {
        Intent i = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // Every call reuses request code 0 with FLAG_UPDATE_CURRENT, so every placed widget keeps
        // the same live PendingIntent.
        return PendingIntent.getActivity(mContext, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
