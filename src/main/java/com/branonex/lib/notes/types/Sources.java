/*
 * Entry origins with string labels; getSources never throws and returns USER for an unknown or
 * null label, so "gcal" maps to USER.
 */
package com.branonex.lib.notes.types;

public enum Sources {
	USER("User"), G_CAL("Gcal");

	private String source;

	Sources(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public static Sources getSources(String source) {
		for (Sources s : Sources.values()) {
			if (s.getSource().equals(source)) {
				return s;
			}
		}
		return USER;
	}

}
