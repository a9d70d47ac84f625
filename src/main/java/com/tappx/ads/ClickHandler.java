/*
 * Turns touch events into clicks: only ACTION_UP calls the listener, so one tap yields one click,
 * and a release with no listener set is logged and dropped.
 */
package com.tappx.ads;

import android.view.MotionEvent;

public class ClickHandler {
    public ClickListener listener;

    public interface ClickListener {
        void onClick();
    }

    public void handleTouch(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (this.listener != null) {
                this.listener.onClick();
                return;
            }
            DebugLogger.log("No listener, click ignored");
        }
    }

    public void setListener(ClickListener clickListener) {
        this.listener = clickListener;
    }
}
