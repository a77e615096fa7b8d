package com.branonex.lib.notes.models;

import com.branonex.lib.notes.types.AttachmentType;

import java.io.Serializable;

/**
 * One attachment of a note. Serializable because it travels inside a serialized Note.
 */
public class Attachment implements Serializable {

	/**
	 * Keep this value unchanged, or instances serialized earlier will no longer deserialize.
	 */
	private static final long serialVersionUID = -8687584379952191135L;

	private long id;
	private AttachmentType attachmentType;
	/**
	 * The owning note's id, as read from the notes_id column.
	 */
	private String notesId;
	private String notesUID;
	private String attachmentTitle;
	/**
	 * A content or file URI string.
	 */
	private String attachmentPath;

	public void setId(long id) {
		this.id = id;
	}

	public AttachmentType getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(AttachmentType attachmentType) {
		this.attachmentType = attachmentType;
	}

	public void setNotesId(String notesId) {
		this.notesId = notesId;
	}

	public void setNotesUID(String notesUID) {
		this.notesUID = notesUID;
	}

	public String getAttachmentTitle() {
		return attachmentTitle;
	}

	public void setAttachmentTitle(String attachmentTitle) {
		this.attachmentTitle = attachmentTitle;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}
}
