/*
 * Serializable value object for an event's timing: a Julian day, a time of day, repeat settings
 * and the next time the event is due, each a plain field with a getter and setter.
 */
package com.branonex.lib.notes.models;

import com.branonex.lib.notes.types.RepeatType;

import java.io.Serializable;

public class EventTime implements Serializable {

	private static final long serialVersionUID = -5131259003617213978L;

	public static final int INVALID = -1;

	private long julianDay;
	private long timeOfDay;
	/**
	 * repeatDuration and repeatEvery are stored separately; this class does no checking between
	 * them.
	 */
	private int repeatDuration;
	private RepeatType repeatEvery;
	private long nextEventTime;

	public long getJulianDay() {
		return julianDay;
	}

	public void setJulianDay(long julianDay) {
		this.julianDay = julianDay;
	}

	public long getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(long timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public int getRepeatDuration() {
		return repeatDuration;
	}

	public void setRepeatDuration(int repeatDuration) {
		this.repeatDuration = repeatDuration;
	}

	public RepeatType getRepeatEvery() {
		return repeatEvery;
	}

	public void setRepeatEvery(RepeatType repeatEvery) {
		this.repeatEvery = repeatEvery;
	}

	public long getNextEventTime() {
		return nextEventTime;
	}

	public void setNextEventTime(long nextEventTime) {
		this.nextEventTime = nextEventTime;
	}


}
