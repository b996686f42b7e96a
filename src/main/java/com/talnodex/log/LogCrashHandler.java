/*
 * Builds the crash file from the thread name, the version name and the full stack trace, then
 * shows the Toast and waits before handing on, so both happen before the earlier handler gets the
 * exception. The class is a single shared instance, and its fields are only read when a crash
 * arrives. The save path, the Toast text and the Context must therefore be set before the first
 * crash: saveCrashLog builds its folder from crashLogSavePath, and the Toast uses the context and
 * crashDialog.
 */
package com.talnodex.log;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The default uncaught-exception handler set up by HLog.init: writes each crash to a file in the
 * crash folder, shows the crash text as a Toast, then hands the exception on to the handler that
 * was the default before.
 */
class LogCrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "LogCrashHandler";
	/**
	 * How long the crashing thread sleeps after starting the Toast thread, giving the Toast time
	 * to appear before the exception is handed on.
	 */
	private static final long TOAST_SHOW_MILLIS = 3000;
	private static final LogCrashHandler instance = new LogCrashHandler();

	private Context context;
	private String crashLogSavePath;
	private String crashDialog;
	/**
	 * The handler that was the default when init first ran. It may be null, and then the exception
	 * goes no further than this class.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private LogCrashHandler() {
	}

	public static LogCrashHandler getInstance() {
		return instance;
	}

	public void setCrashLogSavePath(String crashLogSavePath) {
		this.crashLogSavePath = crashLogSavePath;
	}

	public String getCrashLogSavePath() {
		return crashLogSavePath;
	}

	public void setCrashDialog(String crashDialog) {
		this.crashDialog = crashDialog;
	}

	public void init(Context context) {
		this.context = context;
		// A second init keeps the handler found by the first, so this never becomes its own.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The file is written first, so a failing Toast or hand-on never costs the crash record.
		saveCrashLog(thread, ex);
		showCrashDialog();
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}

	private void saveCrashLog(Thread thread, Throwable ex) {
		// The folder is made on demand, because the crash may be the first thing ever written
		// there.
		File dir = new File(crashLogSavePath);
		if (!dir.exists())
			dir.mkdirs();
		Date now = new Date();
		// The timestamp goes down to the millisecond, so two crashes in the same second still get
		// separate files; Locale.US keeps the digits ASCII on any device language.
		String fileName = "crash_"
				+ new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(now) + ".log";
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, fileName)));
			pw.println("time: "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US).format(now));
			pw.println("version: " + HLog.getVersionName(context));
			pw.println("thread: " + thread.getName());
			// printStackTrace writes the exception line, its frames and every "Caused by" chain
			// into the same file.
			ex.printStackTrace(pw);
			pw.close();
		} catch (IOException ioe) {
			// The write error is only logged, so the Toast and the hand-on still run.
			Log.e(TAG, "保存崩溃日志时发生异常", ioe);
		}
	}

	/**
	 * The crashing thread may be the main one, whose loop has ended, so the Toast gets a new
	 * thread with its own Looper.
	 */
	private void showCrashDialog() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, crashDialog, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		try {
			Thread.sleep(TOAST_SHOW_MILLIS);
		} catch (InterruptedException ie) {
			// Restores the interrupt flag that the sleep cleared, so the handler called next can
			// still see it.
			Thread.currentThread().interrupt();
		}
	}
}
