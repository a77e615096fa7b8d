package com.branonex.lib.notes.callbackmodels;

import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.notes.models.Notes;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for all birthdays, kept as Notes for the panel list. The list is null until set.
 */
public class AllBirthday {
    private List<Notes> birthdays;

    public List<Notes> getBirthdays() {
        return birthdays;
    }

    public void setBirthdays(List<Birthday> birthdays) {
        this.birthdays = new ArrayList<Notes>(birthdays);
    }
}
