// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.MediaContent, the
// main media of a native ad; nativead.MediaView shows it as a placeholder image.
package com.google.android.gms.ads;

/**
 * No methods here, unlike the library's interface.
 */
public interface MediaContent {
}
