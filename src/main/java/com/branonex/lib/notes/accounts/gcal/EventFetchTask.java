/*
 * Runs a birthday sync off the main thread: it pages through the calendar's birthday events, has
 * GCalManager turn them into Birthday notes, and merges those with the notes already stored for
 * the selected account. Stored birthdays are matched by account UId and updated in place, while
 * unmatched ones are added and counted. All UI feedback (progress dialog, toast, alert or recovery
 * activity) goes back through the GCalManager that created the task. That manager's credential and
 * service must already have been built by its init.
 */
package com.branonex.lib.notes.accounts.gcal;

import android.os.AsyncTask;

import com.branonex.lib.notes.data.NotesQuery;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.callback.EventBus;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventFetchTask extends AsyncTask<Void, Void, Void> {
    private GCalManager mGCalManager;

    EventFetchTask(GCalManager gCalManager) {
        this.mGCalManager = gCalManager;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // This runs on the main thread after doInBackground returns, including through any of its
        // catch branches, so the loading dialog is closed after each handled outcome.
        mGCalManager.dismissProgressDialog();

    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            // This is called from the worker thread, but GCalManager builds the dialog itself on
            // the UI thread.
            mGCalManager.showLoadingDialog("Loading...");
            Events events=fetchEventsFromCalendar();
            List<Birthday> birthdays=mGCalManager.getBirthdayList(events);
            NotesDataManager dataManager=NotesDataManager.getInstance();

            // The query is built from the G_CAL source and the name of the account whose calendar
            // was just read.
            List<Birthday> dbBirthdays= dataManager.getBirthdays(NotesQuery.getAllBirthDays(Sources.G_CAL,mGCalManager.credential.getSelectedAccountName()));
            // The map is keyed by account UId. If two stored birthdays share a UId, the later one
            // in the list wins, and only that one is updated.
            Map<String,Birthday> map=new HashMap<>();
            for(Birthday birthday:dbBirthdays){
                map.put(birthday.getAccountUId(),birthday);
            }
            int addedCount=0;
            for(Birthday birthday:birthdays){
                Birthday matchBirthday=map.get(birthday.getAccountUId());
                // A match keeps its own id, name and alert. Only its email, photo URL and day are
                // refreshed from the calendar.
                if(matchBirthday!=null){
                    matchBirthday.setEmail(birthday.getEmail());
                    matchBirthday.setPhotoUrl(birthday.getPhotoUrl());
                    matchBirthday.getEventTime().setJulianDay(birthday.getEventTime().getJulianDay());
                    dataManager.updateBirthday(matchBirthday);
                } else {
                    addedCount++;
                    dataManager.addBirthday(birthday);
                }
            }

            // The BIRTHDAY event and the toast are posted even when nothing new was added (for
            // example "0 New Birthday Added"). Only the analytics event needs a positive count.
            if(addedCount>0)
            GAManager.sendEvent("Notes","Create","GCal Birthday",addedCount);
            EventBus.post(NoteType.BIRTHDAY);
            mGCalManager.toast(addedCount+" New Birthday Added");
        } catch (GooglePlayServicesAvailabilityIOException e) {
            mGCalManager.showGooglePlayServicesAvailabilityErrorDialog(e.getConnectionStatusCode());

        } catch (UserRecoverableAuthIOException e) {
            // When the hosting activity forwards the result, GCalManager.onActivityResult sees
            // REQUEST_AUTHORIZATION and fetches again on success.
            mGCalManager.startActivityForResult(e.getIntent(), GCalManager.REQUEST_AUTHORIZATION);
        } catch (IOException e) {
            mGCalManager.buildAlert("An Error occred while Fetching data, Try again");
        }
        return null;
    }

    // Reads the contacts' birthdays calendar from today until a year from now, every page of it
    private Events fetchEventsFromCalendar() throws IOException {
        DateTime min = new DateTime(NotesUtil.todayStartTime());
        DateTime max= new DateTime(NotesUtil.nextYearYesterdayEndTime());
        // Ordering by startTime is accepted by the API only when singleEvents is true, which also
        // expands recurring birthdays into separate instances.
        Calendar.Events.List request = mGCalManager.mService.events().list("#contacts@group.v.calendar.google.com")
                .setTimeMin(min)
                .setTimeMax(max)
                .setOrderBy("startTime")
                .setSingleEvents(true);
        Events events = request.execute();
        // The later pages' events are added to the first page's list.
        for (Events page = events; page.getNextPageToken() != null; ) {
            // The same request object is reused, so only the page token changes between calls. The
            // loop ends at the first page without a next token.
            page = request.setPageToken(page.getNextPageToken()).execute();
            events.getItems().addAll(page.getItems());
        }
        // The result keeps the first page's metadata but carries the items of every page.
        return events;
    }
}
