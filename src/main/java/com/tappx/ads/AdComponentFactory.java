/*
 * Builds the measurement components used by ads on top of the shared OmidManager. Constructing the
 * factory activates measurement. createAd wraps a container in a display session.
 * createObstructionRegistry returns either a video-session registry or an empty one. Script
 * resolution goes straight to the manager.
 */
package com.tappx.ads;

import android.content.Context;
import android.widget.VideoView;

import java.util.ArrayList;

import unnamed.OmidObstructionRegistry;

public class AdComponentFactory {

    private final Context context;

    public AdComponentFactory(Context context) {
        // Keeping the application context rather than the caller's context avoids holding on to an
        // activity.
        this.context = context.getApplicationContext();
        initialize();
    }

    public void initialize() {
        OmidManager.getInstance(context).activate();
    }

    public AdSessionHandle createAd(AdContainer request) {
        return new DefaultAdSessionHandle(request, new OmidDisplaySession(OmidManager.getInstance(context), request));
    }

    public ObstructionRegistry createObstructionRegistry(VideoView videoView, ArrayList allObstructions) {
        // An empty obstruction list skips building a video session and returns
        // EmptyObstructionRegistry instead.
        if (!allObstructions.isEmpty()) {
            return new OmidObstructionRegistry(new OmidVideoSession(OmidManager.getInstance(context), videoView, allObstructions));
        }

        return new EmptyObstructionRegistry();
    }

    public String resolve(final String script) {
        return OmidManager.getInstance(context).resolve(script);
    }


}
