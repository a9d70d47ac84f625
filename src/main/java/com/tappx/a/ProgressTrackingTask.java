/*
 * Reads the player's total and current times on each a() run, asks the ad data which events are
 * due at that point, and acts on each one. The constructor first adds three video events at 0.25,
 * 0.5 and 0.75 to the ad data's percent events. Due events of kind TRACKING_URL are gathered into
 * one batch sent through the event dispatcher. Due VIDEO_EVENT entries whose payload is an ec are
 * handed back to the player.
 */
package com.tappx.a;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ProgressTrackingTask extends s6 {
    private final oa player;
    private final VastAdData adData;
    private final e9 eventDispatcher;

    public ProgressTrackingTask(oa player, VastAdData adData, Handler handler, e9 eventDispatcher) {
        super(handler);
        this.player = player;
        this.adData = adData;
        this.eventDispatcher = eventDispatcher;
        addQuartileEvents();
    }

    private void addQuartileEvents() {
        List quartileEvents = new ArrayList();

        // Each event gets its own ec constant as payload through a(), so the VIDEO_EVENT branch in
        // run a() can pass it back to the player.
        va event = new w9(va.a.VIDEO_EVENT, ec.FIRST_QUARTILE.name(), 0.25f);
        event.a(ec.FIRST_QUARTILE);
        quartileEvents.add(event);

        event = new w9(va.a.VIDEO_EVENT, ec.MIDPOINT.name(), 0.5f);
        event.a(ec.MIDPOINT);
        quartileEvents.add(event);

        event = new w9(va.a.VIDEO_EVENT, ec.THIRD_QUARTILE.name(), 0.75f);
        event.a(ec.THIRD_QUARTILE);
        quartileEvents.add(event);

        adData.addPercentEvents(quartileEvents);
    }

    @Override
    public void a() {
        int totalTime = player.w();
        int currentTime = player.v();
        player.a0();
        // A total of zero or less skips the due-event lookup and the final player.a(currentTime)
        // call.
        if (totalTime > 0) {
            List dueEvents = adData.getDueEvents(currentTime, totalTime);
            if (!dueEvents.isEmpty()) {
                List trackingUrls = new ArrayList();

                for (va event : (List<va>) dueEvents) {
                    // f() is called on every due event before its kind is checked, whatever that
                    // kind is.
                    event.f();
                    Object data;
                    switch (event.b()) {
                        case TRACKING_URL:
                            trackingUrls.add(event.a());
                            break;

                        case VIDEO_EVENT:
                            data = event.c();
                            if (data instanceof ec) {
                                player.a((ec) data);
                            }
                            break;

                        default:
                            break;
                    }
                }

                // All URLs from this pass go out in one dispatch, tagged with player.x() and the
                // current time; nothing is dispatched when no TRACKING_URL event was due.
                if (!trackingUrls.isEmpty()) {
                    eventDispatcher.a(new ia(trackingUrls).a(player.x()).a(Integer.valueOf(currentTime)).a());
                }
            }

            player.a(currentTime);
        }
    }
}
