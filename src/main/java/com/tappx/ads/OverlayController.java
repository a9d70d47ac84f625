/*
 * Lays out an ad's overlays, a close button, an info button and a message view, in four corner
 * LinearLayouts added to the AdLayout. It configures them from the AdContent passed to setAd and
 * drives their show and hide delays from one CountdownTimer. Each tick reaches all three views,
 * and the timer stops once none of them needs ticks any more. Close and info clicks go to the
 * PlaybackController shared through AdSdk, which reports pause, resume and content clicks back
 * through playbackListener. A content click opens the ad's click URL, or else its deep link. The
 * content view is inserted at child index 0, so the corner layouts draw above it.
 */
package com.tappx.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OverlayController {
    private View contentView;
    private AdLayout.VisibilityListener listener;
    private CloseButton closeButton;
    private InfoButton infoButton;
    private LinearLayout topLeftLayout;
    private LinearLayout topRightLayout;
    private LinearLayout bottomLeftLayout;
    private LinearLayout bottomRightLayout;
    private MessageView messageView;
    private AdContent adContent;
    private final CountdownTimer timer = new CountdownTimer();
    private CountdownTimer.TickListener tickListener = new CountdownTimer.TickListener() {
        @Override
        public void onTick(long tick) {
            // Once no overlay view needs more ticks, the timer is stopped.
            if (!OverlayController.this.updateTimers(tick)) {
                OverlayController.this.timer.stop();
            }
        }
    };
    private final CloseButton.CloseButtonListener closeButtonListener = new CloseButton.CloseButtonListener() {
        @Override
        public void onClick() {
            OverlayController.this.playbackController.onCloseClicked();
        }
    };
    private final InfoButton.InfoButtonListener infoButtonListener = new InfoButton.InfoButtonListener() {
        @Override
        public void onClick() {
            OverlayController.this.playbackController.onInfoClicked();
        }
    };
    private final PlaybackController.PlaybackListener playbackListener = new PlaybackController.PlaybackListener() {
        @Override
        public void onPause() {
            // The visibility listener is used without a null check, so setListener has to be
            // called before playback reports pause or resume.
            OverlayController.this.listener.onPaused();
        }

        @Override
        public void onResume() {
            OverlayController.this.listener.onResumed();
        }

        @Override
        public boolean onClick() {
            return OverlayController.this.handleClick();
        }
    };
    private final AdLayout adLayout;
    private final PlaybackController playbackController;
    private final UrlOpener urlOpener;

    private boolean handleClick() {
        // The click URL takes precedence over the deep link; false tells the playback controller
        // the click was not handled, as when there is no content or neither URL is set.
        if (this.adContent == null) {
            return false;
        }
        String url = this.adContent.getClickUrl();
        if (url != null) {
            return openUrl(url);
        }
        url = this.adContent.getDeepLinkUrl();
        if (url != null) {
            return openDeepLink(url);
        }
        return false;
    }

    private boolean openUrl(String url) {
        this.urlOpener.openUrl(getContext(), url);
        // A plain URL always counts as handled, whereas the deep link's result comes from the
        // opener.
        return true;
    }

    private boolean openDeepLink(String url) {
        return this.urlOpener.openDeepLink(getContext(), url);
    }

    private Context getContext() {
        return this.adLayout.getContext();
    }

    // Returns true while any of the overlay views still needs timer ticks
    private boolean updateTimers(long tick) {
        // Non-short-circuit | makes every view receive the tick even after an earlier one has
        // returned true.
        return (this.infoButton.tick(tick) | this.messageView.tick(tick)) | this.closeButton.tick(tick);
    }

    private LinearLayout createCornerLayout(ScreenEdge horizontalEdge, ScreenEdge verticalEdge) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        if (horizontalEdge == ScreenEdge.RIGHT) {
            // On right corners the RTL direction makes the first child sit at the screen edge,
            // with later children stacking inward.
            linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 15 dp margin is applied only on the two edges the corner touches; for example,
        // top-right gets top and right margins of 15 dp and 0 elsewhere.
        int margin = DensityUtils.dpToPx(15.0f, getContext());
        layoutParams.topMargin = verticalEdge == ScreenEdge.TOP ? margin : 0;
        layoutParams.bottomMargin = verticalEdge == ScreenEdge.BOTTOM ? margin : 0;
        layoutParams.leftMargin = horizontalEdge == ScreenEdge.LEFT ? margin : 0;
        layoutParams.rightMargin = horizontalEdge == ScreenEdge.RIGHT ? margin : 0;
        layoutParams.addRule(horizontalEdge == ScreenEdge.LEFT ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(verticalEdge == ScreenEdge.TOP ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(layoutParams);
        this.adLayout.addView(linearLayout);
        return linearLayout;
    }

    private void initViews() {
        this.timer.setListener(this.tickListener);
        this.closeButton = new CloseButton(getContext());
        this.closeButton.setListener(this.closeButtonListener);
        this.infoButton = new InfoButton(getContext());
        this.infoButton.setListener(this.infoButtonListener);
        this.messageView = new MessageView(getContext());
        // Buttons are 32 dp squares with 5 dp margins on every side.
        int buttonSize = DensityUtils.dpToPx(32.0f, getContext());
        int margin = DensityUtils.dpToPx(5.0f, getContext());
        ScreenEdge horizontalEdge = ScreenEdge.LEFT;
        ScreenEdge topEdge = ScreenEdge.TOP;
        this.topLeftLayout = createCornerLayout(horizontalEdge, topEdge);
        ScreenEdge bottomEdge = ScreenEdge.BOTTOM;
        this.bottomLeftLayout = createCornerLayout(horizontalEdge, bottomEdge);
        horizontalEdge = ScreenEdge.RIGHT;
        this.topRightLayout = createCornerLayout(horizontalEdge, topEdge);
        this.bottomRightLayout = createCornerLayout(horizontalEdge, bottomEdge);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.setMargins(margin, margin, margin, margin);
        this.infoButton.setLayoutParams(layoutParams);
        // The info button starts hidden and outside any corner; configureButton places it only
        // when its config makes it visible.
        this.infoButton.setVisible(false);
        layoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.setMargins(margin, margin, margin, margin);
        this.closeButton.setLayoutParams(layoutParams);
        this.closeButton.setVisible(false);
        // The close button sits top-right by default, so setAd can show it even when no close
        // config is present.
        this.topRightLayout.addView(this.closeButton);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonSize);
        layoutParams.setMargins(margin, margin, margin, margin);
        this.messageView.setLayoutParams(layoutParams);
        // Keeps the message at least as wide as a button.
        this.messageView.setMinWidth(buttonSize);
    }

    private void configureCloseButton(AdContent adContent) {
        configureButton(adContent.getCloseButtonConfig(), this.closeButton);
    }

    private void configureInfoButton(AdContent adContent) {
        configureButton(adContent.getInfoButtonConfig(), this.infoButton);
    }

    private void configureMessage(AdContent adContent) {
        // Hidden first so the previous ad's message does not stay on screen when the new content
        // has no message config.
        this.messageView.setVisible(false);
        if (adContent == null) {
            return;
        }
        MessageConfig messageConfig = adContent.getMessageConfig();
        if (messageConfig == null) {
            return;
        }
        this.messageView.setHexColor(messageConfig.getHexColor());
        this.messageView.setMessage(messageConfig.getMessage());
        // Config times are in seconds and converted to milliseconds; for example, 5 becomes 5000.
        this.messageView.setDisplayTime(messageConfig.getDisplayTime() * 1000L, true);
        this.messageView.setTimeToHide(messageConfig.getTimeToHide() * 1000L);
        this.messageView.setTimeToShow(messageConfig.getTimeToShow() * 1000L);
        addToCorner(this.messageView, messageConfig.getHorizontalEdge(), messageConfig.getVerticalEdge());
    }

    private ViewGroup getCornerLayout(ScreenEdge horizontalEdge, ScreenEdge verticalEdge) {
        if (horizontalEdge == ScreenEdge.LEFT) {
            return verticalEdge == ScreenEdge.TOP ? this.topLeftLayout : this.bottomLeftLayout;
        } else {
            return verticalEdge == ScreenEdge.TOP ? this.topRightLayout : this.bottomRightLayout;
        }
    }

    private void configureButton(ButtonConfig buttonConfig, ButtonView buttonView) {
        // Reset first so the previous ad's state does not carry over to the new config.
        buttonView.reset();
        if (buttonConfig == null) {
            buttonView.setVisible(false);
            return;
        }
        buttonView.setVisible(buttonConfig.isVisible());
        if (!buttonConfig.isVisible()) {
            return;
        }
        if (buttonConfig.getHexColor() != null) {
            buttonView.setHexColor(buttonConfig.getHexColor());
        }
        addToCorner(buttonView, buttonConfig.getHorizontalEdge(), buttonConfig.getVerticalEdge());
        // Delays are applied only when positive; 0 leaves the values that reset set.
        if (buttonConfig.getShowDelay() > 0) {
            buttonView.setShowDelayInMillis(buttonConfig.getShowDelay() * 1000L);
        }
        if (buttonConfig.getHideDelay() > 0) {
            buttonView.setHideDelay(buttonConfig.getHideDelay() * 1000L);
        }
    }

    private void addToCorner(View view, ScreenEdge horizontalEdge, ScreenEdge verticalEdge) {
        ViewGroup cornerLayout = getCornerLayout(horizontalEdge, verticalEdge);
        // A View can have only one parent, so it is detached before moving to a possibly different
        // corner, since addView would otherwise throw.
        ViewUtils.removeFromParent(view);
        cornerLayout.addView(view);
    }

    public OverlayController(AdLayout adLayout) {
        this.adLayout = adLayout;
        // The AdSdk singleton supplies the shared playback controller and URL opener.
        AdSdk adSdk = AdSdk.getInstance(adLayout.getContext());
        this.playbackController = adSdk.getPlaybackController();
        this.playbackController.setListener(this.playbackListener);
        initViews();
        this.urlOpener = adSdk.getUrlOpener();
    }

    public boolean isCloseButtonVisible() {
        return this.closeButton.isVisible();
    }

    public void setContentView(View view, RelativeLayout.LayoutParams layoutParams) {
        if (this.contentView != null) {
            // The previous content view is removed, so at most one is ever attached.
            this.adLayout.removeView(this.contentView);
        }
        this.contentView = view;
        this.adLayout.addView(this.contentView, 0, layoutParams);
    }

    public void pauseTimer() {
        this.timer.pause();
    }

    public void resumeTimer() {
        this.timer.resume();
    }

    public void setListener(AdLayout.VisibilityListener visibilityListener) {
        this.listener = visibilityListener;
    }

    public void setAd(AdContent adContent) {
        this.adContent = adContent;
        this.playbackController.setAd(adContent);
        if (this.adContent == null || this.adContent.getCloseButtonConfig() == null) {
            // Without content or close config the close button is simply shown at its default
            // corner, and the timer is not restarted.
            this.closeButton.setVisible(true);
        } else {
            configureMessage(this.adContent);
            configureCloseButton(this.adContent);
            configureInfoButton(this.adContent);
            // The timer is reset and started only after configuring, so every delay counts from
            // this ad.
            this.timer.reset();
            this.timer.start();
        }
    }

    public void registerObstructions(FriendlyObstructionRegistry friendlyObstructionRegistry) {
        // All three overlay views are registered as friendly obstructions with the measurement
        // registry.
        friendlyObstructionRegistry.register(this.closeButton, ObstructionType.CLOSE_BUTTON);
        friendlyObstructionRegistry.register(this.infoButton, ObstructionType.CLOSE_BUTTON);
        friendlyObstructionRegistry.register(this.messageView, ObstructionType.COUNTDOWN_TIMER);
    }
}
