// Stand-in for the Tappx SDK: com.tappx.sdk.android.TappxPrivacyManager, the consent the app hands
// to Tappx (personal-info consent and the IAB TCF string); it is only kept.
package com.tappx.sdk.android;

public class TappxPrivacyManager {

    private Boolean personalInfoConsent;
    private String gdprConsent;

    TappxPrivacyManager() {
    }

    public synchronized void grantPersonalInfoConsent() {
        personalInfoConsent = Boolean.TRUE;
    }

    public synchronized void denyPersonalInfoConsent() {
        personalInfoConsent = Boolean.FALSE;
    }

    public synchronized void setGDPRConsent(String consent) {
        gdprConsent = consent;
    }
}
