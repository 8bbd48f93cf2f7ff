/*
 * Two metadata key names added to the constants inherited from Constants.
 */
package com.qualeto.android.util;

public class AppConstants extends Constants{
	public static final String META_QUALETO_ID = "QUALETO_ID";
	public static final String META_QUALETO_AUTO_APP_ID = "QUALETO_AUTO_APP_ID";
}
