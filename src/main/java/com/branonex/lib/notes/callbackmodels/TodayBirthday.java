/*
 * Wraps a list of Birthday objects in one holder with a getter and setter, storing and returning
 * it as given.
 */
package com.branonex.lib.notes.callbackmodels;

import com.branonex.lib.notes.models.Birthday;

import java.util.List;

public class TodayBirthday {
    List<Birthday> todayBirthday;

    public List<Birthday> getTodayBirthday() {
        return todayBirthday;
    }

    public void setTodayBirthday(List<Birthday> todayBirthday) {
        this.todayBirthday = todayBirthday;
    }
}
