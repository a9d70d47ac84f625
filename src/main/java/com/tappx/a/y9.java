/*
 * Keeps one lazily created instance that holds the application context and builds x9 objects
 * through two a8 wrappers. The caFactory supplier makes a da from g0's p() value and a new z9. The
 * x9Factory supplier takes its ca from caFactory and adds a new zm2, s8.a() and an ea built from
 * six g0 values.
 */
package com.tappx.a;

import android.content.Context;

import unnamed.zm2;

public class y9 {
    private static volatile y9 instance = null;
    private final Context context;
    private final a8 caFactory;
    private final a8 x9Factory;

    private y9(Context context) {
        this.context = context;
        this.caFactory = new a8(new a8.a() {
            @Override
            public ca a() {
                return new da(
                        y9.this.b(),
                        y9.this.e()
                );
            }
        });
        this.x9Factory = new a8(new a8.a() {
            @Override
            public x9 a() {
                // The x9 is built from the ca supplied by caFactory, not from a new da.
                return new x9(
                        (ca) y9.this.caFactory.a(),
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
        // g0.a(context) is called once for each of the six values.
        return new ea(
                a().g(), a().y(),
                a().o(), a().e(),
                a().l(), a().t()
        );
    }

    public static y9 getInstance(Context context) {
        y9 result = instance;
        if (result == null) {
            // The lock is on a0.class, not y9.class; the second read of instance inside it stops
            // two threads that both saw null from each building an instance.
            synchronized (a0.class) {
                result = instance;
                if (result == null) {
                    // Only the application context is stored, so the singleton never keeps the
                    // caller's Context.
                    instance = new y9(context.getApplicationContext());
                    result = instance;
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
        return (x9) this.x9Factory.a();
    }

    private g0 a() {
        return g0.a(this.context);
    }
}
