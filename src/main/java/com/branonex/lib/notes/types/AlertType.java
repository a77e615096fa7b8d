/*
 * Alert kinds with string labels; getAlertType finds one by exact, case-sensitive label, so HOUR
 * needs "HOUR", and unknown or null input throws.
 */
package com.branonex.lib.notes.types;

public enum AlertType {
	NONE("None"), MINUTE("Minute"), HOUR("HOUR");

	String type;

	AlertType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public static AlertType getAlertType(String type) {
		for (AlertType alerType : AlertType.values()) {

			if (alerType.getType().equals(type)) {
				return alerType;
			}
		}
		throw new IllegalArgumentException("No Type with '" + type + "'");
	}
}
