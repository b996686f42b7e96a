/*
 * Checks the whole crash path: a thread throws, and the test then looks for the saved file, the
 * Toast text and the hand-on to the handler that was the default before. A recording handler is
 * installed first, so that init captures it as the one to hand on to. Calling init twice checks
 * that the second call keeps that handler; otherwise the crash handler would hand the exception
 * back to itself.
 */
package com.talnodex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogCrashHandlerTest {
	@Test
	public void uncaughtExceptionIsSavedShownAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final AtomicReference<Throwable> received = new AtomicReference<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> received.set(ex));
		try {
			Context context = RuntimeEnvironment.getApplication();
			HLog.init(context);
			HLog.init(context);
			// The cause is included so the file must also hold the "Caused by" section.
			final RuntimeException crash = new RuntimeException("boom",
					new IllegalStateException("cause"));
			Thread crasher = new Thread(() -> {
				throw crash;
			}, "crasher");
			crasher.start();
			// The bound leaves room for the handler's three-second Toast sleep.
			crasher.join(20000);
			assertSame(crash, received.get());
			File[] files = new File(HLog.getCarshLogDir()).listFiles();
			assertEquals(1, files.length);
			String text = new String(Files.readAllBytes(files[0].toPath()));
			assertTrue(text, text.contains("crasher"));
			assertTrue(text, text.contains("java.lang.RuntimeException: boom"));
			assertTrue(text, text.contains("Caused by: java.lang.IllegalStateException: cause"));
			// The file must name the frames of this test class, where the lambda threw.
			assertTrue(text, text.contains("at " + getClass().getName()));
			assertEquals("软件出现了一点小问题~", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restores the JVM-wide default handler so later tests do not inherit the crash
			// handler.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
