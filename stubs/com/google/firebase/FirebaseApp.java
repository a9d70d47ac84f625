// Stand-in for com.google.firebase.FirebaseApp (Firebase core, not served here). It holds the
// application context that the other Firebase stand-ins (Messaging, Remote Config) work with.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * The default Firebase app of the process.
 */
public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Initialises the default app, or returns it when the same application already did. A new
     * Application (the host starts one per run) gets a new default app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the default app here, while Firebase keeps the
        // first one for the process.
        if (defaultApp == null || defaultApp.applicationContext != app) {
            defaultApp = new FirebaseApp(app);
            Log.i(TAG, "Default FirebaseApp initialized for " + app.getPackageName());
        }
        return defaultApp;
    }

    /**
     * @throws IllegalStateException when initializeApp has not run in this process
     */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
