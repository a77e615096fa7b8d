/*
 * Note kinds with string labels; getNoteType scans values() for an exact, case-sensitive label and
 * throws IllegalArgumentException when none matches, null included.
 */
package com.branonex.lib.notes.types;

public enum NoteType {
	NOTE("Note"), BIRTHDAY("Birthday"), TASK("Task");

	String type;

	NoteType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public static NoteType getNoteType(String type) {

		for (NoteType noteType : NoteType.values()) {
			if (noteType.getType().equals(type)) {
				return noteType;
			}
		}
		throw new IllegalArgumentException("No Type with '" + type + "'");
	}
}
