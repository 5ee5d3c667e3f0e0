/*
 * Job started by the dispatcher when a data message arrives; onStartJob only logs and returns
 * false, so the job counts as finished as soon as it starts.
 */
package com.zenritec.photoeditor.videoeditor;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.zenritec.photoeditor.useless.IVideoEidtor;

public class MyJobService extends JobService implements IVideoEidtor {
    private static final String TAG = "MyJobService";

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
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to retry the job if it is stopped.
        return false;
    }
}
