/*
 * Saves the thread name and stack trace of each uncaught exception to a file named by the current
 * millis. It then passes the exception on to the default handler that init found installed. A
 * second call to init wraps the first handler, so each crash is written twice.
 */
package org.ixvoro.sys.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to files/crash/crash_&lt;millis&gt;.txt, then
 * hands the exception to the handler that was installed before, so the app still stops as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final File crashDir;
    private final Thread.UncaughtExceptionHandler previous;

    CrashHandler(File crashDir, Thread.UncaughtExceptionHandler previous) {
        this.crashDir = crashDir;
        this.previous = previous;
    }

    public static void init(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "crash");
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(dir, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            crashDir.mkdirs();
            PrintWriter writer = new PrintWriter(new FileWriter(
                    new File(crashDir, "crash_" + System.currentTimeMillis() + ".txt")));
            try {
                writer.println("thread: " + thread.getName());
                ex.printStackTrace(writer);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            Log.e("CrashHandler", "cannot write crash log", e);
        }
        // The previous handler runs last, after the file is closed, since it may end the process.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
