/*
 * Builds SlideShowApplication by hand on the host's base context and runs onCreate under a chosen
 * pid. That pid belongs to a real child process whose command line carries the wanted name. One
 * test uses the package name and expects the notification channel, CrashHandler and rate flag; the
 * other uses a different name and expects none of them. setUp and tearDown save and restore the
 * static state the set-up changes.
 */
package org.ixvoro.slideshow.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.ixvoro.rate.RatePrefs;
import org.ixvoro.sys.util.CrashHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The application's main-process set-up (the "save" notification channel, the crash handler, the
 * rate flag, the online loads) runs only in the process named after the package, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideShowApplicationTest {
    /**
     * The default handler before each test, restored afterwards because onCreate may install
     * CrashHandler process-wide.
     */
    private Thread.UncaughtExceptionHandler handler;
    private Process named;

    @Before
    public void setUp() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // rateFlag is static, so it is cleared here to keep one test's value from reaching the
        // next.
        RatePrefs.rateFlag = false;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        if (named != null) {
            // The cat child waits on stdin with no end, so it has to be killed.
            named.destroy();
        }
    }

    /** A process whose command line is exactly the name, as a device names the app's process. */
    private long processNamed(String name) throws Exception {
        // exec -a sets cat's argv[0] to $0, which bash takes from the first argument after the
        // script, the name. /proc cmdline is the NUL-separated argv, so it equals the name plus
        // one NUL only once the exec has happened.
        named = new ProcessBuilder("bash", "-c", "exec -a \"$0\" cat", name).start();
        // Polls up to 200 times at 10 ms, about 2 s, because bash's own command line shows until
        // exec replaces it.
        for (int i = 0; i < 200; i++) {
            String cmdline = new String(Files.readAllBytes(Paths.get("/proc/" + named.pid() + "/cmdline")),
                    StandardCharsets.UTF_8);
            if (cmdline.equals(name + "\0")) {
                return named.pid();
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("no process named " + name);
    }

    private static SlideShowApplication create() {
        Application host = RuntimeEnvironment.getApplication();
        SlideShowApplication app = new SlideShowApplication();
        // attachBaseContext before onCreate gives the new instance a working context, as the
        // framework does when it creates an application.
        app.attachBaseContext(host.getBaseContext());
        app.onCreate();
        return app;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void mainProcessRunsTheSetUp() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // ShadowProcess.setPid makes Process.myPid return the child's pid, so code asking about
        // its own process gets the one whose command line is the package name.
        ShadowProcess.setPid((int) processNamed(packageName));

        SlideShowApplication app = create();

        assertEquals(packageName, SlideShowApplication.getProcessName());
        assertNotNull(notifications().getNotificationChannel(SlideShowApplication.notificationChannelId));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue("nothing stored the version yet", RatePrefs.rateFlag);
        assertEquals(app.getApplicationContext(), SlideShowApplication.getAppContext());
    }

    @Test
    public void otherProcessSkipsTheSetUp() throws Exception {
        // A name other than the package name, so none of the main-process set-up may run.
        ShadowProcess.setPid((int) processNamed("beauty.musicvideo.videoeditor.videoshow:convert"));

        create();

        assertNull(notifications().getNotificationChannel(SlideShowApplication.notificationChannelId));
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertFalse(RatePrefs.rateFlag);
    }
}
