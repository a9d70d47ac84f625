// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.ResponseInfo, the
// description of one filled response: a fresh response id per fill, the AdMob adapter and source,
// and empty response extras (no mediation group).
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.concurrent.atomic.AtomicLong;

public class ResponseInfo {

    private static final AtomicLong responses = new AtomicLong();

    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final Bundle responseExtras = new Bundle();

    /** One new response of the stand-in's placeholder ad. */
    public ResponseInfo() {
        responseId = "placeholder-" + responses.incrementAndGet();
        loadedAdapterResponseInfo = new AdapterResponseInfo("AdMob Network", "admob", "Placeholder", "0");
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }
}
