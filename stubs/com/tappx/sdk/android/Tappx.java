// Stand-in for the Tappx SDK: com.tappx.sdk.android.Tappx, only its privacy manager (one per
// process), which keeps the consent it is given and does nothing visible.
package com.tappx.sdk.android;

import android.content.Context;

public final class Tappx {

    private static TappxPrivacyManager privacyManager;

    private Tappx() {
    }

    public static synchronized TappxPrivacyManager getPrivacyManager(Context context) {
        if (privacyManager == null) {
            privacyManager = new TappxPrivacyManager();
        }
        return privacyManager;
    }
}
