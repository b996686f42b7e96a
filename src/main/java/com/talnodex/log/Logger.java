/*
 * Joins one Filter with one Appender: each event that passes the filter becomes a LoggingEvent and
 * is buffered for a log file in its own directory. The level constants are shared with HLog and
 * Filter.
 */
package com.talnodex.log;

public class Logger {
	/**
	 * The values run from 0 to 5 in this order, because LoggingEvent uses the level as an index
	 * into its levelStrings names.
	 */
	public static final int VERBOSE = 0;
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;
	public static final int WTF = 5;

	private Filter filter;
	private Appender appender;
	private String loggerName;

	public Logger(Filter filter, String logDir, String loggerName) {
		super();
		this.filter = filter;
		this.loggerName = loggerName;
		appender = new Appender(logDir, loggerName);
	}

	/**
	 * The stack frame is given only when HLog records stack traces; otherwise className is null
	 * and the filter skips its class and package check.
	 */
	public void log(String tag, String threadName, int level, String msg,
			StackTraceElement stackTrace) {
		String className = stackTrace == null ? null : stackTrace
				.getClassName();
		if (!filter.accept(tag, msg, level, className))
			return;
		LoggingEvent loggingEvent = new LoggingEvent(threadName, level, tag,
				msg, stackTrace);
		appender.addLoggingEvent(loggingEvent);
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void flush() {
		appender.flush();
	}

	public void switchToNewLogFile() {
		appender.switchToNewFile();
	}

	public String getDir() {
		return appender.getDir();
	}

	@Override
	public String toString() {
		return "Logger [filter=" + filter + ", appender=" + appender
				+ ", loggerName=" + loggerName + "]";
	}
}
