// Stand-in for Firebase JobDispatcher's job parameters (com.firebase.jobdispatcher), which the registry
// does not serve: only the job's tag.
package com.firebase.jobdispatcher;

public interface JobParameters {

    String getTag();
}
