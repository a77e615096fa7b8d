package com.branonex.lib.personalassistant.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.branonex.lib.personalassistant.R;
import com.branonex.lib.personalassistant.analytics.GAManager;

import java.util.Date;

/**
 * The utility class to help you manage showing a rating dialog for your
 * application so as to ask users to rate your application.
 * <ul>
 * <li/>Call the {@link RateThisApp#onStart(Context)} method from each of
 * your primary activities they are started or resumed and this class
 * will take care of counting app launches and displaying the dialog
 * when the right conditions have been reached.
 * <li/>By default, the dialog will show after either 7 days have passed
 * or 10 launches of your application - whichever is reached first.
 * </ul>
 */
public class RateThisApp {

    public static final boolean DEBUG = false;

    // These are the constant keys and values which we use when writing our
    // data to shared preferences.
    // We scope them to this class, so as to ensure that they remain consistent.
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    public static final int INSTALL_DAYS = 7;
    public static final int LAUNCH_TIMES = 10;

    // The name of Shared Preferences file for this library.
    private static String PREF_NAME;

    /**
     * Until onStart runs, these defaults give launches 0 and an install date of now.
     * shouldShowRateDialog therefore returns false until then.
     */
    private static Date mInstallDate = new Date();
    private static int mLaunchTimes = 0;
    private static boolean mOptOut = false;


    /**
     * This should be called in your Application.OnCreate(), or in the onCreate()
     * method of every activity from which you wish to count application launches.
     *
     * @param context The context, usually an activity or a service since a
     *                preference manager needs to be derived from this context.
     */
    public static void onStart(Context context) {

        // Initialize the PREF_NAME here rather than directly in the class,
        // because we need to get the context as parameter.
        PREF_NAME = context.getPackageName() + ".RateThisApp";

        // Get the preferences file which is associated with this object
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // onStart must run before the other methods, because they use PREF_NAME to open the same
        // file.
        SharedPreferences.Editor editor = preferences.edit();

        // If it's the first time the user has run the app, record today as the
        // install date.
        // (Note that the user may actually have installed the app some time
        // ago, but this library was just introduced in an update)
        if (preferences.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            // A stored value of 0 means no install date yet. This covers both a first run and a
            // run after Cancel cleared the statistics.
            editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
        }

        // Increment the launch counter. This happens whenever onStart() is
        // called, which should be on each activity's onStart.
        //
        // Note that this will also increment when a user 'backs' into an app
        // from another app, so the user may not necessarily have explicitly
        // launched the app.
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1);

        // commit() writes synchronously, so the reads below see this call's updates.
        editor.commit();

        // Store these values in memory because it is expensive to read the
        // values from SharedPreferences yet we need to check them regularly
        mInstallDate = new Date(preferences.getLong(KEY_INSTALL_DATE, 0));
        // Values are read back from preferences rather than computed locally, so an install date
        // just written is picked up as well.
        mLaunchTimes = preferences.getInt(KEY_LAUNCH_TIMES, 0);
        mOptOut = preferences.getBoolean(KEY_OPT_OUT, false);
    }

    public static void showRateDialogIfNeeded(Activity activity) {
        if (shouldShowRateDialog()) {
            showRateDialog(activity);
        }
    }

    /**
     * We want to show the rating dialog, unless the user opted out, in one of two cases:
     * <ul>
     * <li/>The number of launches is at least {@link RateThisApp#LAUNCH_TIMES}, or
     * <li/>The number of days the app has been installed is at least {@link RateThisApp#INSTALL_DAYS}.
     * </ul>
     */
    private static boolean shouldShowRateDialog() {
        // Opting out overrides both thresholds.
        if (mOptOut) return false;
        if (mLaunchTimes >= LAUNCH_TIMES) {
            return true;
        }
        long threshold = DateUtils.DAY_IN_MILLIS * INSTALL_DAYS;
        // Reached only when the launch count is below LAUNCH_TIMES.
        return (new Date().getTime() - mInstallDate.getTime()) >= threshold;
    }

    /**
     * Present the user with a simple dialog asking them to consider
     * rating your app, with an "OK" button to proceed with rating,
     * a "Cancel" button to clear the statistics, but ask them again
     * sometime in the future, and a "No" button to opt out of rating
     * from the prompt (i.e., call {@link RateThisApp#setOptOut(Context, boolean)
     * setOptOut(context, true)}).
     *
     * @param activity The activity from which the dialog should be shown.
     */
    public static void showRateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.rta_dialog_title);

        builder.setMessage(R.string.rta_dialog_message);

        // Clicking "OK" takes the user to the Google Play page for the app.
        // The 'rating opt out' flag is also set.
        builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String appPackage = activity.getPackageName();
                String url = "market://details?id=" + appPackage;
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    // fall back to the web page if no market app can handle the intent
                    final Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                    activity.startActivity(fallbackIntent);
                }
                GAManager.sendEvent("Rate", "Click", activity.getResources().getString(R.string.rta_dialog_ok));
                // Opening the store also opts out, so the prompt is not shown again after the user
                // goes to rate.
                setOptOut(activity, true);
            }
        });

        // Clicking "Cancel" clears the statistics so that counting of
        // INSTALL_DAYS and LAUNCH_TIMES starts again.
        builder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GAManager.sendEvent("Rate", "Click", activity.getResources().getString(R.string.rta_dialog_cancel));
                // Removes the date and the count. The next onStart records a new install date and
                // restarts the count at 1.
                clearSharedPreferences(activity);
            }
        });

        // Clicking "No" tells the library to opt out from showing any future
        // rate prompts to the user.
        builder.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GAManager.sendEvent("Rate", "Click", activity.getResources().getString(R.string.rta_dialog_no));
                setOptOut(activity, true);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Dismissing with Back or by touching outside the dialog is treated like Cancel.
                clearSharedPreferences(activity);
            }
        });

        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * The opt-out flag is left in place.
     */
    private static void clearSharedPreferences(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(KEY_INSTALL_DATE);
        editor.remove(KEY_LAUNCH_TIMES);
        editor.commit();
        mInstallDate = new Date();
        mLaunchTimes = 0;
    }

    /**
     * Sets the user's 'opt out' preference so that they will not be
     * prompted to rate the app any more (unless the app is re-installed,
     * or the user's application data is cleared for some reason).
     *
     * @param context The context, usually an activity or a service since a
     *                preference manager needs to be derived from this context.
     * @param optOut  set to <code>true</code> if the user should no longer be
     *                prompted to rate the app
     */
    private static void setOptOut(Context context, boolean optOut) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.commit();
        mOptOut = optOut;
    }

}
