// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.LoadAdError,
// the error a failed load reports (code 1 invalid request, 3 no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
