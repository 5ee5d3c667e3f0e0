/*
 * Checks that CrashHandler.init installs a CrashHandler as the default uncaught exception handler.
 * On an uncaught exception that handler writes the stack trace under files/crash and then calls
 * the handler that was installed before it. The test installs a recording handler first and
 * restores the original default in finally.
 */
package org.ixvoro.sys.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void writesTheTraceToFilesCrashThenHandsOverToThePreviousHandler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final Throwable[] handed = new Throwable[1];
        // Kept so that the finally block restores the JVM-wide handler for the other tests.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler that CrashHandler must chain to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        try {
            CrashHandler.init(context);
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof CrashHandler);

            IllegalStateException boom = new IllegalStateException("boom");
            // The handler is called directly, so no thread actually dies.
            installed.uncaughtException(Thread.currentThread(), boom);

            assertSame(boom, handed[0]);
            File[] logs = new File(context.getFilesDir(), "crash").listFiles();
            // Exactly one log file, named crash_<digits>.txt.
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().matches("crash_\\d+\\.txt"));
            String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
