/*
 * Handles incoming push messages: it logs the sender, schedules a one-off MyJobService job when
 * the message carries a data payload, and logs the notification body when a notification part is
 * present. The three IVideoEidtor methods are empty.
 */
package com.zenritec.photoeditor.videoeditor;

import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenritec.photoeditor.useless.IVideoEidtor;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements IVideoEidtor {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void ivac() {
    }

    @Override
    public void ivab() {
    }

    @Override
    public void ivea() {
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only messages with data entries schedule work; a notification-only message is just
        // logged.
        if (remoteMessage.getData().size() > 0) {
            scheduleJob();
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // A new dispatcher is created per message, and each job targets MyJobService under the
        // same tag.
        dispatcher.schedule(dispatcher.newJobBuilder().setService(MyJobService.class).setTag("my-job-tag").build());
    }
}
