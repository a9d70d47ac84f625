/*
 * Places and configures the overlay controls drawn over an ad: close, info and play buttons plus a
 * message view. The views and root are injected through setters. setupViews must then run once to
 * build four corner containers in the root, size the controls and register each as a measurement
 * obstruction. For each playlist item, update rebuilds message and button state from that item's
 * settings and moves each control into its configured corner. updateTimers is polled to advance
 * countdowns and delayed visibility.
 */
package com.tappx.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OverlayLayout {

    private CloseButton closeButton;
    private InfoButton infoButton;
    private MessageView messageView;
    private PlayButton playButton;

    private LinearLayout topLeftCorner;
    private LinearLayout bottomLeftCorner;
    private LinearLayout topRightCorner;
    private LinearLayout bottomRightCorner;

    private RelativeLayout root;

    /**
     * Each corner is added to root, so root must be set before this runs.
     */
    private void createCorners(ObstructionRegistry registry) {
        this.topLeftCorner = createCorner(ScreenEdge.LEFT, ScreenEdge.TOP, registry);
        this.bottomLeftCorner = createCorner(ScreenEdge.LEFT, ScreenEdge.BOTTOM, registry);
        this.topRightCorner = createCorner(ScreenEdge.RIGHT, ScreenEdge.TOP, registry);
        this.bottomRightCorner = createCorner(ScreenEdge.RIGHT, ScreenEdge.BOTTOM, registry);
    }

    private void applyMessageConfig(PlaylistItem item) {
        // Clearing and hiding first keeps a previous item's message from carrying over, even when
        // the new item is null or has messaging disabled.
        messageView.clear();
        messageView.setVisible(false);

        if (item == null) {
            return;
        }

        MessageConfig messageConfig = item.getMessageConfig();

        if (messageConfig == null || !messageConfig.isEnabled()) {
            return;
        }

        messageView.setHexColor(messageConfig.getHexColor());
        messageView.setTimeToShow(messageConfig.getTimeToShow());
        messageView.setTimeToHide(messageConfig.getTimeToHide());

        if (!TextUtils.isEmpty(messageConfig.getMessage())) {
            messageView.setMessage(messageConfig.getMessage());
        }

        addToCorner(messageView, messageConfig.getHorizontalEdge(), messageConfig.getVerticalEdge());

        boolean isPlayable = item.isPlayable();

        // Only non-playable items get an automatic hide countdown. The configured delay is in
        // seconds; when it is zero or less, the delay is derived from the button show delays.
        // Example: delayToHide 3 gives 3000 ms, while delayToHide 0 with a 5 s close delay gives
        // 4400 ms.
        if (messageConfig.isEnabled() && !isPlayable) {
            int delayToHideInSeconds = messageConfig.getDelayToHide();

            int delayToHideInMillis = delayToHideInSeconds > 0 ? delayToHideInSeconds * 1000 : getAutoHideDelay(item);

            // A derived delay of -1, meaning no button delay applies, starts no countdown.
            if (delayToHideInMillis > 0) {
                messageView.startCountdown(delayToHideInMillis, false);
            }
        }
    }

    private void applyInfoButton(PlaylistItem item) {
        applyButtonConfig(item != null ? item.getInfoButtonSettings() : null, infoButton);
    }

    public void setRoot(RelativeLayout root) {
        this.root = root;
    }

    public void setPlayButton(PlayButton playButton) {
        this.playButton = playButton;
    }

    public void setCloseButton(CloseButton closeButton) {
        this.closeButton = closeButton;
    }

    public void setMessageView(MessageView messageView) {
        this.messageView = messageView;
    }

    public void setInfoButton(InfoButton infoButton) {
        this.infoButton = infoButton;
    }

    public void update(PlaylistItem item, AdPlaylist.AdSlot adSlot) {
        applyMessageConfig(item);
        applyCloseButton(item);
        applyInfoButton(item);
        applyPlayState(item, adSlot);
    }

    public void setupViews(ObstructionRegistry registry) {
        // Buttons are 32 dp square with 5 dp margins on every side; the message view shares that
        // height and uses it as its minimum width.
        int buttonSize = DensityUtils.dpToPx(32, getContext());
        int buttonMargin = DensityUtils.dpToPx(5, getContext());

        createCorners(registry);

        LinearLayout.LayoutParams playButtonLayoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        playButtonLayoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        playButton.setLayoutParams(playButtonLayoutParams);
        registry.addObstruction(playButton, ObstructionType.VIDEO_CONTROLS);
        // Play and info buttons start hidden and unattached; applyButtonConfig places them in a
        // corner when their settings make them visible.
        playButton.setVisible(false);

        LinearLayout.LayoutParams infoButtonLayoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        infoButtonLayoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        infoButton.setLayoutParams(infoButtonLayoutParams);
        registry.addObstruction(infoButton, ObstructionType.CLOSE_BUTTON);
        infoButton.setVisible(false);

        LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        closeButtonLayoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        registry.addObstruction(closeButton, ObstructionType.CLOSE_BUTTON);
        closeButton.setVisible(false);
        // The close button starts in the top-right corner; applyButtonConfig may later move it to
        // another one.
        topRightCorner.addView(closeButton);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonSize);
        params.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        messageView.setLayoutParams(params);
        messageView.setMinWidth(buttonSize);
        registry.addObstruction(messageView, ObstructionType.COUNTDOWN_TIMER);
    }

    private void applyCloseButton(PlaylistItem item) {
        applyButtonConfig(item != null ? item.getCloseButtonSettings() : null, closeButton);
    }

    private LinearLayout createCorner(ScreenEdge horizontal, ScreenEdge vertical, ObstructionRegistry registry) {
        LinearLayout corner = new LinearLayout(getContext());
        corner.setOrientation(LinearLayout.HORIZONTAL);

        // Right-hand corners lay out right to left, so the first added child sits against the
        // right edge and later ones extend inward.
        if (horizontal == ScreenEdge.RIGHT) {
            corner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The 15 dp margin is applied only to the two edges the corner touches, and the other two
        // are zeroed. Example: bottom-right gets 15 dp bottom and right margins.
        int margin = DensityUtils.dpToPx(15, getContext());

        if (vertical == ScreenEdge.TOP) {
            layoutParams.topMargin = margin;
        } else {
            layoutParams.topMargin = 0;
        }

        if (vertical == ScreenEdge.BOTTOM) {
            layoutParams.bottomMargin = margin;
        } else {
            layoutParams.bottomMargin = 0;
        }

        if (horizontal == ScreenEdge.LEFT) {
            layoutParams.leftMargin = margin;
        } else {
            layoutParams.leftMargin = 0;
        }

        if (horizontal == ScreenEdge.RIGHT) {
            layoutParams.rightMargin = margin;
        } else {
            layoutParams.rightMargin = 0;
        }

        layoutParams.addRule(horizontal == ScreenEdge.LEFT ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(vertical == ScreenEdge.TOP ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);

        corner.setLayoutParams(layoutParams);
        root.addView(corner);

        return corner;
    }

    private Context getContext() {
        return root.getContext();
    }

    // Earliest show delay of the enabled buttons, in millis, minus a small margin; -1 if none applies.
    private int getAutoHideDelay(PlaylistItem item) {
        // Integer.MAX_VALUE marks that no delay was found, and only visible buttons with a
        // positive show delay count. Example: close 5 s and info 3 s give a minimum of 3, so
        // 3*1000-600 = 2400 ms.
        int autoHideTime = Integer.MAX_VALUE;
        ButtonSettings closeButton = item.getCloseButtonSettings();
        if (closeButton != null && closeButton.getShowDelay() > 0 && closeButton.isVisible()) {
            autoHideTime = closeButton.getShowDelay();
        }

        ButtonSettings infoButton = item.getInfoButtonSettings();
        if (infoButton != null && infoButton.getShowDelay() > 0 && infoButton.isVisible()) {
            autoHideTime = Math.min(autoHideTime, infoButton.getShowDelay());
        }

        return autoHideTime == Integer.MAX_VALUE ? -1 : autoHideTime * 1000 - 600;
    }

    private void applyPlayState(PlaylistItem item, AdPlaylist.AdSlot adSlot) {
        // The play button is configured only for a playable item whose slot carries a VideoAd;
        // otherwise it is reset and hidden.
        if (
                item == null ||
                        adSlot == null ||
                        !item.isPlayable() ||
                        adSlot.ad == null
        ) {
            playButton.reset();
            playButton.setVisible(false);
            return;
        }

        applyButtonConfig(item.getPlayButtonSettings(), playButton);
    }

    private void applyButtonConfig(ButtonSettings settings, ButtonView view) {
        // Resetting first stops settings from the previous item lingering; null settings hide the
        // control.
        view.reset();

        if (settings == null) {
            view.setVisible(false);
            return;
        }

        // Delays arrive in seconds and are converted to milliseconds, and they are set even on a
        // hidden control. Only a visible control is recolored and moved into its corner.
        view.setVisible(settings.isVisible());
        view.setHideDelay(settings.getHideDelay() * 1000L);
        view.setShowDelayInMillis(settings.getShowDelay() * 1000L);

        if (!settings.isVisible()) {
            return;
        }

        if (settings.getHexColor() != null) {
            view.setHexColor(settings.getHexColor());
        }

        addToCorner(view, settings.getHorizontalEdge(), settings.getVerticalEdge());

        if (settings.getShowDelay() > 0) {
            view.setShowDelayInMillis(settings.getShowDelay() * 1000L);
        }
    }

    private void addToCorner(View view, ScreenEdge horizontal, ScreenEdge vertical) {
        ViewGroup parent = getCorner(horizontal, vertical);
        // The view must be detached first, because a view that already has a parent cannot be
        // added to another corner.
        ViewUtils.removeFromParent(view);
        parent.addView(view);
    }

    private ViewGroup getCorner(ScreenEdge horizontal, ScreenEdge vertical) {
        if (horizontal == ScreenEdge.LEFT) {
            // Any horizontal edge other than LEFT, including null, maps to a right corner; any
            // vertical edge other than TOP maps to a bottom corner.
            return vertical == ScreenEdge.TOP ? topLeftCorner : bottomLeftCorner;
        } else {
            return vertical == ScreenEdge.TOP ? topRightCorner : bottomRightCorner;
        }
    }

    public boolean updateTimers(long currentTimeInMs) {
        // The non-short-circuit | makes all four views update on every tick; the result is true if
        // any call returned true.
        return messageView.updateCountdown(currentTimeInMs) | infoButton.updateVisibility(currentTimeInMs) | closeButton.updateVisibility(currentTimeInMs) | playButton.updateVisibility(currentTimeInMs);
    }
}
