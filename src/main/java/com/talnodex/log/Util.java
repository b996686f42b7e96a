/*
 * Stateless static helpers; each date call builds a fresh SimpleDateFormat, so no formatter is
 * shared between threads.
 */
package com.talnodex.log;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date, package name and log folder helpers for Appender, Filter and HLog.
 */
class Util {
	private static final String LOG_DIR_NAME = "hlog";

	/**
	 * Today's date as yyyy-MM-dd, for the dated log file names.
	 */
	static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * "com.x.Foo" gives "com.x"; a class with no package gives "".
	 */
	static String getPackageName(String className) {
		int lastDot = className.lastIndexOf('.');
		return lastDot < 0 ? "" : className.substring(0, lastDot);
	}

	/**
	 * Creates the base log folder on the external storage and returns its path.
	 */
	static String createLogDir() {
		// The folder sits directly under the external storage root, and mkdirs also makes any
		// missing parents. The absolute path is returned in either case.
		File logDir = new File(Environment.getExternalStorageDirectory(), LOG_DIR_NAME);
		if (!logDir.exists())
			logDir.mkdirs();
		return logDir.getAbsolutePath();
	}
}
