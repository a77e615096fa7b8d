package com.branonex.lib.notes.models;

/**
 * A birthday: whose it is, their email and photo. The birth date is the event time's julian day.
 */
public class Birthday extends Notes {

	/**
	 * Keep this value unchanged, or instances serialized earlier will no longer deserialize.
	 */
	private static final long serialVersionUID = -3376781177089042312L;

	private String to;
	private String email;
	private String photoUrl;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
}
