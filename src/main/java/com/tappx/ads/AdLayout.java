/*
 * A RelativeLayout that hosts an ad's content view and hands all of its behaviour to one
 * OverlayController, which adds corner buttons, a message view and a countdown timer on top; pause
 * and resume only stop and restart that timer.
 */
package com.tappx.ads;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class AdLayout extends RelativeLayout {
    /**
     * The field initializer runs after super(context), so the controller can already read this
     * layout's context and add its corner layouts as children.
     */
    private OverlayController controller = new OverlayController(this);

    public interface VisibilityListener {
        void onResumed();

        void onPaused();
    }

    public void setAd(AdContent adContent) {
        this.controller.setAd(adContent);
    }

    public boolean isCloseButtonVisible() {
        return this.controller.isCloseButtonVisible();
    }

    public AdLayout(Context context) {
        super(context);
    }

    public void setContentView(View view, LayoutParams layoutParams) {
        this.controller.setContentView(view, layoutParams);
    }

    public void pause() {
        this.controller.pauseTimer();
    }

    public void resume() {
        this.controller.resumeTimer();
    }

    public void setCloseEnabled(boolean enabled) {
    }

    public void setListener(VisibilityListener listener) {
        this.controller.setListener(listener);
    }

    public void registerObstructions(FriendlyObstructionRegistry friendlyObstructionRegistry) {
        this.controller.registerObstructions(friendlyObstructionRegistry);
    }
}
