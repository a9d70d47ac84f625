/*
 * Defines what every interstitial ad network adapter must offer: fetch, display, cancel and report
 * its ID. It also holds the network ID strings and a Factory that builds and caches one provider
 * per ID. getInstance returns a shared Factory, but the constructor is public, and each instance
 * keeps its own cache. The thirdParty flag picks the branch: SDK-backed providers for the listed
 * network IDs, or the RTB or Torroza providers otherwise.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;

import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.Task;

import java.util.HashMap;

public interface InterstitialProvider {
    /**
     * These IDs are Factory cache keys and the values returned by getProviderId; they are matched
     * with equals, so case matters.
     */
    public static final String GREYSTRIPE_PROVIDER_ID = "GREYSTRIPE";
    public static final String TORROZA_PROVIDER_ID = "TORROZA";
    public static final String GOOGLE_PROVIDER_ID = "ADMOB";
    public static final String INMOBI_PROVIDER_ID = "INMOBI";
    public static final String MILLENNIAL_PROVIDER_ID = "MILLENNIAL";
    public static final String EXCHANGE_PROVIDER_ID = "RTB";
    public static final String ADCOLONY_PROVIDER_ID = "ADCOLONY";
    public static final String CHARTBOOST_PROVIDER_ID = "CHARTBOOST";
    public static final String FACEBOOK_PROVIDER_ID = "FACEBOOK";
    
	public void getAd(Context context, Task task);

	public void display(Task task);

	public void cancel();
	
	public String getProviderId();

	public static class Factory {

		static String TAG = "TorrozaInterstitialProvider";
		/**
		 * Created when the class loads and returned by every getInstance call.
		 */
		private static Factory instance = new Factory();

		HashMap<String, InterstitialProvider> providerMap;

		public static Factory getInstance() {
			return instance;
		}

		public Factory() {
			providerMap = new HashMap<String, InterstitialProvider>(10);
		}

		/**
		 * Returns the cached provider for providerId or builds one; context is cast to Activity
		 * only for INMOBI.
		 */
		public InterstitialProvider getInterstitialProvider(String providerId,
				Context context, boolean thirdParty) {

			InterstitialProvider provider = providerMap.get(providerId);
			if (provider == null) {
				if (thirdParty) {
					try {
						if (GOOGLE_PROVIDER_ID.equals(providerId)) {
							provider = new GoogleInterstitialProvider();
						} else if (GREYSTRIPE_PROVIDER_ID.equals(providerId)) {
							provider = new GreystripeInterstitialProvider();
						} else if (INMOBI_PROVIDER_ID.equals(providerId)) {
							// The ID string "INMOBI" itself is passed as the constructor's siteId
							// argument.
							provider = new InMobiInterstitialProvider(
									(Activity) context, providerId);
						} else if (ADCOLONY_PROVIDER_ID.equals(providerId)) {
							provider = new AdColonyInterstitialProvider();
						} else if (CHARTBOOST_PROVIDER_ID.equals(providerId)) {
							provider = new ChartboostInterstitialProvider();
						} else if (MILLENNIAL_PROVIDER_ID.equals(providerId)) {
							provider = new MillenialMediaInterstitialProvider();
						} else if (FACEBOOK_PROVIDER_ID.equals(providerId)) {
							provider = new FacebookInterstitialProvider();
						} else {
							TorrozaLog.e(TAG, "Network '" + providerId
									+ "' is not supported");
						}
					} catch (NoClassDefFoundError e) {
						TorrozaLog.e(TAG, providerId + " specified but supporting library not present;  check that thrid party library is included in build", e);
					} catch (VerifyError e) {
						TorrozaLog.e(TAG, providerId + " specified but supporting library not present;  check that thrid party library is included in build", e);
					}

				} else {
					// Outside the third-party branch, only "RTB" gets the RTB provider; any other
					// ID, known or not, falls back to TorrozaInterstitialProvider.
					if (EXCHANGE_PROVIDER_ID.equals(providerId)) {
						provider = new RTBInterstitialProvider();
					} else {
						provider = new TorrozaInterstitialProvider();
					}
				}
				// A null provider is stored too, but since get returns null for that key, the next
				// call tries to build it again.
				providerMap.put(providerId, provider);
			}
			
			return provider;
		}
	}
	
}
