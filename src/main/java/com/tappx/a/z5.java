/*
 * Holds an h queue, a Handler, an m6 store and an f2 dispatcher, and wraps each vo2 request in a
 * new j that shares all four.
 */
package com.tappx.a;

import android.os.Handler;
import android.os.Looper;

import unnamed.vo2;

public class z5 {
    private final h queue;
    private final Handler mainHandler;
    private final m6 store;
    private final f2 dispatcher;

    public z5(h queue, Handler mainHandler, m6 store, f2 dispatcher) {
        this.queue = queue;
        this.mainHandler = mainHandler;
        this.store = store;
        this.dispatcher = dispatcher;
    }

    public j a(vo2 request) {
        return new j(request, this.queue, this.store, this.dispatcher, this.mainHandler);
    }

    /**
     * This shorter constructor supplies a Handler bound to the main looper.
     */
    public z5(h queue, m6 store, f2 dispatcher) {
        this(queue, new Handler(Looper.getMainLooper()), store, dispatcher);
    }
}
