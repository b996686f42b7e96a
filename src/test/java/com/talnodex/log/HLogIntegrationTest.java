/*
 * Robolectric tests that drive the static HLog API end to end and read the log files back. Each
 * test adds its own Logger in a fresh temporary folder, and file names are rebuilt from the logger
 * name, today's date and a sequence suffix. Because writes show up in the files later, every read
 * goes through waitForLines rather than checking at once. Shared static state (the logger list and
 * the stack-trace switch) is reset after each test.
 */
package com.talnodex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HLogIntegrationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The events are logged from this thread, so its name is expected inside the brackets of every
	 * written line.
	 */
	private final String thread = Thread.currentThread().getName();

	@After
	public void removeLoggers() {
		// HLog keeps static state, so both the stack-trace switch and the logger list must be
		// reset or they leak into the next test.
		HLog.setRecordStackTrace(false);
		HLog.removeAllLoggers();
	}

	/** Waits, bounded, until the file holds at least count lines, and returns them. */
	static List<String> waitForLines(File file, int count) throws Exception {
		// The wait is bounded at 500 polls of 20 ms, about ten seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			if (file.exists()) {
				List<String> lines = Files.readAllLines(file.toPath());
				if (lines.size() >= count)
					return lines;
			}
			Thread.sleep(20);
		}
		fail(file + " did not get " + count + " lines");
		// Never reached, because fail throws; the return only satisfies the compiler.
		return null;
	}

	private File logFile(String dir, String name, String sequence) {
		// The sequence is "" for the first file and then "_1", "_2" and so on.
		return new File(dir, name + "_" + Util.getDate() + sequence + ".log");
	}

	private Logger addLogger(String name, Filter filter) throws IOException {
		Logger logger = new Logger(filter, tmp.newFolder().getPath(), name);
		HLog.addLogger(logger);
		return logger;
	}

	private static void logViaHelper(String msg) {
		HLog.i("tag", msg);
	}

	@Test
	public void everyLevelAndFormReachesEveryLogger() throws Exception {
		// This event is logged before any logger exists, so it must not appear; the exact line
		// count below proves that.
		HLog.d("tag", "unregistered");
		Filter all = new Filter(null, null, Logger.VERBOSE, null, null);
		Logger first = new Logger(all, tmp.newFolder().getPath(), "a");
		Logger second = new Logger(all, tmp.newFolder().getPath(), "b");
		HLog.addLoggerList(Arrays.asList(first, second));
		IOException tr = new IOException("x");
		HLog.v("tag", "m");
		HLog.v("tag", "m", tr);
		HLog.d("tag", "m");
		HLog.d("tag", "m", tr);
		HLog.i("tag", "m");
		HLog.i("tag", "m", tr);
		HLog.w("tag", "m");
		HLog.w("tag", "m", tr);
		HLog.w("tag", tr);
		HLog.e("tag", "m");
		HLog.e("tag", "m", tr);
		HLog.wtf("tag", "m");
		HLog.wtf("tag", "m", tr);
		HLog.wtf("tag", tr);
		HLog.flush();
		// The forms that take only a Throwable leave the message empty, which gives the double
		// space before the exception text.
		String[] expected = { "VERBOSE tag m", "VERBOSE tag m java.io.IOException: x",
				"DEBUG tag m", "DEBUG tag m java.io.IOException: x", "INFO tag m",
				"INFO tag m java.io.IOException: x", "WARN tag m",
				"WARN tag m java.io.IOException: x", "WARN tag  java.io.IOException: x",
				"ERROR tag m", "ERROR tag m java.io.IOException: x", "WTF tag m",
				"WTF tag m java.io.IOException: x", "WTF tag  java.io.IOException: x" };
		for (Logger logger : Arrays.asList(first, second)) {
			List<String> lines = waitForLines(logFile(logger.getDir(), logger.getLoggerName(), ""),
					expected.length);
			assertEquals(expected.length, lines.size());
			for (int i = 0; i < expected.length; i++)
				assertTrue(lines.get(i), lines.get(i).matches(
						"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} \\[\\Q" + thread
								+ "\\E\\] \\Q" + expected[i] + "\\E"));
		}
	}

	@Test
	public void stackTraceNamesTheCallingCode() throws Exception {
		Logger logger = addLogger("trace", new Filter());
		HLog.setRecordStackTrace(true);
		logViaHelper("traced");
		// The Throwable's own line minus one is the logViaHelper call. The recorded location is
		// therefore the caller of the method that called HLog, not the HLog.i line inside the
		// helper.
		int line = new Throwable().getStackTrace()[0].getLineNumber() - 1;
		HLog.flush();
		String written = waitForLines(logFile(logger.getDir(), "trace", ""), 1).get(0);
		assertTrue(written, written.endsWith(
				"INFO tag traced     |" + HLogIntegrationTest.class.getName() + " L:" + line));
	}

	@Test
	public void eventsAreBufferedUntil256OrFlush() throws Exception {
		Logger logger = addLogger("buffer", new Filter());
		File file = logFile(logger.getDir(), "buffer", "");
		for (int i = 0; i < 257; i++)
			HLog.d("tag", "event " + i);
		// Without a flush, exactly 256 of the 257 events reach the file; the 257th appears only
		// after flush.
		assertEquals(256, waitForLines(file, 256).size());
		HLog.flush();
		List<String> lines = waitForLines(file, 257);
		assertTrue(lines.get(256).endsWith("event 256"));
	}

	@Test
	public void switchToNewLogFileSendsOnlyLaterEventsToTheNextFile() throws Exception {
		Logger logger = addLogger("switch", new Filter());
		for (int i = 0; i < 300; i++)
			HLog.d("tag", "before " + i);
		HLog.switchToNewLogFile();
		HLog.d("tag", "after");
		HLog.switchToNewLogFile();
		HLog.d("tag", "last");
		HLog.flush();
		// The newest file is awaited first. The earlier files are then read, each through its own
		// wait.
		List<String> first = waitForLines(logFile(logger.getDir(), "switch", "_2"), 1);
		assertTrue(first.get(0).endsWith("last"));
		List<String> before = waitForLines(logFile(logger.getDir(), "switch", ""), 300);
		assertEquals(300, before.size());
		assertTrue(before.get(299).endsWith("before 299"));
		List<String> after = waitForLines(logFile(logger.getDir(), "switch", "_1"), 1);
		assertEquals(1, after.size());
		assertTrue(after.get(0).endsWith("after"));
	}

	@Test
	public void aFileOver1MiBSendsLaterBatchesToTheNextNumber() throws Exception {
		Logger logger = addLogger("big", new Filter());
		File full = logFile(logger.getDir(), "big", "");
		// The file is filled to one byte over 1 MiB beforehand, so the next batch moves to "_1"
		// and the full file keeps its length unchanged.
		FileOutputStream out = new FileOutputStream(full);
		out.write(new byte[1024 * 1024 + 1]);
		out.close();
		HLog.d("tag", "next");
		HLog.flush();
		assertTrue(waitForLines(logFile(logger.getDir(), "big", "_1"), 1).get(0).endsWith("next"));
		assertEquals(1024 * 1024 + 1, full.length());
	}

	@Test
	public void aFailedWriteClosesTheFile() throws Exception {
		Logger logger = addLogger("full", new Filter());
		// The log file is a symlink to /dev/full, which makes every write fail on Linux. The
		// 20000-character message makes sure some bytes are actually written.
		Files.createSymbolicLink(logFile(logger.getDir(), "full", "").toPath(),
				new File("/dev/full").toPath());
		HLog.d("tag", new String(new char[20000]).replace('\0', 'x'));
		HLog.flush();
		boolean failed = false;
		for (int i = 0; i < 500 && !failed; i++) {
			Thread.sleep(20);
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Appender"))
				failed |= item.type == Log.ERROR;
		}
		assertTrue(failed);
		// No open descriptor in this process may still point at /dev/full after the error is
		// logged.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertTrue(!"/dev/full".equals(fd.getCanonicalPath()));
	}

	@Test
	public void loggersAreAddedListedAndRemovedWithTheirBufferFlushed() throws Exception {
		Logger kept = addLogger("kept", new Filter());
		Logger removed = addLogger("removed", new Filter());
		assertEquals(Arrays.asList(kept.getDir(), removed.getDir()), HLog.getLogDirList());
		HLog.d("tag", "buffered");
		// Removing a logger writes out its buffered event, so "buffered" reaches the removed
		// logger's file without any flush call.
		HLog.removeLogger(removed);
		assertEquals(Arrays.asList(kept.getDir()), HLog.getLogDirList());
		assertTrue(waitForLines(logFile(removed.getDir(), "removed", ""), 1).get(0)
				.endsWith("buffered"));
		HLog.d("tag", "only kept");
		HLog.removeAllLoggers();
		assertTrue(HLog.getLogDirList().isEmpty());
		// removeAllLoggers also writes out what is buffered, giving the kept logger both events.
		assertEquals(2, waitForLines(logFile(kept.getDir(), "kept", ""), 2).size());
	}

	@Test
	public void initSetsUpVersionAndFolders() {
		Context context = RuntimeEnvironment.getApplication();
		HLog.init(context);
		// Under Robolectric the version name comes back as the text "null".
		assertEquals("null", HLog.getVersionName(context));
		assertTrue(new File(HLog.getLogBaseDir()).isDirectory());
		assertEquals(HLog.getLogBaseDir() + File.separator + "crash_log", HLog.getCarshLogDir());
	}

	@Test
	public void hLogTestHelpersWriteOnlyTestHlogLines() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		HLog.init(context);
		HLogTest.setUp(context);
		HLog.d("test", "other tag");
		HLogTest.generateTestLogFile(10);
		File file = new File(HLog.getLogBaseDir() + "/test_hlog", "test_hlog_"
				+ HLog.getVersionName(context) + "_" + Util.getDate() + ".log");
		// The event with the "other tag" tag must not reach this file: every one of the 13 lines
		// carries the test_hlog tag.
		List<String> lines = waitForLines(file, 13);
		assertEquals(13, lines.size());
		for (String line : lines)
			assertTrue(line, line.contains(" DEBUG test_hlog "));
		HLogTest.tearDown();
		assertTrue(HLog.getLogDirList().isEmpty());
	}
}
