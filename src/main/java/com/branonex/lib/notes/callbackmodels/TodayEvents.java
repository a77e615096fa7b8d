/*
 * Wraps a list of Notes in one holder with a getter and setter, storing and returning it as given.
 */
package com.branonex.lib.notes.callbackmodels;

import com.branonex.lib.notes.models.Notes;

import java.util.List;

public class TodayEvents {
    private List<Notes> todaysEvent;

    public List<Notes> getTodaysEvent() {
        return todaysEvent;
    }

    public void setTodaysEvent(List<Notes> todaysEvent) {
        this.todaysEvent = todaysEvent;
    }
}
