/*
 * Holds one serializable media entry of an ad: its id, duration, click URL with a macro resolver,
 * and tracker and event lists. Events are fired through TrackingDispatcher at a playback time.
 * Clicks are opened raw or after macro resolution, both through a lazily created UrlOpener.
 */
package com.tappx.ads;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import unnamed.UrlMacroResolver;

public class AdMediaItem implements Serializable {

  private final int id;
  private final int duration;

  private final UrlMacroResolver resolver;
  private final String clickUrl;

  private final List trackers;
  private final List events;

  /**
   * Transient, so it is null after deserialization; getUrlOpener recreates it on first use.
   */
  private transient UrlOpener urlOpener = new UrlOpener();

  public AdMediaItem(int id, int duration, UrlMacroResolver resolver, String clickUrl, List trackers, List events) {
    this.id = id;
    this.duration = duration;
    this.resolver = resolver;
    this.clickUrl = clickUrl;
    this.trackers = trackers;
    this.events = events;
  }

  public List getTrackers() {
    return trackers;
  }

  public int getDuration() {
    return duration;
  }

  public UrlOpener getUrlOpener() {
    if (urlOpener == null) {
      urlOpener = new UrlOpener();
    }
    return urlOpener;
  }

  public UrlMacroResolver getResolver() {
    return resolver;
  }

  public boolean hasClickUrl() {
    return !TextUtils.isEmpty(clickUrl);
  }

  /**
   * Appends into the list given to the constructor, which must therefore be mutable and is shared
   * with its creator.
   */
  public void addTrackers(List trackers) {
    this.trackers.addAll(trackers);
  }

  public void addEvents(List events) {
    this.events.addAll(events);
  }

  public void dispatchEvents(
      Context context,
      int currentTimeInMs
  ) {
    TrackingDispatcher.dispatch(
        events,
        null,
        currentTimeInMs,
        null,
        context
    );
  }

  public void openResolvedUrl(
          Context context,
          int position,
          String deviceId
  ) {
    // The click URL goes through the resolver with the device id; a null or empty result opens
    // nothing.
    String url = resolver.resolve(clickUrl, deviceId);

    if (TextUtils.isEmpty(url)) {
      return;
    }

    getUrlOpener().open(context, url);
  }

  /**
   * Returns whether a URL was opened: false when the click URL is null or empty.
   */
  public boolean openClickUrl(Context context) {
    String clickUrl = this.clickUrl;
    if (TextUtils.isEmpty(clickUrl)) {
      return false;
    }
    getUrlOpener().open(context, clickUrl);
    return true;
  }

  public int getId() {
    return id;
  }
}
