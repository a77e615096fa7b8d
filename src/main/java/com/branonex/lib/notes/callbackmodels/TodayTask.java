package com.branonex.lib.notes.callbackmodels;

import com.branonex.lib.notes.models.Task;

import java.util.List;

/**
 * Holder for today's tasks. The list is null until set.
 */
public class TodayTask {
    private List<Task> todayTask;

    public List<Task> getTodayTask() {
        return todayTask;
    }

    public void setTodayTask(List<Task> todayTask) {
        this.todayTask = todayTask;
    }
}
