/*
 * Attachment kinds, with only PHOTO labeled "Photo"; getAttachmentType returns the kind whose
 * label equals the string exactly and throws IllegalArgumentException otherwise, null included.
 */
package com.branonex.lib.notes.types;

public enum AttachmentType {
	PHOTO("Photo");

	private String type;

	AttachmentType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public static AttachmentType getAttachmentType(String type) {
		for (AttachmentType attachmentType : AttachmentType.values()) {
			if (attachmentType.getType().equals(type)) {
				return attachmentType;
			}
		}
		throw new IllegalArgumentException("No Type with '" + type + "'");
	}
}
