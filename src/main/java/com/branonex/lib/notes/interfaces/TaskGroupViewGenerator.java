/*
 * Callback that turns a TaskGroup into a View for display.
 */
package com.branonex.lib.notes.interfaces;

import android.view.View;

import com.branonex.lib.notes.models.TaskGroup;

public interface TaskGroupViewGenerator {
	View generateTaskView(TaskGroup taskGroup);
}
