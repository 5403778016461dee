/*
 * Routes debug, warning and error messages to android.util.Log under one tag, gated by a
 * process-wide level set with setLevel. The level starts at SILENT, so nothing is written until it
 * is raised. Every method returns the android.util.Log result, or -1 when the message is
 * suppressed.
 */
package com.nordelin.common;

import com.nordelin.ads.ErrorCode;

public class Log {

	private static final String LOGTAG = "NordeLin";

	public enum Level {
		SILENT, ERROR, WARNING, DEBUG
	}

	private static Level sLevel = Level.SILENT;

	public static void setLevel(Level level) {
		sLevel = level;
	}

	public static int d(String message) {
		return d(message, null);
	}

	public static int d(String message, Throwable cause) {
		// Levels are ordered by their enum position, so "> -1" means at or after DEBUG. Only DEBUG
		// passes here.
		return (sLevel.compareTo(Level.DEBUG) > -1)? android.util.Log.d(LOGTAG, message, cause) : -1;
	}

	public static int w(String message) {
		return w(message, null);
	}

	public static int w(String message, Throwable cause) {
		// This passes at WARNING or DEBUG.
		return (sLevel.compareTo(Level.WARNING) > -1)? android.util.Log.w(LOGTAG, message, cause) : -1;
	}

	public static int e(ErrorCode error) {
		return e(error, null);
	}

	public static int e(ErrorCode error, Throwable cause) {
		// When a cause is given, its localized message and stack trace are logged in place of the
		// error code.
		return (sLevel.compareTo(Level.ERROR) > -1) ? (cause == null) ? android.util.Log
				.e(LOGTAG, error.toString())
				: android.util.Log.e(LOGTAG, cause.getLocalizedMessage(),
								cause)
				: -1;
	}
}
