/*
 * Runs the rewarded video screen on behalf of its activity. start launches the activity with the
 * ad and its index in the intent. onCreate reads the index back to find the close listener, builds
 * a RewardedVideoPresenter from shared module state and starts it. The other lifecycle callbacks
 * forward to the presenter when one exists, and the presenter calls back through PresenterListener
 * to set content and orientation or to finish the activity.
 */
package com.tappx.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tappx.sdk.android.RewardedVideoActivity;

public class RewardedVideoController implements RewardedPresenter.PresenterListener {

    private final RewardedVideoActivity activity;

    private RewardedPresenter presenter;

    private int adIndex;
    private RewardedPresenter.PresenterCloseListener closeListener;

    public RewardedVideoController(RewardedVideoActivity activity) {
        this.activity = activity;
    }

    private static Intent createIntent(Context context, VideoAd ad, int payloadId) {
        Intent intent = new Intent(context, RewardedVideoActivity.class);
        // NEW_TASK allows start to be called with a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("vpac_Q9F7xybF9sWMipUtQ8YCrbL8uV1Mda9U", ad);
        intent.putExtra("vpac_eyFzz60JGoytbhh8ElUiyz2Yt6DBc3WN", payloadId);
        return intent;
    }

    public static void start(Context context, VideoAd ad, int payloadId) {
        Intent intent = createIntent(context, ad, payloadId);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String className = RewardedVideoActivity.class.getName();
            String simpleName = RewardedVideoActivity.class.getSimpleName();
            AdLogger.error(MessageCatalog.decode("dfKcWOaG8KPoMfm5zts08Qlu05+R8BIzO3YcOMbimy7M7b66oYD1J20myZSpOoOWRYcUsjDmTjtwSPWh2TgTXA"), className, simpleName);
        }
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
    }

    public void onPause() {
        // presenter stays null if creation failed in onCreate, so every forwarding callback checks
        // it.
        if (presenter != null) {
            presenter.pause();
        }
    }

    public void onResume() {
        if (presenter != null) {
            presenter.resume();
        }
    }

    @Override
    public void onFinish() {
        activity.finish();
    }

    @Override
    public void setRequestedOrientation(int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    @Override
    public void onSetContentView(View view) {
        activity.setContentView(view);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (presenter != null) {
            presenter.saveInstanceState(outState);
        }
    }

    public static int getAdIndex(Intent intent) {
        // Returns -1 when the intent lacks the index extra; the key must match the one written in
        // createIntent.
        return intent.getIntExtra("vpac_eyFzz60JGoytbhh8ElUiyz2Yt6DBc3WN", -1);
    }

    private RewardedPresenter createPresenter(Bundle savedInstanceState) {
        AdComponentFactory factory = AdSdk.getInstance(activity).getComponentFactory();
        AdEventManager eventManager = RewardedVideoModule.getInstance(activity).getEventManager();
        AdPlaylist playlist = RewardedVideoModule.getInstance(activity).getPlaylist();
        AdTrackingManager trackingManager = RewardedVideoModule.getInstance(activity).getTrackingManager();

        return new RewardedVideoPresenter(
                activity,
                activity.getIntent().getExtras(),
                savedInstanceState,
                closeListener,
                factory,
                this,
                eventManager,
                playlist,
                trackingManager,
                new UrlOpener()
        );
    }

    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which the presenter reaches
        // through onSetContentView, so these flags are set before the presenter is created.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        adIndex = getAdIndex(activity.getIntent());
        // The close listener is looked up by the index from the intent and may be null.
        closeListener = PresenterListenerRegistry.get(adIndex);

        try {
            presenter = createPresenter(savedInstanceState);
        } catch (IllegalStateException exception) {
            if (closeListener != null) {
                closeListener.onShowFailed();
            }

            activity.finish();
            return;
        }

        presenter.start();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (presenter != null) {
            presenter.onConfigurationChanged(newConfig);
        }
    }

    public boolean onBackPressed() {
        // Returns false, leaving back handling to the activity, unless the presenter accepts back
        // presses; in that case its own result is returned.
        if (presenter != null && presenter.canHandleBack()) {
            return presenter.handleBackPressed();
        }

        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (presenter != null) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }

        abandonAudioFocus();
    }
}
