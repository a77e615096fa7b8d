package com.branonex.lib.notes.callbackmodels;

import com.branonex.lib.notes.models.Note;
import com.branonex.lib.notes.models.Notes;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for all notes, kept as Notes for the panel list. The list is null until set.
 */
public class AllNotes {
    private List<Notes> notes;

    public List<Notes> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = new ArrayList<Notes>(notes);
    }
}
