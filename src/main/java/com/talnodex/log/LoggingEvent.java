/*
 * Holds one log record and turns it into a single text line when the appender writes it to a file.
 * The timestamp is taken when the event is created, so a record keeps the time it was logged, not
 * the later time it was written.
 */
package com.talnodex.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LoggingEvent {
	private int level;
	private String tag;
	private String message;
	private Date date;
	private String threadName;
	private StackTraceElement stackTrace;

	public LoggingEvent(String threadName, int level, String tag,
			String message, StackTraceElement stackTrace) {
		super();
		this.threadName = threadName;
		// Taken at creation, so the events in a batch keep their own logging times even though
		// they are written together.
		this.date = new Date();
		this.level = level;
		this.tag = tag;
		this.message = message;
		this.stackTrace = stackTrace;
	}

	@Override
	public String toString() {
		String dateString = formatter.format(date);
		// Without a frame the line is "time [thread] LEVEL tag message"; with one, five spaces and
		// "|Class L:n" are added after it.
		return stackTrace != null ? String.format(formatWithTrace,
				dateString, threadName, levelStrings[level], tag, message,
				stackTrace.getClassName(), stackTrace.getLineNumber())
				: String.format(formatWithoutTrace, dateString, threadName,
						levelStrings[level], tag, message);
	}

	private static String formatWithTrace = "%s [%s] %s %s %s     |%s L:%d";
	private static String formatWithoutTrace = "%s [%s] %s %s %s";
	private static SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault()); // 线程不安全,Log不一定非要保证
	/**
	 * Indexed by level, so any level outside 0 to 5 throws an ArrayIndexOutOfBoundsException here.
	 */
	private static String[] levelStrings = { "VERBOSE", "DEBUG", "INFO", "WARN",
			"ERROR", "WTF" };
}
