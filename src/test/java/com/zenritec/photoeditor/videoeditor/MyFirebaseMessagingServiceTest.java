/*
 * Runs MyFirebaseMessagingService under Robolectric with a push intent built the way the messaging
 * library delivers it, then checks which service, if any, it starts. The first test takes the
 * started job intent from the application's shadow, starts MyJobService with that same intent, and
 * checks the log entries both services write. The second test checks that a message with only
 * notification keys starts nothing. setUp clears ShadowLog before each test, so each log check
 * sees only that test's entries.
 */
package com.zenritec.photoeditor.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * A push message as the messaging library hands it to the service: a data message schedules
 * MyJobService through the JobDispatcher, and the job runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
    }

    /**
     * The base push intent each test extends; the putExtra calls chained onto it add to this same
     * Intent.
     */
    private static Intent message() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234567890");
    }

    @Test
    public void dataMessageSchedulesTheJobWhichRuns() {
        // "promo" is the data key that makes this a data message, and gcm.n.body adds a
        // notification body that the service logs.
        Intent push = message().putExtra("promo", "themes").putExtra("gcm.n.body", "New themes");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        Intent job = shadowOf(app).getNextStartedService();
        assertNotNull("a data message schedules a job", job);
        assertEquals("com.firebase.jobdispatcher.ACTION_EXECUTE", job.getAction());
        assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
        assertEquals("my-job-tag", job.getStringExtra("tag"));

        // Starting the job service with the intent the dispatcher issued makes the job run inside
        // this test.
        ServiceController<MyJobService> controller = Robolectric.buildService(MyJobService.class, job).create();
        controller.startCommand(0, 1);
        boolean ran = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyJobService")) {
            // The |= keeps ran true once any DEBUG entry mentions the job, whatever entries come
            // after it.
            ran |= item.type == Log.DEBUG && item.msg.contains("scheduled job");
        }
        assertTrue("the job runs", ran);
        // onStartJob reports no work left, so the job is finished and its service stops
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        boolean bodyLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMsgService")) {
            bodyLogged |= item.msg.equals("Message Notification Body: New themes");
        }
        assertTrue(bodyLogged);
    }

    @Test
    public void notificationOnlyMessageSchedulesNothing() {
        // Only gcm.n. and google. keys, with no data key, so there is no payload to schedule a job
        // for.
        Intent push = message().putExtra("gcm.n.body", "Hello").putExtra("google.message_id", "0:1");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        assertNull(shadowOf(app).getNextStartedService());
    }
}
