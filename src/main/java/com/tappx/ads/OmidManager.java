/*
 * Process-wide wrapper around the Open Measurement SDK. getInstance lazily creates one manager
 * bound to the application context and a default script resolver. activate schedules SDK
 * activation on the main thread, getPartner supplies the partner identity and version, and resolve
 * passes scripts to the resolver.
 */
package com.tappx.ads;

import android.content.Context;

import com.iab.omid.library.tappx.Omid;
import com.iab.omid.library.tappx.adsession.Partner;
import com.tappx.sdk.android.Tappx;

import unnamed.DefaultScriptResolver;
import unnamed.ScriptSource;

// OM SDK - Wrapper

public class OmidManager {

    private static volatile OmidManager instance;

    private final Context appContext;
    private final ScriptResolver resolver;

    public OmidManager(Context context, ScriptResolver resolver) {
        this.appContext = context.getApplicationContext();
        this.resolver = resolver;
    }

    public void activate() {
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Omid.activate(appContext);
            }
        });
    }

    public static OmidManager getInstance(Context context) {
        // Double-checked locking: the volatile field makes the unlocked first read see a fully
        // built instance, and the second check stops two threads from both creating one. Only the
        // first caller's context is used.
        if (instance == null) {

            synchronized (SdkInitializer.Lock.class) {
                if (instance == null) {
                   instance = new OmidManager(context, new DefaultScriptResolver(
                           new ScriptSource()));
                }
            }
        }
        return instance;
    }

    public Partner getPartner() {
        return Partner.createPartner("Tappx", Tappx.getVersion());
    }

    public String resolve(final String script) {
      return resolver.resolve(script);
    }
}
