/*
 * Holds one static Google Analytics tracker that initilize creates from a tracking id. Until then
 * mTracker is null, so every sendEvent does nothing. The string constants are passed by callers as
 * the category and action of events. For example, the widget factory sends CATEGORY_WIDGET with
 * ACTION_CREATE and the label "Today".
 */
package com.branonex.lib.personalassistant.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAManager {

    private static GoogleAnalytics analytics;
    /**
     * Null until initilize runs; both sendEvent overloads check it before sending.
     */
    private static Tracker mTracker;

    public static final String CATEGORY_SCREEN = "Screen";
    public static final String CATEGORY_PANEL = "Panel";
    public static final String CATEGORY_INSTALL = "Install";
    public static final String CATEGORY_LAUNCH = "Launch";
    public static final String CATEGORY_THEME = "Theme";
    public static final String CATEGORY_NAVIGATION = "Navigation";
    public static final String CATEGORY_NOTES = "Notes";
    public static final String CATEGORY_NOTIFICATION = "Notification";
    public static final String CATEGORY_UPGRADE = "Upgrade";
    public static final String CATEGORY_WIDGET = "Widget";
    public static final String CATEGORY_RATE = "Rate";
    public static final String CATEGORY_DONE = "Task Done";

    public static final String ACTION_CHANGE = "Change";
    public static final String ACTION_CLICK = "Click";
    public static final String ACTION_CREATE = "Create";
    public static final String ACTION_OPEN = "Open";
    public static final String ACTION_LAUNCHER = "Launcher";
    public static final String ACTION_TASK_POPOVER = "Task Popover";
    public static final String ACTION_WIDGET = "Widget";
    public static final String ACTION_NOTIFICATION = "Notification";
    public static final String ACTION_FIRST_RUN = "First Run";
    public static final String ACTION_UPGRADE = "Upgrade";
    public static final String ACTION_UPDATE = "Update";
    public static final String ACTION_VIEW = "View";


    private GAManager() {
    }

    /**
     * Calling it again replaces the tracker with a new one for the given id. Exception reporting
     * and advertising-id collection are turned on for every tracker it creates.
     */
    public static void initilize(Application app, String trackedId) {
        analytics = GoogleAnalytics.getInstance(app);
        mTracker = analytics.newTracker(trackedId);
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Sends one event hit with a category, action and label, and no value.
     */
    public static void sendEvent(String category, String action, String label) {
        if (mTracker != null)
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                            .setLabel(label)
                            .build()
            );

    }

    /**
     * Like the three-argument form, but attaches num as the event's value; setValue takes a long,
     * so the int is widened.
     */
    public static void sendEvent(String category, String action, String label, int num) {
        if (mTracker != null)
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setValue(num)
                    .setLabel(label)
                    .build()
            );

    }
}
