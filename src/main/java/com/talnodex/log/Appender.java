package com.talnodex.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Buffers events in memory and writes them in batches to per-date files under dir. One background
 * thread does every file write, in the order the batches were queued.
 */
class Appender {
	private static final String TAG = "Appender";
	private static final String suffix = ".log";
	private String dir;
	private String loggerName;
	private static final int MAX_FILE_SIZE = 1024 * 1024;
	private int sequence;
	private String lastDateString;
	private List<LoggingEvent> logList = Collections
			.synchronizedList(new ArrayList<LoggingEvent>());
	private static final int MAX_LOG_LIST_SIZE = 256;

	public Appender(String dir, String loggerName) {
		this.dir = dir;
		File logDir = new File(dir);
		if (!logDir.exists())
			logDir.mkdir();
		this.loggerName = loggerName;
		sequence = 0;
	}

	public void addLoggingEvent(LoggingEvent loggingEvent) {
		boolean needSaveToFile = false;
		List<LoggingEvent> lastLogList = null;
		synchronized (this) {
			// At 256 buffered events the full list is handed off and a new one put in its place.
			// The swap and the add are under the lock, so each full list is taken by exactly one
			// caller and no event is added to a list already handed off for writing.
			needSaveToFile = logList.size() >= MAX_LOG_LIST_SIZE;
			if (needSaveToFile) {
				lastLogList = logList;
				switchToNewLogList();
			}
			logList.add(loggingEvent);
		}
		if (needSaveToFile) {
			saveLogInNewThread(lastLogList);
		}
	}

	public String getDir() {
		return dir;
	}

	/**
	 * Swaps in an empty list and queues the old one for writing. An empty buffer queues nothing.
	 */
	public synchronized void flush() {
		List<LoggingEvent> lastLogList = logList;
		switchToNewLogList();
		if (lastLogList.size() == 0)
			return;
		saveLogInNewThread(lastLogList);
	}

	/**
	 * Pending events are queued first, then the sequence moves on by one, so later writes go to
	 * the next numbered file. The move is queued on the writer thread after the pending batch,
	 * so that batch still goes to the file that was current.
	 */
	public synchronized void switchToNewFile() {
		flush();
		singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				++sequence;
			}
		});
	}

	private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

	/**
	 * A single-thread executor writes batches one at a time and never interleaves two of them in a
	 * file.
	 */
	private void saveLogInNewThread(final List<LoggingEvent> logListToSave) {
		singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				saveToFile(logListToSave); // 线程耗时
				// The batch is emptied after the attempt, including when saveToFile logged an
				// IOException, so failed events are dropped.
				logListToSave.clear();
			}
		});
	}

	private void saveToFile(List<LoggingEvent> logListToSave) {
		if (logListToSave.size() == 0) {
			Log.i(TAG, "没有需要保存的日志项");
			return;
		}
		try {
			String logFullName = getCurrentLogFileFullName();
			try (FileOutputStream out = new FileOutputStream(logFullName, true);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out))) {
				for (LoggingEvent log : logListToSave) {
					bw.write(log.toString());
					bw.newLine();
				}
			}
			Log.i(TAG, "保存" + logListToSave.size() + "条日志到文件" + logFullName);
		} catch (IOException ioe) {
			Log.e(TAG, "保存日志文件时发生异常", ioe);
		}
	}

	/**
	 * Sequence 0 gives dir/loggerName_<date>.log and sequence 2 gives dir/loggerName_<date>_2.log.
	 * A date change since the last call resets sequence to 0.
	 */
	private String getLogFileFullName() {
		String dateString = Util.getDate();
		if ((lastDateString != null) && !lastDateString.equals(dateString))
			sequence = 0; // 获得新的日期字符串，置0
		String fileName = dir + File.separator + loggerName + "_" + dateString;
		String fileFullName = null;
		if (sequence == 0)
			fileFullName = fileName + suffix;
		else
			fileFullName = fileName + "_" + sequence + suffix;
		lastDateString = dateString;
		return fileFullName;
	}

	private String getCurrentLogFileFullName() {
		// 尝试打开file是否已经存在，存在则尝试下一个
		String logFullName = getLogFileFullName();
		File file = new File(logFullName);
		// Moves to the next sequence while the file is over MAX_FILE_SIZE (1 MiB). The loop stops
		// at sequence 1000, so that file may grow past the limit.
		while (file.exists() && file.length() > MAX_FILE_SIZE && sequence < 1000) {
			++sequence;
			logFullName = getLogFileFullName();
			file = new File(logFullName);
		}
		return logFullName;
	}

	private void switchToNewLogList() {
		logList = Collections.synchronizedList(new ArrayList<LoggingEvent>());
	}
}
