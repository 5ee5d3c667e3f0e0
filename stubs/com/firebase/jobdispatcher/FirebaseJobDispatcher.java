// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which the registry does not serve:
// builds jobs and hands them to its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Returns 0, the success result code, when the driver took the job. */
    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
