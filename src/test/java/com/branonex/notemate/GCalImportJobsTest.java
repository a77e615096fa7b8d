/*
 * Runs the Birthdays panel's Google Calendar import end to end under Robolectric. Before each
 * test, a JSON resource is copied to a temp file and served by CalendarStubServer on a free port.
 * The app is pointed at that server through the notemate.gcal.rootUrl system property. Two shadows
 * answer Play services availability and token lookup, and importFromGoogle drives the add menu and
 * the permission screen. Because results arrive off the main thread, waitFor polls toasts or
 * dialogs. The static PlayServicesPresent.status and the system property are shared by the whole
 * JVM, so stopStandIn resets both after every test.
 */
package com.branonex.notemate;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.branonex.lib.notes.data.NotesQuery;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.notemate.activity.HomeActivity;
import com.branonex.stubs.calendar.CalendarStubServer;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Calendar birthday import from the Birthdays panel's add menu, against the local Calendar
 * stand-in (stubs/com/branonex/stubs/calendar). Play services and the token are the device's: two
 * small shadows answer for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GCalImportJobsTest.PlayServicesPresent.class, GCalImportJobsTest.TokenGiven.class})
public class GCalImportJobsTest {

    // The account registered with the shadow AccountManager and returned from the account picker.
    // The import must end up saving exactly this name as the preferred account.
    private static final String ACCOUNT = "owner@example.org";

    // Registered through the class-level @Config, so every test in this class sees this answer
    // instead of the real Play services check.
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /** What the device's Play services answer; a test sets another status to have them fixed. */
        static int status = ConnectionResult.SUCCESS;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // The value comes from a static field, so one assignment affects every caller in the
            // process until stopStandIn sets it back to SUCCESS.
            return status;
        }
    }

    // Replaces the static getToken so that no real account or network is needed to obtain a token.
    @Implements(GoogleAuthUtil.class)
    public static class TokenGiven {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            // The token is built only from the account name, and scope is ignored. For example,
            // account "a" yields "token-for-a".
            return "token-for-" + accountName;
        }
    }

    // Started fresh for each test and stopped in stopStandIn.
    private HttpServer server;
    // The temp file the server reads; tests rewrite it to change what the server answers.
    private Path data;

    @Before
    public void startStandIn() throws Exception {
        // A per-test copy, so rewrites never reach the classpath resource or another test.
        data = Files.createTempFile("gcal", ".json");
        // The resource must be on the test classpath; the stream is read whole into the copy.
        try (InputStream in = getClass().getResourceAsStream("/gcal/contacts-birthdays.json")) {
            Files.write(data, in.readAllBytes());
        }
        // Port 0 lets the system pick a free port; the real port is read back from getAddress on
        // the next line.
        server = CalendarStubServer.start(0, data);
        // Set before any test taps import, so every fetch goes to this local server.
        System.setProperty("notemate.gcal.rootUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopStandIn() throws Exception {
        // Without this reset, a test that changes the status would leak it into every later test
        // in the JVM.
        PlayServicesPresent.status = ConnectionResult.SUCCESS;
        // Cleared before the server stops, so no later test sees a URL for a closed port.
        System.clearProperty("notemate.gcal.rootUrl");
        server.stop(0);
        // Deleted last, after the server that reads the file has stopped.
        Files.deleteIfExists(data);
    }

    @Test
    public void importAddsContactsBirthdaysThenUpdatesThem() throws Exception {
        // West of UTC, the imported all-day dates are still listed on their own day.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so the finally block must restore it even when an
        // assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            importInNewYork();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void importInNewYork() throws Exception {
        HomeActivity activity = AppHarness.start();
        // Registers a Google-type account so that account lookups on the device find one.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
        // Index 2 in the drawer is the Birthdays panel, whose add menu holds the import button.
        AppHarness.pickDrawer(activity, 2);

        // Refused the account permission, the import shows why and does nothing.
        importFromGoogle(activity, false);
        assertEquals("We can't get your Birthday List from Google without Get Account permission",
                ShadowToast.getTextOfLatestToast());
        // A denied permission must start nothing: neither the picker nor any other activity for
        // result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        importFromGoogle(activity);
        // No account saved yet: the account picker opens, and the user picks the account.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1000 marks the account picker; the Play services update flow later uses
        // 1002.
        assertEquals(1000, picker.requestCode);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // Delivers the chosen name the way the picker's result does, which lets the import
        // continue.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // The resource holds two contact birthdays, so the first import reports 2.
        waitFor(() -> "2 New Birthday Added".equals(ShadowToast.getTextOfLatestToast()));
        // Settling lets the panel's list rebuild with the new rows before they are read.
        AppHarness.settle();

        ListView list = birthdayList(activity);
        Map<String, ImageView> rows = new HashMap<>();
        List<String> days = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows with a birthday_to view are birthday rows; any other row in the list is
            // skipped.
            if (row.findViewById(R.id.birthday_to) != null) {
                rows.put(AppHarness.texts(row.findViewById(R.id.birthday_to)).get(0),
                        (ImageView) row.findViewById(R.id.birthday_source_icon));
                days.add(AppHarness.texts(row.findViewById(R.id.birthday_date)).get(0) + " "
                        + AppHarness.texts(row.findViewById(R.id.birthday_month)).get(0));
            }
        }
        assertEquals(2, rows.size());
        // Natural string order: "14 MAR" sorts before "2 NOV" because '1' is less than '2'.
        days.sort(null);
        // In New York these must still read as the stored day and month, not the day before.
        assertEquals("[14 MAR, 2 NOV]", days.toString());
        for (String name : new String[]{"Anna Lindqvist", "Ravi Menon"}) {
            // Every imported row's source icon must be built from the ic_gcal resource.
            assertEquals(R.drawable.ic_gcal, shadowOf(rows.get(name).getDrawable()).getCreatedFromResId());
        }
        // The picked account is persisted, so the next import skips the picker.
        assertEquals(ACCOUNT, new NotesSettings(activity).getGcalPreferedAccount());

        // One contact's email changes on the server; the next import uses the saved account and
        // updates the stored birthday instead of adding it again.
        String json = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        // Only the email changes, while ids stay the same, so the import must match the existing
        // record rather than add a new one.
        Files.write(data, json.replace("ravi.menon@example.org", "ravi@example.net").getBytes(StandardCharsets.UTF_8));
        importFromGoogle(activity);
        // With an account already saved, no picker is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Nothing is new, so the count is 0 even though one record changed.
        waitFor(() -> "0 New Birthday Added".equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.settle();

        List<String> emails = new ArrayList<>();
        for (Birthday birthday : NotesDataManager.getInstance().getBirthdays(NotesQuery.getAllBirthDays())) {
            emails.add(birthday.getTo() + " " + birthday.getEmail());
        }
        emails.sort(null);
        // Each entry is "name email", sorted, showing the changed email was written onto the
        // existing record.
        assertEquals("[Anna Lindqvist anna.lindqvist@example.org, Ravi Menon ravi@example.net]", emails.toString());
        // The adapter holds one row more than there are birthdays, so subtracting 1 shows no
        // duplicate was added.
        assertEquals(2, birthdayList(activity).getAdapter().getCount() - 1);
    }

    @Test
    public void importReadsEveryPageOfBirthdays() throws Exception {
        // 260 contacts' birthdays: more than one page of events.list (250 events) holds
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
        // Contact birthdays live under this calendar id in the server's "calendars" map.
        JsonArray items = json.getAsJsonObject("calendars").getAsJsonObject("#contacts@group.v.calendar.google.com")
                .getAsJsonArray("items");
        // 258 copies plus the 2 originals make 260, one more page than 250 holds: 250 on the first
        // page and 10 on the second.
        for (int i = 0; i < 258; i++) {
            JsonObject friend = items.get(0).getAsJsonObject().deepCopy();
            // A distinct event id and profile id per copy make each one count as a separate new
            // birthday.
            friend.addProperty("id", "friend" + i + "_bday");
            friend.getAsJsonObject("gadget").getAsJsonObject("preferences").addProperty("goo.contactsProfileId", "people/f" + i);
            items.add(friend);
        }
        Files.write(data, json.toString().getBytes(StandardCharsets.UTF_8));
        HomeActivity activity = AppHarness.start();
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
        // Saving the account up front skips the picker, so the import starts straight away.
        new NotesSettings(activity).setGCalPreferedAccount(ACCOUNT);
        AppHarness.pickDrawer(activity, 2);

        importFromGoogle(activity);
        waitFor(() -> "260 New Birthday Added".equals(ShadowToast.getTextOfLatestToast()));
        // All 260 must be stored, which proves the second page was fetched too.
        assertEquals(260, NotesDataManager.getInstance().getBirthdays(NotesQuery.getAllBirthDays()).size());
    }

    @Test
    public void importShowsAlertWithoutNetworkAndOnServerError() throws Exception {
        HomeActivity activity = AppHarness.start();
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
        new NotesSettings(activity).setGCalPreferedAccount(ACCOUNT);
        AppHarness.pickDrawer(activity, 2);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network makes the app see no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        importFromGoogle(activity);
        // The alert appears without any request reaching the server.
        waitFor(() -> "No network connection available.".equals(latestAlertMessage()));

        // Restores a connected Wi-Fi network, so the next attempt actually reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Files.write(data, "{ not json".getBytes(StandardCharsets.UTF_8)); // the stand-in answers 500
        importFromGoogle(activity);
        waitFor(() -> "An Error occred while Fetching data, Try again".equals(latestAlertMessage()));
        // A failed fetch shows only the alert, never the "added" toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importGoesOnAfterPlayServicesAreUpdated() {
        // Set before the activity starts, so the first availability check already sees the update
        // as required.
        PlayServicesPresent.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        HomeActivity activity = AppHarness.start();
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
        AppHarness.pickDrawer(activity, 2);

        // The fix-it dialog opens the update; the user updates and comes back.
        importFromGoogle(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the activity start the update flow after the dialog's positive button is
        // tapped.
        AppHarness.settle();
        ShadowActivity.IntentForResult update = shadowOf(activity).getNextStartedActivityForResult();
        // 1002 is the request code for the Play services update flow.
        assertEquals(1002, update.requestCode);
        // Switched to SUCCESS before the result comes back, so the app's recheck passes.
        PlayServicesPresent.status = ConnectionResult.SUCCESS;
        shadowOf(activity).receiveResult(update.intent, Activity.RESULT_OK, null);
        // No account is saved, so once Play services are ready the import continues to the account
        // picker.
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    // Grants the permission when the app asks for it.
    private static void importFromGoogle(HomeActivity activity) {
        importFromGoogle(activity, true);
    }

    /**
     * Opens the Birthdays panel's add menu, taps "Import from Google Calendar" and, when the
     * account permission is asked, answers as the user does.
     */
    private static void importFromGoogle(HomeActivity activity, boolean allow) {
        FloatingActionsMenu menu = (FloatingActionsMenu) activity.findViewById(R.id.fab);
        // The menu must be expanded before its buttons are tapped.
        menu.findViewById(R.id.fab_expand_menu_button).performClick();
        // The import button is found by its title rather than its position in the menu.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && "Import from Google Calendar".equals(((FloatingActionButton) child).getTitle())) {
                child.performClick();
                // Runs the work the click posted, including any permission request it starts.
                shadowOf(Looper.getMainLooper()).idle();
                // The permission screen is started only while the permission is missing; once
                // granted, later calls skip this branch.
                if (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    // the system's permission screen asks, and the user answers there
                    ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
                    // The request must ask for GET_ACCOUNTS first.
                    String[] asked = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    assertEquals(Manifest.permission.GET_ACCOUNTS, asked[0]);
                    if (allow) {
                        // Granted on the application before the result is delivered, so the app's
                        // own check afterwards sees it.
                        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
                    }
                    // The names and results arrays are index-aligned: results[0] answers names[0].
                    shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
                    // Lets the app handle the permission result before the caller makes its
                    // assertions.
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return;
            }
        }
        // Reached only when no child has the expected title.
        throw new AssertionError("no import button in the add menu");
    }

    private static ListView birthdayList(HomeActivity activity) {
        // The birthday list is the first child of the shown panel's panel_content container.
        View panel = AppHarness.shown(activity).getView();
        return (ListView) ((android.view.ViewGroup) panel.findViewById(R.id.panel_content)).getChildAt(0);
    }

    private static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert exists or the latest one is no longer showing, so a stale,
        // dismissed alert never matches.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The fetch runs on AsyncTask's real executor: idles the main looper until the result shows. */
    private static void waitFor(Callable<Boolean> shown) throws Exception {
        // Counted in real sleeps: the clock the app's code sees is Robolectric's.
        for (int i = 0; !shown.call(); i++) {
            // Gives up after 1000 polls of 20 ms each, about 20 seconds of real time.
            assertTrue("timed out", i < 1000);
            Thread.sleep(20);
            // Idling delivers whatever the background work posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
