/*
 * Wraps android.util.Log with a fixed tag, the simple name of the class given to the constructor.
 * It offers debug, info, warning and error calls that take a message, a throwable or both.
 */
package com.qualeto.android.util;

import android.util.Log;

public class Logger {

	private final String tag;

	public Logger(Class<?> clazz) {
		tag = clazz.getSimpleName();
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

	public void d(Throwable e) {
		// The throwable-only forms use the throwable's message as the log text, and that message
		// may be null.
		Log.d(tag, e.getMessage(), e);
	}

	public void d(String msg, Throwable e) {
		Log.d(tag, msg, e);
	}

	public void i(String msg) {
		Log.i(tag, msg);
	}

	public void i(Throwable e) {
		Log.i(tag, e.getMessage(), e);
	}

	public void i(String msg, Throwable e) {
		Log.i(tag, msg, e);
	}

	public void w(String msg) {
		Log.w(tag, msg);
	}

	public void w(Throwable e) {
		Log.w(tag, e.getMessage(), e);
	}

	public void w(String msg, Throwable e) {
		Log.w(tag, msg, e);
	}

	public void e(String msg) {
		Log.e(tag, msg);
	}

	public void e(Throwable e) {
		Log.e(tag, e.getMessage(), e);
	}

	public void e(String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
