package com.branonex.lib.notes.models;

import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.Sources;

import java.io.Serializable;

/**
 * Fields shared by every note kind, matching the notes row plus its alert and event time.
 * Serializable so it can be passed through intents and bundles. A plain instance is used where
 * only the shared columns are read.
 */
public class Notes implements Serializable {

	/**
	 * Keep this value unchanged, or instances serialized earlier will no longer deserialize.
	 */
	private static final long serialVersionUID = -3464038279249509505L;

	/**
	 * 0 means no id has been assigned yet.
	 */
	private long id;
	private NoteType type;
	private Sources sourceType;
	private String accountName;
	private String accountUId;
	private boolean archived;
	private boolean deleted;
	/**
	 * 0 means not set yet.
	 */
	private long timeCreated;
	private long timeLastUpdated;
	/**
	 * Whether an alert is on; the alert settings themselves are in alert.
	 */
	private boolean isAlert;
	private Alert alert;
	private EventTime eventTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public NoteType getType() {
		return type;
	}

	public void setType(NoteType type) {
		this.type = type;
	}

	public Sources getSourceType() {
		return sourceType;
	}

	public void setSourceType(Sources sourceType) {
		this.sourceType = sourceType;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountUId() {
		return accountUId;
	}

	public void setAccountUId(String accountUId) {
		this.accountUId = accountUId;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(long timeCreated) {
		this.timeCreated = timeCreated;
	}

	public long getTimeLastUpdated() {
		return timeLastUpdated;
	}

	public void setTimeLastUpdated(long timeLastUpdated) {
		this.timeLastUpdated = timeLastUpdated;
	}

	public boolean isAlert() {
		return isAlert;
	}

	public void setAlert(boolean isAlert) {
		this.isAlert = isAlert;
	}

	public Alert getAlert() {
		return alert;
	}

	public void setAlert(Alert alert) {
		this.alert = alert;
	}

	public EventTime getEventTime() {
		return eventTime;
	}

	public void setEventTime(EventTime eventTime) {
		this.eventTime = eventTime;
	}
}
