package com.branonex.lib.notes.models;

/**
 * A task with a title, a description and a done flag. Its day, time, repeat and alert are in the
 * inherited event time and alert.
 */
public class Task extends Notes {

	/**
	 * Keep this value unchanged, or instances serialized earlier will no longer deserialize.
	 */
	private static final long serialVersionUID = 6127674492264817161L;

	private String title;
	private String desc;
	private boolean done;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
