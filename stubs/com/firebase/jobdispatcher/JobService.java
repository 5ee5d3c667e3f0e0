// Stand-in for Firebase JobDispatcher's JobService (com.firebase.jobdispatcher), which the registry does
// not serve: an abstract Service that is never bound or started by the dispatcher here.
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
}
