/*
 * hasApplovin always returns true, while the consent, initialization and request-extras methods
 * return without using their arguments.
 */
package it.lannorio;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class AppLovin {

    public static boolean hasApplovin() {
        return true;
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context appContext) {

    }

    public static void initAppLovin(Context appContext) {
    }
    public static void initializeSdk(Context appContext) {
    }

    public static void addApplovinExtrasBundle(AdRequest.Builder builder) {
    }
}
