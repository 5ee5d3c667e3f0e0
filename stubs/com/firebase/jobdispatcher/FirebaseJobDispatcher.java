// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which the registry does not serve:
// schedule() only keeps the Job in this dispatcher and reports success; no job is ever run.
package com.firebase.jobdispatcher;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseJobDispatcher {
    private final List<Job> scheduledJobs = new ArrayList<>();

    public FirebaseJobDispatcher(Driver driver) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Returns 0, the success result code. */
    public int schedule(Job job) {
        synchronized (scheduledJobs) {
            scheduledJobs.add(job);
        }
        return 0;
    }
}
