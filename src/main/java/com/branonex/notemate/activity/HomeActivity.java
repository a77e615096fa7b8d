/*
 * Runs the main screen: a left navigation drawer whose rows swap the fragment shown in the content
 * frame, and a toolbar whose toggle opens and closes that drawer. onCreate builds the views and
 * listeners, and on a fresh start shows the dashboard, runs the rate-prompt checks and routes the
 * launch intent. handleIntent reads one string extra and, for values it recognises, opens the
 * matching fragment and records a launch event with both analytics classes. If a fresh start
 * carries no recognised extra, a launcher event is sent instead. onNewIntent routes later intents
 * through the same handler.
 */
package com.branonex.notemate.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.utils.RateThisApp;
import com.branonex.lib.personalassistant.utils.Utils;
import com.branonex.notemate.R;
import com.branonex.notemate.adapters.NavigationAdapter;
import com.branonex.notemate.fragments.BaseFragment;
import com.branonex.notemate.fragments.CreateBirthdayFragment;
import com.branonex.notemate.fragments.CreateTaskFragment;
import com.branonex.notemate.fragments.DashboardFragment;
import com.branonex.notemate.fragments.PanelFragment;
import com.branonex.notemate.fragments.SettingsFragment;
import com.branonex.notemate.model.NavigationModel;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {
    /**
     * Label sent with the launcher analytics event when a fresh start is not driven by a
     * recognised intent extra.
     */
    private static String LABEL_DASHBOARD = "DashBoard";
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private NavigationAdapter mNavigationAdapter;
    /**
     * Drawer rows built once by prepareNavigationModel and handed to the adapter; the list stays
     * empty if the title and icon arrays differ in length.
     */
    private List<NavigationModel> mNavigationModels;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle can update its icon for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open left drawer and consumes the press; default back handling runs
        // only when the drawer is already closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }


    private void updateStyle() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUi, because initUi looks up the drawer, list and
        // toolbar by id.
        setContentView(R.layout.activity_home);

        updateStyle();
        setupStatusBar();
        initUi();
        addListeners();
        // A null bundle means a fresh start; after recreation the dashboard is not added again,
        // the rate checks are skipped and no launch event is sent.
        if (savedInstanceState == null) {
            // The dashboard goes in first; handleIntent may put another fragment into the same
            // container right after.
            setUpInitialFragment();
            RateThisApp.onStart(this);
            RateThisApp.showRateDialogIfNeeded(this);
            // handleIntent returns false when the extra is absent or unrecognised, as with a plain
            // launcher tap, and only then is the launch counted as coming from the launcher.
            if (!handleIntent(getIntent())) {
                GAManager.sendEvent("Launch", "Launcher", LABEL_DASHBOARD);
                FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Launcher");
            }
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that reach the running activity use the same routing; the result is ignored, so
        // no launcher event is sent from here.
        handleIntent(intent);
    }

    private void initUi() {
        // Must run before the adapter is built, since the adapter takes the model list.
        prepareNavigationModel();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // mToolbar, mDrawerToggle, mFragmentUtils and mColorSettings are not declared in this
        // class and are inherited.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // set adapter
        mNavigationAdapter = new NavigationAdapter(this, mNavigationModels);
        mDrawerList.setAdapter(mNavigationAdapter);

        // Set the Toolbar as ActionBar.
        setUpToolbar(mToolbar);
        // setUpActionBar calls getSupportActionBar, so it has to follow setSupportActionBar.
        setSupportActionBar(mToolbar);
        setUpActionBar();

        // Sliding drawer with the Toggle.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the inherited title field's value, replacing the app name shown while
                // the drawer was open.
                setTitle(title);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setTitle(getResources().getString(R.string.app_name));
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                // The adapter re-reads its data each time the drawer is shown.
                mNavigationAdapter.refreshData();
            }
        };

        // Navigation-icon clicks are routed through onBackPressed, so an open drawer is closed
        // before any default back action runs.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });
    }

    private void prepareNavigationModel() {
        mNavigationModels = new ArrayList<>();
        String nav_title[] = getResources().getStringArray(R.array.nav_titles);
        TypedArray typedArray = getResources().obtainTypedArray(R.array.nav_icons);
        // Titles and icons are paired by index. If the two arrays have different lengths, no rows
        // are added and the drawer is empty.
        if (nav_title.length == typedArray.length()) {
            for (int index = 0; index < nav_title.length; index++) {
                NavigationModel navigationModel = new NavigationModel();
                navigationModel.setTitle(nav_title[index]);
                // Falls back to -1 when the entry at this index is not a resource reference.
                navigationModel.setIcon(typedArray.getResourceId(index, -1));
                mNavigationModels.add(navigationModel);
            }
        }
        // Releases the TypedArray, whether or not any rows were built.
        typedArray.recycle();
    }

    private void addListeners() {

        // The toggle receives drawer open and close events, which also drive its onDrawerOpened
        // and onDrawerClosed overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList.setOnItemClickListener(drawerItemClickListener);
    }


    /**
     * The row position picks the destination in nav_titles order. For example, position 3 builds a
     * TASK panel tagged "FragentTask". Positions outside 0 to 6 leave newFragment null, so nothing
     * is swapped but the drawer still closes.
     */
    private AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Fragment oldFragment = mFragmentUtils.getFragmentInContainer(R.id.content_frame);
            String newFragmentTag = null;
            BaseFragment newFragment = null;
            switch (position) {
                case 0:
                    newFragmentTag = "Dashboard_Fragment";
                    newFragment = DashboardFragment.newInstance(newFragmentTag);
                    break;
                case 1:
                    newFragmentTag = "FragentNote";
                    newFragment = PanelFragment.newInstance(newFragmentTag, PanelFragment.PanelType.NOTE);
                    break;
                case 2:
                    newFragmentTag = "FragentBirthday";
                    newFragment = PanelFragment.newInstance(newFragmentTag, PanelFragment.PanelType.BIRTHDAY);
                    break;
                case 3:
                    newFragmentTag = "FragentTask";
                    newFragment = PanelFragment.newInstance(newFragmentTag, PanelFragment.PanelType.TASK);
                    break;
                case 4:
                    newFragmentTag = "FragentOverDueTask";
                    newFragment = PanelFragment.newInstance(newFragmentTag, PanelFragment.PanelType.OVERDUE);
                    break;
                case 5:
                    newFragmentTag = "FragentArchivedTask";
                    newFragment = PanelFragment.newInstance(newFragmentTag, PanelFragment.PanelType.ARCHIVED);
                    break;
                case 6:
                    newFragmentTag = "FragmentSettings";
                    newFragment = SettingsFragment.newInstance(newFragmentTag, PanelFragment.PanelType.ARCHIVED);
                    break;
            }

            // The helper compares the new fragment with the one in the container, and nothing is
            // replaced when they match. The new fragment is built before this check and is dropped
            // when the types match.
            if (newFragment != null && !mFragmentUtils.isSameTypeFragment(newFragment, oldFragment)) {
                mFragmentUtils.clearBackstackAndSetFragment(newFragment, R.id.content_frame, false, newFragmentTag);
            }
            mDrawerLayout.closeDrawers();

        }
    };

    private void setUpInitialFragment() {
        DashboardFragment dashboardFragment = DashboardFragment.newInstance("Dashboard_Fragment");
        // Uses the same tag as drawer row 0, so the dashboard is registered under one tag
        // whichever way it is shown.
        mFragmentUtils.setFragmentWithoutBackstack(dashboardFragment, R.id.content_frame, true, "Dashboard_Fragment");
    }

    private boolean handleIntent(Intent intent) {
        // The "intent_extra" value picks the route. For example, "extra_today" opens a TODAY panel
        // tagged "FragentToday" and logs a Notification launch with the TODAY type.
        String extra = intent.getStringExtra("intent_extra");
        if (extra == null)
            return false;

        if (extra.equals("extra_overdue")) {
            final PanelFragment overdueFragment = PanelFragment.newInstance("FragentOverDueTask", PanelFragment.PanelType.OVERDUE);
            mFragmentUtils.setFragment(overdueFragment, R.id.content_frame, false, "FragentOverDueTask");

            GAManager.sendEvent("Launch", "Notification", PanelFragment.PanelType.OVERDUE.getType());
            FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Notification", FlurryAnalytics.KEY_TYPE, PanelFragment.PanelType.OVERDUE.getType());
            return true;
        }
        if (extra.equals("extra_today")) {
            final PanelFragment todayFragment = PanelFragment.newInstance("FragentToday", PanelFragment.PanelType.TODAY);
            mFragmentUtils.setFragment(todayFragment, R.id.content_frame, false, "FragentToday");

            GAManager.sendEvent("Launch", "Notification", PanelFragment.PanelType.TODAY.getType());
            FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Notification", FlurryAnalytics.KEY_TYPE, PanelFragment.PanelType.TODAY.getType());
            return true;
        }
        if (extra.equals("extra_single_task")) {
            // If the task payload is missing, nothing is opened and no event is sent, yet true is
            // still returned, so onCreate also skips the launcher event.
            if (intent.getSerializableExtra("extra_single_task") != null) {
                CreateTaskFragment createTaskFragment = CreateTaskFragment.
                        newInstance("FragmentCreateTask", (Task) intent.getSerializableExtra("extra_single_task"));
                mFragmentUtils.setFragment(createTaskFragment, R.id.content_frame, false, "FragmentCreateTask");

                // The source is chosen by which marker extra is present, in this order: widget,
                // then task popover, else notification. Only presence is checked, not the value.
                if (intent.getStringExtra("extra_widget") != null) {
                    GAManager.sendEvent("Launch", "Widget", PanelFragment.PanelType.TASK.getType());
                    FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Widget", FlurryAnalytics.KEY_TYPE, PanelFragment.PanelType.TASK.getType());
                } else if (intent.getStringExtra("extra_task_popover") != null) {
                    GAManager.sendEvent("Launch", "Task Popover", PanelFragment.PanelType.TASK.getType());
                    FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Task Popover", FlurryAnalytics.KEY_TYPE, PanelFragment.PanelType.TASK.getType());
                } else {
                    GAManager.sendEvent("Launch", "Notification", PanelFragment.PanelType.TASK.getType());
                    FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Notification", FlurryAnalytics.KEY_TYPE, PanelFragment.PanelType.TASK.getType());
                }
            }
            return true;
        }

        // Follows the same pattern as the task route without a popover source: a missing birthday
        // payload still returns true.
        if (extra.equals("extra_single_birthday")) {
            if (intent.getSerializableExtra("extra_single_birthday") != null) {
                CreateBirthdayFragment createBirthdayFragment = CreateBirthdayFragment
                        .newInstance("FragmentCreateBirthDay", (Birthday) intent.getSerializableExtra("extra_single_birthday"));
                mFragmentUtils.setFragment(createBirthdayFragment, R.id.content_frame, false, "FragmentCreateBirthDay");

                if (intent.getStringExtra("extra_widget") != null) {
                    GAManager.sendEvent("Launch", "Widget", PanelFragment.PanelType.BIRTHDAY.getType());
                    FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Widget", FlurryAnalytics.KEY_TYPE, PanelFragment.PanelType.BIRTHDAY.getType());
                } else {
                    GAManager.sendEvent("Launch", "Notification", PanelFragment.PanelType.BIRTHDAY.getType());
                    FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Notification", FlurryAnalytics.KEY_TYPE, PanelFragment.PanelType.BIRTHDAY.getType());
                }
            }
            return true;
        }
        // Only records the event; the content frame keeps whatever was already shown, which on a
        // fresh start is the dashboard.
        if (extra.equals("extra_plan_my_day")) {
            GAManager.sendEvent("Launch", "Notification", "Plan My Day");
            FlurryAnalytics.sendEvent("Launch", FlurryAnalytics.KEY_SOURCE, "Notification", FlurryAnalytics.KEY_TYPE, "Plan My Day");
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home item only while its drawer indicator is showing; other items
        // fall through to the default handling.
        if (mDrawerToggle.isDrawerIndicatorEnabled() &&
                mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupStatusBar() {
        // The status bar colour can only be set from Lollipop onward, and it only takes effect
        // when translucent status is cleared and the window draws system bar backgrounds.
        if (Utils.isLollipopOrLater()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(mColorSettings.getPrimaryDarkColor());
        }
    }

    private void setUpActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @SuppressLint("NewApi")
    private void setUpToolbar(Toolbar toolbar) {
        // setElevation exists only from Lollipop, which is why it is version-guarded and the lint
        // warning is suppressed.
        toolbar.hideOverflowMenu();
        toolbar.setTitleTextColor(mColorSettings.getPrimaryFgColor());
        toolbar.setBackgroundColor(mColorSettings.getPrimaryBgColor());

        if (Utils.isLollipopOrLater()) {
            toolbar.setElevation(0);
        }
    }
}
