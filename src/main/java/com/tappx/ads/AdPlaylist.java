/*
 * Tracks the playback position in a VideoAd's playlist and maps playlist items to AdSlots holding
 * what they show. setAd must run first to build the slot map and set the start index. The current,
 * next and previous accessors then look up items and slots by index, and advance moves the index
 * forward, optionally jumping to an item of a given type.
 */
package com.tappx.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdPlaylist {

  private HashMap slots = new HashMap();
  private Playlist playlist;
  private int index;

  public void setAd(VideoAd ad, int payloadId) {
    // Negative payload ids are clamped, so the start index is never before the first item.
    payloadId = Math.max(payloadId, 0);
    playlist = ad.getPlaylist();
    index = payloadId;

    List playlistItems = playlist.getItems();

    int mediaIndex = 0;
    for (int i = 0; i < playlistItems.size(); i++) {
      PlaylistItem item = (PlaylistItem) playlistItems.get(i);

      if (item.isPlayable()) {
        // a playable item is only accepted as the first entry
        if (i == 0) {
          slots.put(item, new AdSlot(ad));
        } else {
          // A playable item after position 0 replaces the playlist with an empty one and stops, so
          // every later item and slot lookup returns null.
          reset(ad);
          return;
        }
      } else if (item.getType() == PlaylistItem.Type.ENDCARD || item.getType() == PlaylistItem.Type.DISPLAY) {
        // Endcard and display items take media and companion entries in order, pairing the n-th of
        // each. Example: three endcards with two media and two companions give slots only to the
        // first two.
        if (mediaIndex < ad.getMediaItems().size() && mediaIndex < ad.getCompanionItems().size()) {
          AdMediaItem media = (AdMediaItem) ad.getMediaItems().get(mediaIndex);
          AdMediaItem companion = (AdMediaItem) ad.getCompanionItems().get(mediaIndex);
          slots.put(item, new AdSlot(media, companion));
          mediaIndex++;
        }
      }
    }
  }

  public PlaylistItem getCurrentItem() {
    return getItem(this.index);
  }

  public AdSlot getNextSlot() {
    return getSlot(this.index + 1);
  }

  public PlaylistItem getNextItem() {
    return getItem(this.index + 1);
  }

  public AdSlot getPreviousSlot() {
    return getSlot(this.index - 1);
  }

  public boolean isFinished() {
    return playlist.isCompleted();
  }

  /**
   * True only for an unfinished playlist without any playable item, including an empty one.
   */
  public boolean hasNoMandatoryItems() {
    if (playlist.isCompleted()) {
      return false;
    }

    List playlistItems = playlist.getItems();
    for (int i = 0; i < playlistItems.size(); i++) {
      PlaylistItem item = (PlaylistItem) playlistItems.get(i);
      if (item.isPlayable()) {
        return false;
      }
    }

    return true;
  }

  private PlaylistItem getItem(int index) {
    List playlistItems = playlist.getItems();

    if (
        !playlistItems.isEmpty() &&
        index >= 0 &&
        playlistItems.size() > index
    ) {
      return (PlaylistItem) playlistItems.get(index);
    }

    return null;
  }

  private void reset(VideoAd ad) {
    playlist = new Playlist(new ArrayList());
  }

  public AdSlot getCurrentSlot() {
    return getSlot(this.index);
  }

  private AdSlot getSlot(int index) {
    PlaylistItem item = getItem(index);
    return item != null ? (AdSlot) slots.get(item) : null;
  }

  public void advance(PlaylistItem.Type listItemType) {
    if (listItemType == null) {
      this.index++;
      return;
    }

    // Scans forward from the next item; if no item of the requested type exists, it falls back to
    // a one-step advance. Example: index 0 with types [DISPLAY, DISPLAY, ENDCARD] and
    // advance(ENDCARD) sets index 2.
    for (int i = this.index + 1; ; i++) {
      PlaylistItem item = getItem(i);
      if (item == null) {
        break;
      } else if (item.getType() == listItemType) {
        this.index = i;
        return;
      }
    }

    this.index++;
  }

  public int getIndex() {
    return this.index;
  }

  public static class AdSlot {

    public VideoAd ad;
    public AdMediaItem companion;
    public AdMediaItem media;

    public AdSlot(VideoAd ad) {
      this.ad = ad;
    }

    public AdSlot(AdMediaItem media, AdMediaItem companion) {
      this.media = media;
      this.companion = companion;
    }
  }
}
