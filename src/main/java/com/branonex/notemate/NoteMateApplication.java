package com.branonex.notemate;

import android.app.Application;
import android.content.Context;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.TimeUtil;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the process-wide singletons before any screen, receiver or service runs: data, theme,
 * time format, image loading, alarms and analytics.
 */
public class NoteMateApplication extends Application {

    /**
     * The data and theme singletons are set up on attach: a receiver declared in the manifest, such
     * as TodayWidgetProvider, reads them when it is constructed, which may come before onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        NotesDataManager.initilize(this);
        ThemeManager.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TimeUtil.initalize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Alarms are scheduled on every start, so they exist even before the first reboot.
        NotesUtil.scheduleAlarmManager(this);

        GAManager.initilize(this, getString(R.string.ga_tracking_id));
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
        FlurryAnalytics.enable(true);
    }
}
