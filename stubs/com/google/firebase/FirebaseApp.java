// Stand-in for the Firebase core app object (com.google.firebase), which the registry does not serve:
// it only holds the application Context, set by initializeApp or by FirebaseAnalytics.getInstance(Context),
// so that FirebaseRemoteConfig.getInstance(), which takes no Context, can read its defaults resource.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context context) {
        this.applicationContext = context;
    }

    /** The first call wins; later calls return the app already made. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
