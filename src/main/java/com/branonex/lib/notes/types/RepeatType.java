/*
 * Repeat intervals with string labels; getRepeatType needs an exact label match, so "day" fails,
 * and it throws IllegalArgumentException for unknown or null input.
 */
package com.branonex.lib.notes.types;

public enum RepeatType {
	NONE("None"), DAY("Day"), MONTH("Month"), YEAR("Year");

	String type;

	RepeatType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public static RepeatType getRepeatType(String type) {
		for (RepeatType repeatType : RepeatType.values()) {
			if (repeatType.getType().equals(type)) {
				return repeatType;
			}
		}
		throw new IllegalArgumentException("No Type with '" + type + "'");
	}
}
