// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.AdValue, the
// revenue of one paid event. The stand-in's placeholder ads earn 0 micros in USD, precision 0
// (unknown).
package com.google.android.gms.ads;

public class AdValue {

    private final long valueMicros;
    private final String currencyCode;
    private final int precisionType;

    public AdValue(long valueMicros, String currencyCode, int precisionType) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
        this.precisionType = precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getPrecisionType() {
        return precisionType;
    }
}
