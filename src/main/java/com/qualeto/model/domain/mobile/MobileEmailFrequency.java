/*
 * Four email frequency choices: at once, daily, weekly, or never.
 */
package com.qualeto.model.domain.mobile;

public enum MobileEmailFrequency {
	AT_ONCE, DAILY, WEEKLY, NEVER
}
