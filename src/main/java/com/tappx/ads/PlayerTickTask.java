/*
 * Drives a presenter from a repeating handler task: each run calls onTick, then onPlaybackFinished
 * whenever the presenter reports that playback has finished.
 */
package com.tappx.ads;

import android.os.Handler;

public class PlayerTickTask extends RepeatingTask {

    private final RewardedVideoPresenter presenter;

    public PlayerTickTask(RewardedVideoPresenter presenter, Handler handler) {
        super(handler);
        this.presenter = presenter;
    }

    @Override
    public void doWork() {
        presenter.onTick();
        if (presenter.isPlaybackFinished()) {
            presenter.onPlaybackFinished();
        }
    }

}
