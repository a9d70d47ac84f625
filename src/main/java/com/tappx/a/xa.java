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
 * macros. The time and percent event lists are kept sorted so a(int, int) can stop early.
 */
public class xa implements Serializable {

    private String n;
    private String o;
    private String p;
    private boolean w;
    private int x;
    private int z;
    private String q;
    private eb y;

    private boolean v;

    private final ArrayList a = new ArrayList();
    private final ArrayList b = new ArrayList();
    private final ArrayList c = new ArrayList();
    private final ArrayList d = new ArrayList();
    private final ArrayList e = new ArrayList();
    private final ArrayList f = new ArrayList();
    private final ArrayList g = new ArrayList();
    private final ArrayList h = new ArrayList();
    private final ArrayList i = new ArrayList();
    private final ArrayList j = new ArrayList();
    private final ArrayList k = new ArrayList();
    private final ArrayList l = new ArrayList();

    private final ArrayList m = new ArrayList();
    private List r = new ArrayList();
    private List s = new ArrayList();
    private Map t = new HashMap();
    private gn2 u;

    public xa() {
        // -1 is the starting playback position, before any value is set through d(int).
        z = -1;
        v = false;
    }

    public String a() {
        return this.n;
    }

    public eb b() {
        return this.y;
    }

    public String c() {
        return this.p;
    }

    public List d() {
        return this.a;
    }

    public List e() {
        return this.r;
    }

    public int f() {
        return this.x;
    }

    public String g() {
        return this.o;
    }

    public ArrayList h() {
        return this.m;
    }

    public int i() {
        return this.z;
    }

    public List j() {
        return this.s;
    }

    public void k(List list) {
        this.e.addAll(list);
    }

    public String l() {
        return this.q;
    }

    public Map m() {
        return this.t;
    }

    public gn2 n() {
        return this.u;
    }

    public void o(List companionFiles) {
        // The given list itself is stored, and a(q9, q9) later adds to it.
        this.s = companionFiles;
    }

    public boolean p() {
        // True only when there is at least one media file and at least one companion file.
        return !this.r.isEmpty() && !this.s.isEmpty();
    }

    public void a(eb adExtensions) {
        this.y = adExtensions;
    }

    public void b(String mediaUrl) {
        this.p = mediaUrl;
    }

    public void c(int duration) {
        // A negative duration is ignored, so the previous value (0 at first) stays.
        if (duration < 0) {
            return;
        }
        this.x = duration;
    }

    public void d(int playbackPosition) {
        this.z = playbackPosition;
    }

    public void e(List list) {
        this.j.addAll(list);
    }

    public void f(List list) {
        this.b.addAll(list);
        // Sorting keeps percent events in ascending order, which the early break in a(int, int)
        // relies on. The elements must be mutually comparable.
        Collections.sort(this.b);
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

    public int k() {
        // Passing the largest position and duration gives a playback fraction of 1.0, so this
        // counts every time and percent event not yet fired.
        return a(Integer.MAX_VALUE, Integer.MAX_VALUE).size();
    }

    public void l(List list) {
        this.h.addAll(list);
    }

    public void m(List list) {
        this.l.addAll(list);
    }

    public void n(List mediaFiles) {
        // The given list itself is stored, and a(q9, q9) later adds to it.
        this.r = mediaFiles;
    }

    public boolean o() {
        return !TextUtils.isEmpty(this.n);
    }

    public void a(gn2 adVerification) {
        this.u = adVerification;
    }

    public void b(boolean started) {
        this.w = started;
    }

    public void c(String adId) {
        this.o = adId;
    }

    public void d(String skipOffset) {
        // A null offset is ignored, so an offset set earlier is kept.
        if (skipOffset != null) {
            this.q = skipOffset;
        }
    }

    public void e(Context context, int position) {
        e9.a(this.k, null, Integer.valueOf(position), this.o, context);
    }

    public void g(Context context, int position) {
        e9.a(this.e, null, Integer.valueOf(position), this.o, context);
    }

    public void h(Context context, int position) {
        e9.a(this.h, null, Integer.valueOf(position), this.o, context);
    }

    public void i(Context context, int position) {
        e9.a(this.l, null, Integer.valueOf(position), this.o, context);
    }

    public void a(String clickUrl) {
        this.n = clickUrl;
    }

    public void b(List list) {
        this.i.addAll(list);
    }

    public void c(List list) {
        this.g.addAll(list);
    }

    public void d(List list) {
        this.f.addAll(list);
    }

    public void f(Context context, int position) {
        e9.a(this.d, null, Integer.valueOf(position), this.o, context);
    }

    public void a(Map macros) {
        this.t = macros;
    }

    public void b(Context context, int position) {
        e9.a(this.g, null, Integer.valueOf(position), this.o, context);
    }

    public void c(Context context, int position) {
        e9.a(this.f, null, Integer.valueOf(position), this.o, context);
    }

    public void d(Context context, int position) {
        e9.a(this.a, null, Integer.valueOf(position), this.o, context);
    }

    public void a(boolean vpaid) {
        this.v = vpaid;
    }

    public void a(List list) {
        this.c.addAll(list);
        // Time events are kept in ascending order for the early break in a(int, int).
        Collections.sort(this.c);
    }

    // Resolves the skip offset, given either as a time or as a percentage of the duration, capped at the duration
    public Integer b(int adDuration) {
        Integer skipoffset = null;

        if (null != this.q) {
            try {
                if (ta.a(this.q)) {
                    skipoffset = ta.c(this.q);
                } else if (ta.b(this.q)) {
                    String percentage = this.q.replace("%", "");
                    // For example, "25%" with adDuration 30000 gives round(30000 * 0.25) = 7500.
                    skipoffset = Math.round(adDuration * (Float.parseFloat(percentage) / 100));
                } else {
                    // An unrecognised format leaves the result null.
                    l8.a(String.format("Invalid VAST skipoffset format: %s", new Object[]{this.q}), new Object[0]);
                }
                if (null != skipoffset) {
                    // Caps the offset at the duration. For example, 40000 with a duration of 30000
                    // gives 30000.
                    skipoffset = skipoffset < adDuration ? skipoffset : adDuration;
                }
            } catch (NumberFormatException e) {
                // A number that fails to parse also returns null rather than throwing.
                l8.a(String.format("Failed to parse skipoffset %s", new Object[]{this.q}), new Object[0]);
            }
        }

        return skipoffset;
    }

    public void a(q9 adMediaItem, q9 companionItem) {
        if (adMediaItem != null) {
            this.r.add(adMediaItem);
        }

        if (companionItem != null) {
            this.s.add(companionItem);
        }
    }

    // Index 1 selects the first companion file, any other value the first media file
    public q9 a(int position) {
        if (1 == position) {
            return !this.s.isEmpty() ? (q9) this.s.get(0) : null;
        }

        return !this.r.isEmpty() ? (q9) this.r.get(0) : null;
    }

    public void a(Context context, int position) {
        e9.a(this.i, null, Integer.valueOf(position), this.o, context);
        // The click trackers are fired first. The click URL is opened only when it is non-empty.
        if (!TextUtils.isEmpty(this.n)) {
            new g4().a(context, this.n);
        }
    }

    public void a(Context context, t9 trackingPayload, int position) {
        e9.a(this.j, trackingPayload, Integer.valueOf(position), this.o, context);
    }

    // Collects the not yet fired time and percent events that are due at the given position
    public List a(int position, int duration) {
        // Rules out division by zero and negative positions. Either case yields an empty,
        // immutable list.
        if (duration <= 0 || position < 0) {
            return Collections.emptyList();
        }
        float playbackPercent = ((float) position) / ((float) duration);
        List dueEvents = new ArrayList();

        // A probe event at the current position, used only for comparison with the sorted events.
        m9 timeEvent = new m9("", position);
        int totalTimeEvents = this.c.size();

        for (int i = 0; i < totalTimeEvents; i++) {
            m9 event = (m9) this.c.get(i);
            // The list is ascending, so the first event past the position ends the scan. Events
            // already fired are skipped without stopping it.
            if (event.a(timeEvent) > 0) {
                break;
            }

            if (!event.e()) {
                dueEvents.add(event);
            }
        }

        // For example, position 15000 of 30000 gives 0.5, so events up to the midpoint are due.
        w9 percentEvent = new w9("", playbackPercent);
        int percentEventSize = this.b.size();
        for (int i = 0; i < percentEventSize; i++) {
            w9 event = (w9) this.b.get(i);
            if (event.a(percentEvent) > 0) {
                break;
            }

            if (!event.e()) {
                dueEvents.add(event);
            }
        }

        return dueEvents;
    }

    public boolean q() {
        return this.v;
    }
}
