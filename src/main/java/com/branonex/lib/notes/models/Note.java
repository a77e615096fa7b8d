package com.branonex.lib.notes.models;

import android.text.Html;

import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.htmlhandler.HtmlTagHandler;

import java.util.List;

/**
 * A plain note. textNote holds the styled content as HTML, as written by Html.toHtml.
 */
public class Note extends Notes {

	/**
	 * Keep this value unchanged, or instances serialized earlier will no longer deserialize.
	 */
	private static final long serialVersionUID = -6391801467090775702L;

	private String title;
	private String textNote;
	/**
	 * Null means no attachments. The list must be Serializable (an ArrayList) for the note to
	 * travel in bundles.
	 */
	private List<Attachment> attachments;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTextNote() {
		return textNote;
	}

	public void setTextNote(String textNote) {
		this.textNote = textNote;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * The styled text of textNote, read back the same way the note editor reads it, without the
	 * trailing line breaks Html.fromHtml adds.
	 */
	public CharSequence getPreviewText() {
		return NotesUtil.trimTrailingWhitespace(Html.fromHtml(textNote, null, new HtmlTagHandler()));
	}
}
