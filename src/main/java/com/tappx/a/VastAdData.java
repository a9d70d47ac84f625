/*
 * Setters and list adders fill the object while an ad is read. Each per-event list is later handed
 * to e9.a by its own Context method, along with a position and the ad id, while getDueEvents picks
 * the time and percent events for a playback position. The media and companion file lists can be
 * replaced with a caller's list, and addFiles then appends to that list. resolveSkipOffset turns
 * the stored skip offset into a number no larger than the given duration.
 */
package com.tappx.a;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.gn2;

/**
 * Holds one ad's data: tracking URL lists, media and companion files, skip offset, click URL and
 * macros. The time and percent event lists are kept sorted so getDueEvents(int, int) can stop early.
 */
public class VastAdData implements Serializable {

    private String clickUrl;
    private String adId;
    private String mediaUrl;
    private boolean started;
    private int duration;
    private int playbackPosition;
    private String skipOffset;
    private eb adExtensions;

    private boolean vpaid;

    /**
     * Each single-letter list has one adder and one sender, and their letters differ: a is filled
     * by g(List) and sent by d(Context,int), d by j and f, e by k and g, f by d and c, g by c and
     * b, h by l and h, j by e and a(Context,t9,int), k by h and e, l by m and i.
     */
    private final ArrayList a = new ArrayList();
    private final ArrayList percentEvents = new ArrayList();
    private final ArrayList timeEvents = new ArrayList();
    private final ArrayList d = new ArrayList();
    private final ArrayList e = new ArrayList();
    private final ArrayList f = new ArrayList();
    private final ArrayList g = new ArrayList();
    private final ArrayList h = new ArrayList();
    private final ArrayList clickTrackers = new ArrayList();
    private final ArrayList j = new ArrayList();
    private final ArrayList k = new ArrayList();
    private final ArrayList l = new ArrayList();

    /**
     * m is filled by i(List) and only read back through h(), which returns the list itself rather
     * than a copy.
     */
    private final ArrayList m = new ArrayList();
    private List mediaFiles = new ArrayList();
    private List companionFiles = new ArrayList();
    private Map macros = new HashMap();
    private gn2 adVerification;

    public VastAdData() {
        // -1 is the starting playback position, before any value is set through
        // setPlaybackPosition(int).
        playbackPosition = -1;
        vpaid = false;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public eb getAdExtensions() {
        return this.adExtensions;
    }

    public String getMediaUrl() {
        return this.mediaUrl;
    }

    public List d() {
        return this.a;
    }

    /**
     * Callers of getMediaFiles and getCompanionFiles get the stored lists themselves, so any
     * change they make shows up here.
     */
    public List getMediaFiles() {
        return this.mediaFiles;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getAdId() {
        return this.adId;
    }

    public ArrayList h() {
        return this.m;
    }

    public int getPlaybackPosition() {
        return this.playbackPosition;
    }

    public List getCompanionFiles() {
        return this.companionFiles;
    }

    public void k(List list) {
        this.e.addAll(list);
    }

    public String getSkipOffset() {
        return this.skipOffset;
    }

    public Map getMacros() {
        return this.macros;
    }

    public gn2 getAdVerification() {
        return this.adVerification;
    }

    public void setCompanionFiles(List companionFiles) {
        // The given list itself is stored, and addFiles(q9, q9) later adds to it.
        this.companionFiles = companionFiles;
    }

    public boolean hasMediaAndCompanionFiles() {
        return !this.mediaFiles.isEmpty() && !this.companionFiles.isEmpty();
    }

    public void setAdExtensions(eb adExtensions) {
        this.adExtensions = adExtensions;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * A negative duration is ignored and the previous value stays, 0 if none was ever set.
     */
    public void setDuration(int duration) {
        if (duration < 0) {
            return;
        }
        this.duration = duration;
    }

    public void setPlaybackPosition(int playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    public void e(List list) {
        this.j.addAll(list);
    }

    public void addPercentEvents(List list) {
        this.percentEvents.addAll(list);
        // Sorting keeps percent events in ascending order, which the early break in
        // getDueEvents(int, int) relies on. The elements must be mutually comparable.
        Collections.sort(this.percentEvents);
    }

    public void g(List list) {
        this.a.addAll(list);
    }

    public void h(List list) {
        this.k.addAll(list);
    }

    public void i(List list) {
        this.m.addAll(list);
    }

    public void j(List list) {
        this.d.addAll(list);
    }

    /**
     * Both arguments at Integer.MAX_VALUE pass the guard in getDueEvents and give a playback
     * fraction of 1.0, so the count covers every event collected up to that probe.
     */
    public int countUnfiredEvents() {
        return getDueEvents(Integer.MAX_VALUE, Integer.MAX_VALUE).size();
    }

    public void l(List list) {
        this.h.addAll(list);
    }

    public void m(List list) {
        this.l.addAll(list);
    }

    public void setMediaFiles(List mediaFiles) {
        // The given list itself is stored, and addFiles(q9, q9) later adds to it.
        this.mediaFiles = mediaFiles;
    }

    public boolean hasClickUrl() {
        return !TextUtils.isEmpty(this.clickUrl);
    }

    public void setAdVerification(gn2 adVerification) {
        this.adVerification = adVerification;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setSkipOffset(String skipOffset) {
        // A null offset is ignored, so once an offset is set this setter cannot clear it.
        if (skipOffset != null) {
            this.skipOffset = skipOffset;
        }
    }

    public void e(Context context, int position) {
        e9.a(this.k, null, Integer.valueOf(position), this.adId, context);
    }

    public void g(Context context, int position) {
        e9.a(this.e, null, Integer.valueOf(position), this.adId, context);
    }

    public void h(Context context, int position) {
        e9.a(this.h, null, Integer.valueOf(position), this.adId, context);
    }

    public void i(Context context, int position) {
        e9.a(this.l, null, Integer.valueOf(position), this.adId, context);
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void addClickTrackers(List list) {
        this.clickTrackers.addAll(list);
    }

    public void c(List list) {
        this.g.addAll(list);
    }

    public void d(List list) {
        this.f.addAll(list);
    }

    public void f(Context context, int position) {
        e9.a(this.d, null, Integer.valueOf(position), this.adId, context);
    }

    public void setMacros(Map macros) {
        this.macros = macros;
    }

    public void b(Context context, int position) {
        e9.a(this.g, null, Integer.valueOf(position), this.adId, context);
    }

    public void c(Context context, int position) {
        e9.a(this.f, null, Integer.valueOf(position), this.adId, context);
    }

    public void d(Context context, int position) {
        e9.a(this.a, null, Integer.valueOf(position), this.adId, context);
    }

    public void setVpaid(boolean vpaid) {
        this.vpaid = vpaid;
    }

    public void addTimeEvents(List list) {
        this.timeEvents.addAll(list);
        // Time events are kept in ascending order for the early break in getDueEvents(int, int).
        Collections.sort(this.timeEvents);
    }

    // Resolves the skip offset, given either as a time or as a percentage of the duration, capped at the duration
    public Integer resolveSkipOffset(int adDuration) {
        Integer skipoffset = null;

        // With no stored offset the method returns null, so callers must handle a null result.
        if (null != this.skipOffset) {
            try {
                if (ta.a(this.skipOffset)) {
                    skipoffset = ta.c(this.skipOffset);
                } else if (ta.b(this.skipOffset)) {
                    // In this branch "25%" becomes "25"; with adDuration 30000 that gives
                    // round(30000 × 0.25) = 7500.
                    String percentage = this.skipOffset.replace("%", "");
                    skipoffset = Math.round(adDuration * (Float.parseFloat(percentage) / 100));
                } else {
                    // Text that neither branch takes is only logged, and the result stays null.
                    l8.a(String.format("Invalid VAST skipoffset format: %s", new Object[]{this.skipOffset}), new Object[0]);
                }
                if (null != skipoffset) {
                    // The cap keeps the result at most adDuration: 40000 with a duration of 30000
                    // becomes 30000, while 7500 stays as it is.
                    skipoffset = skipoffset < adDuration ? skipoffset : adDuration;
                }
            } catch (NumberFormatException e) {
                l8.a(String.format("Failed to parse skipoffset %s", new Object[]{this.skipOffset}), new Object[0]);
            }
        }

        return skipoffset;
    }

    /**
     * Null items are skipped, and each non-null one is appended to the list stored now, which may
     * be the very list handed to setMediaFiles or setCompanionFiles.
     */
    public void addFiles(q9 adMediaItem, q9 companionItem) {
        if (adMediaItem != null) {
            this.mediaFiles.add(adMediaItem);
        }

        if (companionItem != null) {
            this.companionFiles.add(companionItem);
        }
    }

    // Index 1 selects the first companion file, any other value the first media file
    public q9 getFirstFile(int position) {
        // Both branches return null instead of throwing when the chosen list is empty, and the
        // element is cast to q9, so these lists must hold q9 items.
        if (1 == position) {
            return !this.companionFiles.isEmpty() ? (q9) this.companionFiles.get(0) : null;
        }

        return !this.mediaFiles.isEmpty() ? (q9) this.mediaFiles.get(0) : null;
    }

    /**
     * Click trackers go to e9.a before the click URL is handled, so they are still passed on when
     * there is no URL; the URL goes to a new g4 only when it is non-empty.
     */
    public void handleClick(Context context, int position) {
        e9.a(this.clickTrackers, null, Integer.valueOf(position), this.adId, context);
        if (!TextUtils.isEmpty(this.clickUrl)) {
            new g4().a(context, this.clickUrl);
        }
    }

    /**
     * Unlike the other senders, this one passes its t9 payload to e9.a instead of null.
     */
    public void a(Context context, t9 trackingPayload, int position) {
        e9.a(this.j, trackingPayload, Integer.valueOf(position), this.adId, context);
    }

    // Collects the not yet fired time and percent events that are due at the given position
    public List getDueEvents(int position, int duration) {
        // A zero duration would divide by zero below and a negative position is out of range, so
        // both cases return an empty immutable list.
        if (duration <= 0 || position < 0) {
            return Collections.emptyList();
        }
        // Example: position 15000 with duration 60000 gives a fraction of 0.25 for the percent
        // probe.
        float playbackPercent = ((float) position) / ((float) duration);
        List dueEvents = new ArrayList();

        // The probe holds the position. The loop stops at the first stored time event whose a()
        // against the probe is positive, and of the events before it, only those whose e() is
        // false are collected.
        m9 timeEvent = new m9("", position);
        int totalTimeEvents = this.timeEvents.size();

        for (int i = 0; i < totalTimeEvents; i++) {
            m9 event = (m9) this.timeEvents.get(i);
            if (event.a(timeEvent) > 0) {
                break;
            }

            if (!event.e()) {
                dueEvents.add(event);
            }
        }

        // The percent probe holds the fraction, not the position, and the same stop-and-skip rule
        // applies to this list; in the result, time events come before percent events.
        w9 percentEvent = new w9("", playbackPercent);
        int percentEventSize = this.percentEvents.size();
        for (int i = 0; i < percentEventSize; i++) {
            w9 event = (w9) this.percentEvents.get(i);
            if (event.a(percentEvent) > 0) {
                break;
            }

            if (!event.e()) {
                dueEvents.add(event);
            }
        }

        return dueEvents;
    }

    public boolean isVpaid() {
        return this.vpaid;
    }
}
