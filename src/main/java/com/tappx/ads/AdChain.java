/*
 * Picks the first handler factory in the candidate list that can serve a request, then tracks two
 * handler slots: an active handler that is still loading and a pending handler that has been
 * handed to the listener. Each handler reports through its own Session. A session compares itself
 * by identity with the chain's activeSession or pendingSession, so callbacks from a handler that
 * was stopped or superseded are dropped. When the active session reports onReplaced, it moves into
 * the pending slot, and any earlier pending handler is destroyed first. Results reach the outside
 * only through the listener, so nothing is forwarded while it is null.
 */
package com.tappx.ads;

import android.content.Context;

import java.util.List;

import unnamed.ChainedLoader;

public class AdChain extends ChainedLoader implements AdChainHandler {
    /**
     * Raw list whose elements tryHandle casts to AdHandler.AdHandlerFactory; list order is
     * priority order.
     */
    private final List candidates;
    private AdChainHandler.AdChainCallback listener;
    private AdChain.Session activeSession;
    private AdChain.Session pendingSession;
    private AdHandler activeHandler;
    private AdHandler pendingHandler;

    public AdChain(List candidates) {
        this.candidates = candidates;
    }

    @Override
    public void setListener(AdChainHandler.AdChainCallback adChainCallback) {
        this.listener = adChainCallback;
    }

    @Override
    public void stopActive() {
        if (this.activeHandler != null) {
            // Clearing the session together with the handler makes any late callback from the
            // destroyed handler fail isInactive and be ignored.
            this.activeHandler.destroy();
            this.activeHandler = null;
            this.activeSession = null;
        }
    }

    @Override
    public void stopPending() {
        if (this.pendingHandler != null) {
            this.pendingHandler.destroy();
            this.pendingHandler = null;
            this.pendingSession = null;
        }
    }

    @Override
    public boolean tryHandle(Context context, AdRequest2 adRequest2) {
        for (AdHandler.AdHandlerFactory adHandlerFactory : (List<AdHandler.AdHandlerFactory>) candidates) {
            // The first factory that accepts wins and later ones are not consulted; a handler
            // already in the active slot is replaced, so its session turns inactive.
            if (adHandlerFactory.canHandle(adRequest2)) {
                this.activeHandler = adHandlerFactory.create();
                // The session is stored before load runs, so callbacks fired during load already
                // pass the isInactive check.
                this.activeSession = createSession(this.activeHandler);
                this.activeHandler.load(context, this.activeSession, adRequest2);
                return true;
            }
        }
        // Returned when no factory accepts the request, which includes an empty candidate list.
        return false;
    }

    private AdChain.Session createSession(AdHandler adHandler) {
        return new AdChain.Session(adHandler);
    }

    @Override
    public void notifyResult(AdError2 adError2) {
        if (this.listener != null) {
            this.listener.onError(adError2);
        }
    }

    public final class Session implements AdHandler.AdHandlerListener {
        public final AdHandler handler;

        public Session(AdHandler adHandler) {
            this.handler = adHandler;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFailed() {
            // Only a session that onReplaced has promoted to pending passes isStale, so load
            // results from a still-active handler are not forwarded.
            if (!isStale() && AdChain.this.listener != null) {
                AdChain.this.listener.onFailed(getAd());
            }
        }

        @Override
        public void onLoaded() {
            if (!isStale() && AdChain.this.listener != null) {
                AdChain.this.listener.onLoaded(getAd());
            }
        }

        public final boolean isStale() {
            return this != AdChain.this.pendingSession;
        }

        public final boolean isInactive() {
            return this != AdChain.this.activeSession;
        }

        public AdRequest2 getAd() {
            return this.handler.getAdRequest();
        }

        @Override
        public void onReplaced(AdHandler adHandler) {
            // Only the current active session may promote itself; a replaced or stopped one is
            // ignored.
            if (!isInactive()) {
                AdChain.this.onLoaderSucceeded();
                AdChain.this.activeHandler = null;
                AdChain.this.activeSession = null;
                // The old pending handler is destroyed before the slot is reassigned; doing it
                // afterwards would destroy this session's own handler.
                AdChain.this.stopPending();
                AdChain.this.pendingSession = this;
                AdChain.this.pendingHandler = getHandler();
                if (AdChain.this.listener != null) {
                    AdChain.this.listener.onReplaced(getAd(), getHandler());
                }
            }
        }

        @Override
        public void onError(AdError2 adError2) {
            // Errors from the active session only notify the base loader; notifyResult forwards
            // errors to the listener.
            if (!isInactive()) {
                AdChain.this.onLoaderFailed();
            }
        }

        public AdHandler getHandler() {
            return this.handler;
        }
    }
}
