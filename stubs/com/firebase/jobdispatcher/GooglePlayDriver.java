// Stand-in for Firebase JobDispatcher's Google Play driver (com.firebase.jobdispatcher), which the
// registry does not serve. Google Play services, which would run the job later, are not on this host:
// the job runs now, its JobService started with the action Play's scheduler uses
// (com.firebase.jobdispatcher.ACTION_EXECUTE) and the job's tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public final class GooglePlayDriver implements Driver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(ACTION_EXECUTE).setClassName(context, job.getService())
                .putExtra(EXTRA_TAG, job.getTag());
        return context.startService(intent) != null ? 0 : 1;
    }
}
