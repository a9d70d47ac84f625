// Stand-in for Google Mobile Ads (play-services-ads): com.google.ads.mediation.admob.AdMobAdapter.
// The app only names the class, as the key of its AdMob network extras (e.g. npa=1).
package com.google.ads.mediation.admob;

/**
 * An empty class here, unlike the real mediation adapter.
 */
public final class AdMobAdapter {
}
