/*
 * Static logging front end: each call first goes to Android's Log and is then forwarded, with a
 * numeric level, to every registered Logger, and each Logger filters it and buffers it for file
 * output. init() must run before the crash and base directory getters are used, because it creates
 * the log directory and sets up the crash handler. Loggers can be added or removed at any time.
 * flush() and switchToNewLogFile() pass the request on to every registered logger.
 */
package com.talnodex.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		log(Logger.DEBUG, tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
		// The throwable is rendered with "%s", which gives its toString and not the stack trace,
		// for example msg "x" with an IOException("y") becomes "x java.io.IOException: y".
		log(Logger.DEBUG, tag, String.format(msgWithTrFormat, msg, tr));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		log(Logger.ERROR, tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		log(Logger.ERROR, tag, String.format(msgWithTrFormat, msg, tr));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		log(Logger.INFO, tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		Log.i(tag, msg, tr);
		log(Logger.INFO, tag, String.format(msgWithTrFormat, msg, tr));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		log(Logger.VERBOSE, tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		Log.v(tag, msg, tr);
		log(Logger.VERBOSE, tag, String.format(msgWithTrFormat, msg, tr));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		log(Logger.WARN, tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
		log(Logger.WARN, tag, String.format(msgWithTrFormat, msg, tr));
	}

	public static void w(String tag, Throwable tr) {
		Log.w(tag, tr);
		log(Logger.WARN, tag, String.format(msgWithTrFormat, "", tr));
	}

	public static void wtf(String tag, String msg) {
		Log.wtf(tag, msg);
		log(Logger.WTF, tag, msg);
	}

	public static void wtf(String tag, String msg, Throwable tr) {
		Log.wtf(tag, msg, tr);
		log(Logger.WTF, tag, String.format(msgWithTrFormat, msg, tr));
	}

	public static void wtf(String tag, Throwable tr) {
		Log.wtf(tag, tr);
		log(Logger.WTF, tag, String.format(msgWithTrFormat, "", tr));
	}

	/**
	 * Copy-on-write, so the loops in log(), flush() and removeAllLoggers() each work on a snapshot
	 * while other threads add or remove loggers.
	 */
	private static List<Logger> loggerList = new CopyOnWriteArrayList<Logger>();
	private static String logBaseDir;

	/**
	 * Volatile, so a change made on one thread is seen by logging calls on other threads.
	 */
	private static volatile boolean recordStackTrace = false;
	private static String msgWithTrFormat = "%s %s";
	private static String versionName;

	private static LogCrashHandler crashLogHandler;

	private static Context context;

	/**
	 * The context must be stored first, because initLogger passes it to the crash handler.
	 */
	public static void init(Context ctx) {
		context = ctx;
		initLogger(getVersionName(ctx));
	}

	/**
	 * The first result is cached for the life of the process, and later calls ignore their context
	 * argument; if the package is not found, or has no version name, the literal string "null" is
	 * returned.
	 */
	public static String getVersionName(Context context) {
		if (versionName == null) {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				versionName = pi.versionName == null ? "null" : pi.versionName;
			} catch (PackageManager.NameNotFoundException nnfe) {
				versionName = "null";
			}
		}
		return versionName;
	}

	public static List<String> getLogDirList() {
		List<String> ret = new ArrayList<String>();
		for (Logger logger : loggerList)
			ret.add(logger.getDir());
		return ret;
	}

	/**
	 * crashLogHandler is set only in initLogger, so calling this before init() throws a
	 * NullPointerException.
	 */
	public static String getCarshLogDir() {
		return crashLogHandler.getCrashLogSavePath();
	}

	public static String getLogBaseDir() {
		return logBaseDir;
	}

	public static void flush() { // 强制写日志
		for (Logger logger : loggerList)
			logger.flush();
	}

	public static void switchToNewLogFile() {
		for (Logger logger : loggerList)
			logger.switchToNewLogFile();
	}

	/**
	 * Crash logs go into a "crash_log" folder under the base directory returned by
	 * Util.createLogDir().
	 */
	private static void initLogger(String version) {
		logBaseDir = Util.createLogDir();
		crashLogHandler = LogCrashHandler.getInstance();
		String crashLogDir = logBaseDir + File.separator + "crash_log";
		crashLogHandler.setCrashLogSavePath(crashLogDir);
		crashLogHandler.init(context);
		crashLogHandler.setCrashDialog("软件出现了一点小问题~");
	}

	public static void addLogger(Logger logger) {
		loggerList.add(logger);
	}

	public static void addLoggerList(List<Logger> loggerList) {
		HLog.loggerList.addAll(loggerList);
	}

	/**
	 * Flushing first queues the logger's buffered events for writing, so they are not lost when it
	 * stops receiving new ones.
	 */
	public static void removeLogger(Logger logger) {
		logger.flush();
		loggerList.remove(logger);
	}

	/**
	 * Works through a snapshot of the list, so removing entries while the loop runs neither skips
	 * loggers nor throws.
	 */
	public static void removeAllLoggers() {
		for (Logger logger : loggerList)
			HLog.removeLogger(logger);
	}

	/**
	 * The Android Log call has already happened by the time this runs, so the early returns only
	 * skip the file loggers.
	 */
	private static void log(int level, String tag, String msg) {
		if (loggerList.size() == 0)
			return;
		Thread currThread = Thread.currentThread();
		if (currThread == null)
			return;
		if (!recordStackTrace) {
			for (Logger logger : loggerList)
				logger.log(tag, currThread.getName(), level, msg, null);
		} else {
			StackTraceElement[] stackTrace = Thread.currentThread()
					.getStackTrace();
			// If the stack is shorter than five frames, the event is sent to no logger at all.
			if (stackTrace != null && stackTrace.length >= 5) {
				// 第4层是调用HLog公共方法的位置
				StackTraceElement currTrace = stackTrace[4];
				for (Logger logger : loggerList)
					logger.log(tag, currThread.getName(), level, msg, currTrace);
			}
		}
	}

	public static void setRecordStackTrace(boolean record) {
		recordStackTrace = record;
	}

}
