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
    private final String name;
    private long startMillis;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        // A trace that was never started logs the time since boot here; Firebase refuses to stop
        // it.
        Log.d("FirebasePerformance", "Trace '" + name + "' took " + (SystemClock.elapsedRealtime() - startMillis) + " ms");
    }
}
