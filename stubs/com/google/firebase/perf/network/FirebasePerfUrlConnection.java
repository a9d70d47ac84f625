// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance
// Monitoring, not served here): returns the connection unchanged.
package com.google.firebase.perf.network;

import java.io.IOException;

/**
 * Wraps URL connections (the real one returns a measuring wrapper).
 */
public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    /**
     * Returns the given URLConnection.
     */
    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
