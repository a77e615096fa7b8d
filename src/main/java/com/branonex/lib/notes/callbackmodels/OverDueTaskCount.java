package com.branonex.lib.notes.callbackmodels;

/**
 * Holder for the number of overdue tasks. The count is 0 until set.
 */
public class OverDueTaskCount {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
