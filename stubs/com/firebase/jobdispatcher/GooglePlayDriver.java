// Stand-in for Firebase JobDispatcher's Google Play driver (com.firebase.jobdispatcher), which the
// registry does not serve: it does nothing; Google Play services are not reached here.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver implements Driver {

    public GooglePlayDriver(Context context) {
    }
}
