/*
 * Lists the two skins, day and night, that themed fragments compare and apply.
 */
package com.qualeto.android.model.domain;

public enum SkinMode {
	DAY, NIGHT
}
