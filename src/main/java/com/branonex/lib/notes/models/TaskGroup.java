package com.branonex.lib.notes.models;

import java.util.Calendar;

/**
 * One row of a task list grouped by day: either a HEADER carrying the day, or an ELEMENT carrying
 * a task.
 */
public class TaskGroup {

	public enum Type {
		HEADER, ELEMENT
	}

	private Type type;
	private Task task;
	/**
	 * The header's day. Null for elements.
	 */
	private Calendar date;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Calendar getDate() {
		return date;
	}

	/**
	 * Takes the day in epoch milliseconds; getDate gives it back as a Calendar in the default time
	 * zone.
	 */
	public void setDate(long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		this.date = calendar;
	}
}
