package com.branonex.lib.notes.callbackmodels;

import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.models.TaskGroup;
import com.branonex.lib.notes.util.NotesUtil;

import java.util.List;

/**
 * Holder for all tasks from today on, grouped under day headers when set. The list is null until
 * set.
 */
public class AllTasks {
    private List<TaskGroup> taskGroupList;

    public List<TaskGroup> getTaskGroupList() {
        return taskGroupList;
    }

    /**
     * Each day's tasks must come together in the list, as NotesUtil.generateTaskGroupList expects.
     */
    public void setTasks(List<Task> tasks) {
        this.taskGroupList = NotesUtil.generateTaskGroupList(tasks);
    }
}
