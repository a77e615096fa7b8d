package com.branonex.lib.notes.callbackmodels;

import com.branonex.lib.notes.models.Task;
import com.branonex.lib.notes.models.TaskGroup;
import com.branonex.lib.notes.util.NotesUtil;

import java.util.List;

/**
 * Holder for the archived tasks, grouped under day headers when set. The list is null until set.
 */
public class ArchivedTask {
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
