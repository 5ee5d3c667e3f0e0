// Stand-in for Firebase JobDispatcher's job parameters (com.firebase.jobdispatcher), which the registry
// does not serve: the job's service and tag.
package com.firebase.jobdispatcher;

public interface JobParameters {

    String getService();

    String getTag();
}
