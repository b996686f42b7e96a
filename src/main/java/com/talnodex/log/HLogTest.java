/*
 * Manual test helpers that drive HLog and time it, rather than a test-runner suite. setUp
 * registers a logger that only accepts tag "test_hlog". generateTestLogFile then writes events to
 * it and flushes, and tearDown removes it. HLog.init should already have run, so the base
 * directory and version name are available.
 */
package com.talnodex.log;

import android.content.Context;

import java.io.File;

public class HLogTest {
	private static void testLogTimeWithStack(boolean withStack) {
		long curr = System.currentTimeMillis();
		long duration;
		int times = 100;
		for (int i = 0; i < times; i++)
			HLog.d("test", "启动的时候，1. 发送crash报告，并记录是否已经发过。2.根据配置（是否下发到终端？）发送详细日志 ");
		duration = System.currentTimeMillis() - curr;
		HLog.d("test_log_perf", " total time=" + duration);
		HLog.d("test_log_perf", " per time=" + (1.0 * duration) / times);
	}

	private static Logger testLogger = null;

	/**
	 * The log folder is named after the tag, while the file prefix also carries the app version,
	 * for example "test_hlog_1.0" when the version is "1.0".
	 */
	public static void setUp(Context context) {
		String dir = HLog.getLogBaseDir();
		String version = HLog.getVersionName(context);
		String[] tags = { "test_hlog" };
		Filter filter = new Filter(tags, null, Logger.DEBUG, null, null);
		String loggerName = "test_hlog";
		String logDir = dir + File.separator + loggerName;
		testLogger = new Logger(filter, logDir, loggerName + "_" + version);
		HLog.addLogger(testLogger);
	}

	/**
	 * The timing covers only the calls that queue events, because file writes happen on the
	 * appender's writer thread.
	 */
	public static void generateTestLogFile(int times) {
		long curr = System.currentTimeMillis();
		for (int i = 0; i < times; i++) {
			if (i % 2 == 0)
				HLog.d("test_hlog", "启动的时候，1. 发送crash报告，并记录是否已经发过。2.根据配置（是否下发到终端？）发送详细日志 ");
			else
				HLog.d("test_hlog", "记录是否已经发过。2.根据配置（是否下发到终端？）发送详细日志" + i);
		}
		long duration = System.currentTimeMillis() - curr;
		HLog.d("test_hlog", " total miliseconds=" + duration);
		HLog.d("test_hlog", "times=" + times);
		HLog.d("test_hlog", " miliseconds per time=" + (1.0 * duration) / times);
		HLog.flush();
	}

	public static void tearDown() {
		if (testLogger != null) {
			HLog.removeLogger(testLogger);
			testLogger = null;
		}
	}

	/**
	 * Five threads each log 10,000 events plus three timing lines and then flush, so about 50,015
	 * events go to a single appender buffer at the same time.
	 */
	public static void testMultiThread(final Context context) {
		setUp(context);
		for (int i = 0; i < 5; i++) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					generateTestLogFile(10000);
				}
			}).start();
		}
	}
}
