// Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring, not served
// here): measures the time between start and stop and writes it to the log (android.util.Log, tag
// "FirebasePerformance").
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * A named span of time in the app.
 */
public class Trace {
    private static final String TAG = "FirebasePerformance";

    private final String name;
    private long startMillis = -1;
    private long stopMillis = -1;

    private Trace(String name) {
        this.name = name;
    }

    public static Trace create(String name) {
        return new Trace(name);
    }

    /** Starts the trace; a second start is ignored with a warning. */
    public synchronized void start() {
        if (startMillis >= 0) {
            Log.w(TAG, "Trace '" + name + "' has already started, should not start again!");
            return;
        }
        startMillis = SystemClock.elapsedRealtime();
    }

    /** Stops the trace and logs its duration; a stop without start, or a second stop, is ignored. */
    public synchronized void stop() {
        if (startMillis < 0) {
            Log.w(TAG, "Trace '" + name + "' has not been started so unable to stop!");
            return;
        }
        if (stopMillis >= 0) {
            Log.w(TAG, "Trace '" + name + "' has already stopped, should not stop again!");
            return;
        }
        stopMillis = SystemClock.elapsedRealtime();
        Log.d(TAG, "Trace '" + name + "' took " + (stopMillis - startMillis) + " ms");
    }
}
