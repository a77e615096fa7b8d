package com.branonex.lib.notes.models;

/**
 * One row of today's list: either a HEADER with its text (the note type), or an ELEMENT wrapping a
 * birthday or task.
 */
public class TodayGroup {

	public enum Type {
		HEADER, ELEMENT
	}

	private Type type;
	private Notes notes;
	private String headerText;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}
}
