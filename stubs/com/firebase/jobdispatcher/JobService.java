// Stand-in for Firebase JobDispatcher's JobService (com.firebase.jobdispatcher), which the registry does
// not serve: a start with ACTION_EXECUTE (see GooglePlayDriver) runs the job through onStartJob; a job
// that reports no more work to do (false) is finished, and the service stops.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            Job job = new Job.Builder().setServiceName(getClass().getName())
                    .setTag(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG)).build();
            if (!onStartJob(job)) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }
}
