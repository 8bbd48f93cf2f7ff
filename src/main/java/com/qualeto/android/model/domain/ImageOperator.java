/*
 * Image operations, each carrying a short opcode string returned by getOpcode.
 */
package com.qualeto.android.model.domain;

public enum ImageOperator {
	THUMBNAIL_ITEM("ti"),
	THUMBNAIL_CROP("tc"),
	THUMBNAIL_MAX_WIDTH("tmw")
	;
	private final String opcode;

	private ImageOperator(String opcode) {
		this.opcode = opcode;
	}

	public String getOpcode() {
		return opcode;
	}
}
