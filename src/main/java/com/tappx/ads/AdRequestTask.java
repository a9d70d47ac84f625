/*
 * Parses a VAST response body on a background thread and reports the resulting VideoAd to a
 * listener. doInBackground configures the parser from the first AdResponseData, parses the body
 * and copies duration, close delay, display and tracking options onto the ad. onPostExecute then
 * calls onSuccess or onFailure, and cancellation also reports failure. The listener is held
 * weakly, so a collected listener hears nothing.
 */
package com.tappx.ads;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import unnamed.VastResponseParser;
import unnamed.VastWrapperLoader;

public class AdRequestTask extends AsyncTask<AdResponseData, Void, VideoAd> {

    private final WeakReference<AdRequestListener> listener;
    private final RequestHelper helper;
    private final VastResponseParser client;

    public interface AdRequestListener {
        void onSuccess(VideoAd ad);

        void onFailure();
    }

    public AdRequestTask(
            AdRequestListener listener,
            SdkConfig requestData,
            Context context
    ) {
        this(
                context,
                new VastResponseParser(context, requestData, new VastWrapperLoader(context, requestData)),
                listener
        );
    }

    public AdRequestTask(
            Context context,
            VastResponseParser client,
            AdRequestListener listener
    ) {
        this.listener = new WeakReference<>(listener);
        this.helper = new RequestHelper(context);
        this.client = client;
    }

    @Override
    public void onPreExecute() {
        helper.prepare();
    }

    public VideoAd requestAd(AdResponseData... requests) {
        // Only the first request is used. A null or empty array, a null first element, a null
        // parse result or any exception all yield null, which deliver reports as failure.
        if (requests != null && requests.length != 0) {
            AdResponseData request = requests[0];
            if (request == null) {
                return null;
            }

            client.setConfig(request.getParserConfig());
            VideoAd ad = null;

            try {
                String body = request.getResponseBody();

                ad = client.parse(
                        body,
                        new ArrayList()
                );

                if (ad != null) {
                    applyFields(ad, request);
                }

                return ad;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        return null;
    }

    @Override
    public VideoAd doInBackground(AdResponseData... requests) {
        return requestAd(requests);
    }

    @Override
    public void onPostExecute(VideoAd ad) {
        deliver(ad);
    }

    @Override
    public void onCancelled() {
        AdRequestListener listener = getListener();
        if (listener == null) {
            return;
        }
        listener.onFailure();
    }

    private void applyFields(VideoAd ad, AdResponseData request) {
        // A duration text already set by the parser wins; the request's duration only fills it in
        // when absent.
        if (request.getDurationMillis() != null && ad.getDurationText() == null) {
            ad.setDurationText(formatDuration(request.getDurationMillis()));
        }

        if (request.getCloseDelay() != null) {
            ad.setCloseDelay(request.getCloseDelay());
        }

        // Display and tracking options are always overwritten with the request's values, even when
        // those are null.
        ad.setDisplayOptions(request.getDisplayOptions());
        ad.setTrackingOptions(request.getTrackingOptions());
    }

    /**
     * Formats milliseconds as HH:MM:SS, taking minutes and seconds modulo 60; 3723000 ms gives
     * 01:02:03. Hours are not wrapped, so 90000000 ms gives 25:00:00.
     */
    private String formatDuration(int duration) {
        return String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1)
        );
    }

    public void deliver(VideoAd ad) {
        AdRequestListener listener = getListener();
        if (listener == null) {
            return;
        }

        if (ad != null) {
            listener.onSuccess(ad);
        } else {
            listener.onFailure();
        }
    }

    private AdRequestListener getListener() {
        return this.listener.get();
    }

}
