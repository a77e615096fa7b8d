/*
 * Drives the Today widget through Robolectric's shadow AppWidgetManager. Each test places widgets
 * for TodayWidgetProvider, adds tasks or birthdays through AppHarness, then reads the views the
 * shadow recreated for each widget id. The list is first checked as a RemoteViewsAdapter that
 * points at TodayWidgetService. host() then puts in a plain adapter over that service's factory,
 * so rows can be laid out, counted and clicked inside the test. startApp must run before any test
 * touches the application or the shared ThemeManager and NotesDataManager.
 */
package com.branonex.notemate;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.types.RepeatType;
import com.branonex.lib.notes.widgets.providers.TodayWidgetProvider;
import com.branonex.lib.notes.widgets.widgetservice.TodayWidgetService;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.TimeUtil;
import com.branonex.notemate.activity.HomeActivity;
import com.branonex.notemate.fragments.CreateBirthdayFragment;
import com.branonex.notemate.fragments.CreateTaskFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.List;

import static com.branonex.notemate.AppHarness.addBirthday;
import static com.branonex.notemate.AppHarness.layout;
import static com.branonex.notemate.AppHarness.midnight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Today widget placed on Robolectric's AppWidgetManager, redrawn by the app's own update
 * broadcasts, its list filled by TodayWidgetService and its rows opening the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TodayWidgetJobsTest {

    /**
     * Milliseconds from midnight to 10:00 (10 × 3,600,000 = 36,000,000), the time-of-day form that
     * task() passes on; -1 there means all day instead.
     */
    private static final long TEN_AM = 10 * 3600000L;

    private Application app;
    /**
     * Shadow of the app's AppWidgetManager; createWidget(s) on it both places the widget and runs
     * the provider's update, so getViewFor returns an already drawn view.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void startApp() {
        AppHarness.start();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each update is applied inside an AppWidgetHostView, as a launcher does; only there does
        // setRemoteAdapter bind the list to its RemoteViewsService.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Test
    public void placingAndEachUpdateBroadcastRedrawEveryPlacedWidget() {
        // Two widgets are placed so the loops below show that each update reaches every placed id,
        // not only the first.
        int[] ids = widgets.createWidgets(TodayWidgetProvider.class, R.layout.widget_today, 2);
        int theme = ThemeManager.getInstance().getColorSettings().getPrimaryBgColor();
        for (int id : ids) {
            View widget = widgets.getViewFor(id);
            assertEquals("No Event Today", text(widget, R.id.widget_no_event_msg));
            assertEquals(View.GONE, widget.findViewById(R.id.widget_today_list).getVisibility());
            // The container is expected to be the theme's primary background with alpha forced to
            // 150 of 255; for example, a primary of 0xFF2196F3 gives 0x962196F3.
            assertEquals(Color.argb(150, Color.red(theme), Color.green(theme), Color.blue(theme)),
                    ((ColorDrawable) widget.findViewById(R.id.widget_today_container).getBackground()).getColor());
        }
        // Only the container is clicked, not a row; getNextStartedActivity takes the oldest
        // recorded start off the shadow's queue, so each start is read once.
        widgets.getViewFor(ids[0]).findViewById(R.id.widget_today_container).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // No update is requested here; the loop relies on adding the task to make the app push a
        // new layout to both placed widgets.
        Task task = task("Buy milk", -1);
        for (int id : ids) {
            ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.widget_today_list);
            assertEquals(View.VISIBLE, list.getVisibility());
            // The empty message is cleared to "" rather than hidden, so its text is what the test
            // checks.
            assertEquals("", text(widgets.getViewFor(id), R.id.widget_no_event_msg));
            // Only the adapter's service intent is checked here; the rows themselves load only
            // after host() binds the factory directly.
            assertEquals(TodayWidgetService.class.getName(), ((RemoteViewsAdapter) list.getAdapter())
                    .getRemoteViewsServiceIntent().getComponent().getClassName());
        }

        NotesDataManager.getInstance().deleteNotes(task.getId());
        AppHarness.settle();
        for (int id : ids) {
            // Removing the only task must bring the empty message back in every widget, the
            // reverse of the step above.
            assertEquals("No Event Today", text(widgets.getViewFor(id), R.id.widget_no_event_msg));
        }
    }

    @Test
    public void listShowsHeaderPerTypeThenRowsAndReloadsOnDataSetChanged() {
        int id = widgets.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        // One birthday and two tasks today: one all day and one at 10:00.
        addBirthday("Ann", "", null, midnight(0));
        task("Buy milk", -1);
        task("Call Bob", TEN_AM);
        ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.widget_today_list);
        RemoteViewsFactory factory = host(list);
        String tenAm = TimeUtil.getFormatedTime(TEN_AM);
        // A header appears once per type before its rows, with birthdays first, and each task row
        // adds "All Day" or its formatted time, so 2 headers and 3 rows give these 7 texts.
        assertEquals(Arrays.asList("Birthday", "Ann", "Task", "Buy milk", "All Day", "Call Bob", tenAm),
                AppHarness.texts(layout(list)));

        task("Post letter", TEN_AM + 60000);
        // The factory still counts 5 positions (2 headers and 3 rows) after the new task is added,
        // because it picks up data only in onDataSetChanged.
        assertEquals(5, factory.getCount());
        // The factory is reloaded by hand, then the adapter host() installed is notified so the
        // ListView lays its rows out again.
        factory.onDataSetChanged();
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        List<String> texts = AppHarness.texts(layout(list));
        // Post letter at 10:01 is expected as the last row, so its title is second to last,
        // followed only by its time text.
        assertEquals("Post letter", texts.get(texts.size() - 2));
    }

    @Test
    public void rowClickOpensTheAppOnThatTaskOrBirthday() {
        int id = widgets.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        addBirthday("Ann", "", null, midnight(0));
        Task task = task("Buy milk", -1);
        ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.widget_today_list);
        host(list);
        // Laying the list out creates the child views that performItemClick needs below.
        layout(list);

        // Position 3 is the task row: 0 Birthday header, 1 Ann, 2 Task header, 3 Buy milk; the
        // child index equals the position because the list is laid out from its first row.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertNotNull(open.getStringExtra("extra_widget"));
        // The captured intent is fed to a fresh HomeActivity, which must open CreateTaskFragment
        // on the very task that was clicked.
        HomeActivity home = AppHarness.start(open);
        assertEquals(task.getId(), ((CreateTaskFragment) AppHarness.shown(home)).getTask().getId());

        // Position 1 is Ann's row; header rows 0 and 2 are never clicked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        open = shadowOf(app).getNextStartedActivity();
        assertNotNull(open.getStringExtra("extra_widget"));
        home = AppHarness.start(open);
        assertTrue(AppHarness.shown(home) instanceof CreateBirthdayFragment);
        assertTrue(AppHarness.texts(AppHarness.shown(home).getView()).contains("Ann"));
    }

    @Test
    public void manifestDeclaresProviderWithUpdateActionAndWidgetInfo() throws Exception {
        PackageManager pm = app.getPackageManager();
        // GET_META_DATA is needed for receiver.metaData to be filled; without it, metaData is null
        // and getInt below would throw.
        ActivityInfo receiver = pm.getReceiverInfo(new ComponentName(app, TodayWidgetProvider.class),
                PackageManager.GET_META_DATA);
        assertEquals(R.xml.widget_info_today, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        List<ResolveInfo> updates = pm.queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0);
        assertEquals(TodayWidgetProvider.class.getName(), updates.get(0).activityInfo.name);
        // A RemoteViewsService must demand BIND_REMOTEVIEWS, so that only a holder of that
        // permission can bind to it and fetch the rows.
        assertEquals("android.permission.BIND_REMOTEVIEWS",
                pm.getServiceInfo(new ComponentName(app, TodayWidgetService.class), 0).permission);

        XmlResourceParser info = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Steps past the document start and any whitespace to the root element of the widget info
        // XML.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        String android = "http://schemas.android.com/apk/res/android";
        assertEquals("appwidget-provider", info.getName());
        // The default of 0 makes the check fail if initialLayout is missing or is not a resource
        // reference.
        assertEquals(R.layout.widget_today, info.getAttributeResourceValue(android, "initialLayout", 0));
        assertNotNull(info.getAttributeValue(android, "minWidth"));
        assertNotNull(info.getAttributeValue(android, "minHeight"));
    }

    // ---- helpers ----

    /**
     * Binds the list to its RemoteViewsService as the launcher does: the service's factory rows are
     * marked as collection items (RemoteViewsService does this for each row) and applied in the list.
     */
    private static RemoteViewsFactory host(ListView list) {
        Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        // create() runs the service's onCreate; the factory's own onCreate is then called by hand,
        // as nothing binds the service here.
        final RemoteViewsFactory factory = Robolectric.buildService(TodayWidgetService.class, intent).create().get()
                .onGetViewFactory(intent);
        factory.onCreate();
        // The RemoteViewsAdapter that the update installed is replaced by a plain adapter, which
        // asks the factory directly for counts, ids and rows.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                // No item object is needed: a row click is handled through the row view's fill-in
                // intent and the list's intent template, not through getItem.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Without this flag, apply drops the row's setOnClickFillInIntent, since fill-in
                // intents are only honoured on collection items, and a row click would then start
                // nothing.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                // convertView is ignored, so each call inflates a new row from the factory's
                // current data.
                return row.apply(parent.getContext(), parent);
            }
        });
        return factory;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** A task due today, not repeating: all day when timeOfDay is -1. */
    private static Task task(String title, long timeOfDay) {
        return AppHarness.addTask(title, null, midnight(0), timeOfDay, RepeatType.NONE, 0, false);
    }
}
