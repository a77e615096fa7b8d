/*
 * Connects the notes app to the Google Calendar API and drives the birthday sync from the UI side.
 * syncBirthday checks Play Services and builds a read-only OAuth credential and Calendar service
 * for the preferred account. It then either asks the user for an account or starts an
 * EventFetchTask. onActivityResult resumes that flow after the account picker, authorization or
 * Play Services screens. The class also converts calendar events into Birthday notes for the task,
 * and provides helpers that post dialogs, toasts and activity starts to the UI thread; these do
 * nothing when the class is built from a non-Activity Context.
 */
package com.branonex.lib.notes.accounts.gcal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.branonex.lib.notes.models.Alert;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.EventTime;
import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class GCalManager {
    /**
     * These request codes are passed to startActivityForResult, and onActivityResult dispatches on
     * them, so they must stay distinct.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    /**
     * mService and credential stay null until init runs. EventFetchTask and the rest of this class
     * read them directly.
     */
    Calendar mService;
    GoogleAccountCredential credential;
    /**
     * Each showLoadingDialog call replaces this dialog, so at most one is tracked at a time.
     */
    private ProgressDialog progressDialog ;
    private Context mContext;
    /**
     * This is null when the Context is not an Activity, and every UI helper checks it before
     * acting.
     */
    private Activity mActivity;
    private static final String[] SCOPES = { CalendarScopes.CALENDAR_READONLY };
    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    private final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    private NotesSettings mNotesSettings;
    /**
     * Where the Calendar API is reached: the system property "notemate.gcal.rootUrl" when set (a
     * local stand-in server, e.g. http://127.0.0.1:8089/), else Google's server.
     */
    static final String ROOT_URL_PROPERTY = "notemate.gcal.rootUrl";

    /**
     * The constructor only stores the context and settings; no credential or service exists until
     * syncBirthday runs init.
     */
    public GCalManager(Context context) {
        mContext=context;
        mNotesSettings=new NotesSettings(mContext);
        if(mContext instanceof Activity){
            mActivity =(Activity) mContext;
        }
    }

    /**
     * This is rebuilt on every sync, so a newly saved preferred account or a changed root URL
     * property takes effect on the next sync. A null saved account leaves the credential without a
     * selection, and refreshEventList then opens the picker.
     */
    private void init() {
        credential = GoogleAccountCredential.usingOAuth2(
                mContext.getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(mNotesSettings.getGcalPreferedAccount());
       mService = new Calendar.Builder(
                transport, jsonFactory, credential)
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Calendar.DEFAULT_ROOT_URL))
                .setApplicationName("Note Mate")
                .build();
    }


    public void syncBirthday(){
        if (! isGooglePlayServicesAvailable()) {
            return;
        }
        // init must run after the availability check and before refreshEventList, which reads the
        // credential.
        init();
        refreshEventList();
    }


    /**
     * Birthdays are keyed by account UId, so events sharing a profile id collapse into one, and
     * the later one in the list wins. The returned order follows the HashMap, not the events'
     * start times.
     */
    List<Birthday> getBirthdayList(Events events) throws IOException {
        List<Event> items = events.getItems();
        Map<String,Birthday> map=new HashMap<>();

        for(Event event:items){
           Birthday birthday= generateBirthday(event);
            if(birthday!=null){
                map.put(birthday.getAccountUId(),birthday);
            }
        }
       return new ArrayList<>(map.values());
    }

    /**
     * Returns null when the event has no gadget preferences, or when it lacks a contact name or a
     * start date. The name, profile id, email and photo URL are all read from the gadget's
     * preference map.
     */
    private  Birthday generateBirthday(Event event)  {

        String name,id,email,photoUrl,etag=null;
        DateTime dateTime=null;
        if(event!=null&&event.getGadget()!=null&&event.getGadget().getPreferences()!=null) {

            Map<String, String> map = event.getGadget().getPreferences();
            name = map.get("goo.contactsFullName");
            id = map.get("goo.contactsProfileId");
            email=map.get("goo.contactsEmail");
            photoUrl=map.get("goo.contactsPhotoUrl");
            // Only all-day events have a start date. A timed event leaves dateTime null and is
            // rejected below.
            dateTime = event.getStart().getDate();
            etag=event.getEtag();

        } else {
            return null;
        }
        if (name != null && dateTime != null) {
            Birthday birthday = new Birthday();
            // A fresh local id is made on every call. Matching against stored birthdays uses the
            // account UId instead.
            birthday.setId(NotesUtil.generateId());
            birthday.setTo(name);
            birthday.setType(NoteType.BIRTHDAY);
            birthday.setEmail(email);
            birthday.setPhotoUrl(photoUrl);
            // The UId falls back from the profile id to the etag and then to a random UUID. A
            // random UUID matches no stored birthday, so such an event is added as new on each
            // sync.
            if(id!=null){
                birthday.setAccountUId(id);
            } else if(etag!=null){
                birthday.setAccountUId(etag);
            } else {
                birthday.setAccountUId(UUID.randomUUID().toString());
            }
            birthday.setSourceType(Sources.G_CAL);
            birthday.setAccountName(credential.getSelectedAccountName());
            birthday.setTimeCreated(event.getCreated().getValue());
            birthday.setTimeLastUpdated(event.getUpdated().getValue());
            birthday.setAlert(new Alert());
            EventTime eventTime=new EventTime();
            // An all-day date's value is UTC midnight; local midnight of that date is stored.
            eventTime.setJulianDay(dateTime.getValue() - TimeZone.getDefault().getOffset(dateTime.getValue()));
            // For example, with the device at UTC+2 the offset is 7,200,000 ms, so the stored
            // instant is 22:00 UTC on the previous day, which is 00:00 local time on the birthday.
            birthday.setEventTime(eventTime);
            return birthday;
        }

        return null;
    }



    /**
     * The hosting activity must forward its results here. Only the three request codes above are
     * handled; any other code falls through the switch.
     */
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    // The credential is made only once Play Services are available.
                    syncBirthday();
                } else {
                    // Rechecking makes a still-resolvable error show its dialog again; otherwise
                    // the sync stays stopped.
                    isGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker, or a result without an account name, changes nothing and
                // starts no fetch.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        // Saving the choice lets the next init preselect this account without
                        // showing the picker.
                        mNotesSettings.setGCalPreferedAccount(accountName);
                        refreshEventList();

                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    refreshEventList();
                } else {
                    // If authorization is declined, the user is sent back to the account picker to
                    // try another account.
                    chooseAccount();
                }
                break;
        }
    }

    /**
     * With no selected account this opens the picker, whose result re-enters the flow through
     * onActivityResult. Otherwise it fetches only while a network is connected, and shows an alert
     * when none is.
     */
    private void refreshEventList() {

        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            if (isDeviceOnline()) {
                new EventFetchTask(this).execute();
            } else {
                buildAlert("No network connection available.");
            }
        }
    }

    /**
     * EventFetchTask calls this from its worker thread, so the dialog is built in a runnable on
     * the UI thread.
     */
    void buildAlert(final String message) {
        if(mActivity ==null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Finishing is checked when the runnable actually runs, since the activity may
                // have begun closing after the runnable was posted.
                if ( !mActivity.isFinishing()) {
                    new AlertDialog.Builder(mActivity).
                            setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
    }

    private void chooseAccount() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.startActivityForResult(
                    credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable error also shows the Play Services dialog,
     * whose result comes back as REQUEST_GOOGLE_PLAY_SERVICES; any other error returns false
     * without showing anything.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS ) {
            return false;
        }
        return true;
    }

    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        if(mActivity ==null || mActivity.isFinishing()){
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is closed first so it is not left showing behind the error
                // dialog.
                dismissProgressDialog();
                GoogleApiAvailability.getInstance().getErrorDialog(
                        mActivity,
                        connectionStatusCode,
                        REQUEST_GOOGLE_PLAY_SERVICES).show();
            }
        });
    }

    void toast(final String message) {
        if(mActivity !=null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * This is public so the task can launch recovery screens from its worker thread. The result
     * returns through the activity to onActivityResult.
     */
    public void startActivityForResult(final Intent intent,final int requestCode) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    mActivity.startActivityForResult(intent,requestCode);
                }
            });
        }
    }

    void showLoadingDialog(final String msg) {
        if(mActivity ==null || mActivity.isFinishing()){
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any previous dialog is closed first, so none is left showing once its reference
                // is overwritten.
                dismissProgressDialog();
                progressDialog=new ProgressDialog(mActivity);
                progressDialog.setMessage(msg);
                progressDialog.show();
            }
        });
    }

    /**
     * This method is not posted to the UI thread itself. Its callers here run it from
     * onPostExecute or from UI-thread runnables.
     */
    void dismissProgressDialog(){
        if(progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

}
