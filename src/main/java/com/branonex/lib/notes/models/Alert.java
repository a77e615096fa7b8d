/*
 * Serializable holder for one alert's settings: an alert time, an alertBefore amount and an
 * AlertType, each with a plain getter and setter.
 */
package com.branonex.lib.notes.models;

import com.branonex.lib.notes.types.AlertType;

import java.io.Serializable;

public class Alert implements Serializable {

	/**
	 * A fixed version id keeps Alert objects serialized earlier readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -7215189604652302400L;

	private long alertTime;
	private int alertBefore;
	private AlertType alertType;

	public long getAlertTime() {
		return this.alertTime;
	}

	public void setAlertTime(long alertTime) {
		this.alertTime = alertTime;
	}

	public int getAlertBefore() {
		return this.alertBefore;
	}

	public void setAlertBefore(int alertBefore) {
		this.alertBefore = alertBefore;
	}

	public AlertType getAlertType() {
		return this.alertType;
	}

	public void setAlertType(AlertType alertType) {
		this.alertType = alertType;
	}
}
