/*
 * Starts a rewarded ad load and later launches the loaded ad. request registers the current
 * listener for a request id, stores the context, placement and settings, and hands them to the
 * AdRequester. show reuses the stored values and id, so request must come first. setListener must
 * precede request because the listener is captured at registration.
 */
package com.tappx.ads;

import android.content.Context;

import unnamed.RewardedAdLauncher;

public class RewardedAdLoader implements RewardedLoader {

  private Context context;
  private String placementId;
  private AdRequestSettings settings;

  private RewardedLoader.Listener listener;

  private final AdRequester loader;
  private int requestId = -1;

  public RewardedAdLoader() {
    this(new AdRequester() );
  }

  public RewardedAdLoader(AdRequester loader) {
    this.loader = loader;
  }

  public void request(Context context, String placementId, AdRequestSettings settings) {
    this.context = context;
    this.placementId = placementId;
    this.settings = settings;
    this.requestId = LoaderListenerRegistry.register(listener);

    loader.load(requestId, this, context, placementId, listener, settings);
  }

  public void setListener(RewardedLoader.Listener listener) {
    this.listener = listener;
  }

  public void cancel() {
    LoaderListenerRegistry.unregister(requestId);
    loader.cancel();
  }

  public void show() {
    RewardedAdLauncher.show(context, placementId, settings, requestId);
  }
}
