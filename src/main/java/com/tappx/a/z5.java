package com.tappx.a;

import android.os.Handler;
import android.os.Looper;

import unnamed.vo2;

public class z5 {
    private final h a;
    private final Handler b;
    private final m6 c;
    private final f2 d;

    public z5(h queue, Handler mainHandler, m6 store, f2 dispatcher) {
        this.a = queue;
        this.b = mainHandler;
        this.c = store;
        this.d = dispatcher;
    }

    public j a(vo2 request) {
        // Each call creates a new j that shares this factory's queue, store, dispatcher and
        // handler.
        return new j(request, this.a, this.c, this.d, this.b);
    }

    public z5(h queue, m6 store, f2 dispatcher) {
        // By default, callbacks are posted to the main thread.
        this(queue, new Handler(Looper.getMainLooper()), store, dispatcher);
    }
}
