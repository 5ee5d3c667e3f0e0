// Stand-in for Firebase JobDispatcher's driver type (com.firebase.jobdispatcher), which the registry
// does not serve: the part that hands a job to the system's scheduler.
package com.firebase.jobdispatcher;

public interface Driver {

    /** Returns 0 when the job was handed over. */
    int schedule(Job job);
}
