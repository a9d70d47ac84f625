// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient (Firebase Performance
// Monitoring, not served here): hands each call to OkHttp unchanged.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Runs OkHttp calls (the real one also measures them).
 */
public class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
