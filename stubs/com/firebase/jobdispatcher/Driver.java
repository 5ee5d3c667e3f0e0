// Stand-in for Firebase JobDispatcher's driver type (com.firebase.jobdispatcher), which the registry
// does not serve: only the type FirebaseJobDispatcher is built with; nothing is driven here.
package com.firebase.jobdispatcher;

public interface Driver {
}
