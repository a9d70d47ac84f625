package com.tappx.a;

import android.content.Context;

import unnamed.zm2;

/**
 * Process-wide holder that builds the ca and x9 instances through a8 factories.
 */
public class y9 {
    private static volatile y9 d = null;
    private final Context a;
    private final a8 b;
    private final a8 c;

    private y9(Context context) {
        this.a = context;
        this.b = new a8(new a8.a() {
            @Override
            public ca a() {
                return new da(
                        y9.this.b(),
                        y9.this.e()
                );
            }
        });
        this.c = new a8(new a8.a() {
            @Override
            public x9 a() {
                // The x9 is built from the ca supplied by factory b, not from a new da.
                return new x9(
                        (ca) y9.this.b.a(),
                        new zm2(),
                        y9.this.c(),
                        y9.this.f()
                );
            }
        });
    }

    private z9 e() {
        return new z9();
    }

    private ea f() {
        return new ea(
                a().g(), a().y(),
                a().o(), a().e(),
                a().l(), a().t()
        );
    }

    public static y9 a(Context context) {
        y9 result = d;
        if (result == null) {
            // The volatile field plus the second check inside the lock make sure only one instance
            // is ever created.
            synchronized (a0.class) {
                result = d;
                if (result == null) {
                    // Only the application context is kept, so the singleton never holds an
                    // Activity.
                    d = new y9(context.getApplicationContext());
                    result = d;
                }
            }
        }

        return result;
    }

    private l5 b() {
        return a().p();
    }

    public s8 c() {
        return s8.a();
    }

    public x9 d() {
        return (x9) this.c.a();
    }

    private g0 a() {
        return g0.a(this.a);
    }
}
