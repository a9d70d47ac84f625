/*
 * Loads and shows Google Mobile Ads interstitials for a task. getAd checks its inputs, then on the
 * UI thread creates a new interstitial for the task's ad unit and loads it with a request built
 * from TorrozaAdManager settings. Its listener maps load, open and close callbacks to the
 * provider's received, failed and dismissed events and to global ad serving. display shows the
 * last created interstitial and records the display event, using the context stored by a prior
 * getAd.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdManager.Gender;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.util.GregorianCalendar;

public class GoogleInterstitialProvider extends BaseProvider implements InterstitialProvider {
	private static final String TAG = "GoogleIntProvider";
	
	// the Google interstitial ad
	InterstitialAd interstitialAd;

	private Context context;
	
	public GoogleInterstitialProvider() {
		TorrozaLog.d(TAG, "entering constructor");
		isSdkInitialized = true;
	}

	// / Init interstititial and ad request  
	// / Invoke load interstitial request  
	@Override
	public synchronized void getAd(final Context context, final Task task) {
		TorrozaLog.d(TAG, "entering getAd");
		// The context is stored only when these checks pass, so a rejected request leaves display
		// and cancel using the previous context.
		if (!isSdkInitialized || context == null  || task == null) {
			fireAdFailed(task);
			return;
		}
		
		this.context = context;

		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Create an interstitial.
				interstitialAd = new InterstitialAd(context);
				interstitialAd.setAdUnitId(task.adTag.adSpaceId);
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						TorrozaLog.d(TAG, "onAdLoaded");
						fireAdReceived(task);
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						TorrozaLog.d(TAG, "onAdFailedToLoad " + errorCode);
						fireAdFailed(task);
					}

					public void onAdOpened() {
						TorrozaLog.d(TAG, "onAdOpened");
						// Serving pauses while the ad is open and resumes in onAdClosed.
						TorrozaGlobalHandler.setGlobalAdServingEnabled(false); 
					}

					public void onAdClosed() {
						TorrozaLog.d(TAG, "onAdClosed");
						TorrozaGlobalHandler.setGlobalAdServingEnabled(true); 
						fireAdDismissed(task);
					}

					public void onAdLeftApplication() {
						TorrozaLog.d(TAG, "onAdLeftApplication");
					}
				});

				interstitialAd.loadAd(buildAdRequest());
			}
		});
	}

	@Override
	public void display(final Task task) {
		// Unlike getAd, this fires no event when it returns early.
		TorrozaLog.d(TAG, "entering display");
		if (!isSdkInitialized || context == null) {
			TorrozaLog.w(TAG, "display failed");
			return;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismissal is reported by onAdClosed, when the user closes the ad.
				interstitialAd.show();
        		// The display event is recorded right after show is called, not from the
        		// onAdOpened callback.
        		ReportManager.addDisplayEvent(task.adService, task);
			}
		});
	}

	@Override
	public void cancel() {
		TorrozaLog.d(TAG, "entering cancel");

		if (!isSdkInitialized || context == null) {
			TorrozaLog.w(TAG, "cancel failed");
			return;
		}
		
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public String getProviderId() {
		return GOOGLE_PROVIDER_ID;
	}
	

	/**
	 * Fills the request from TorrozaAdManager settings; each field is set only when a value exists.
	 */
	final AdRequest buildAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		
		// process extras
        GregorianCalendar birthday = TorrozaAdManager.getBirthday();
        if (birthday != null) {
        	builder.setBirthday(birthday.getTime());
        }
        Gender gender = TorrozaAdManager.getGender();
        if (gender != null) {
        	switch (gender) {
        	// Other maps to the SDK's unknown gender, while a null gender sets no gender at all.
        	case Male: builder.setGender(AdRequest.GENDER_MALE);
        		break;
        	case Female: builder.setGender(AdRequest.GENDER_FEMALE);
        		break;
        	case Other: builder.setGender(AdRequest.GENDER_UNKNOWN);
        		break;
        	}
        }

        // The child-directed flag is always set, true or false, unlike the optional fields around
        // it.
        builder.tagForChildDirectedTreatment(TorrozaAdManager.isCoppaEnabled());

        DeviceLocation locationAwareness = TorrozaAdManager.getLocationAwareness();
        if (locationAwareness != null) {
            builder.setLocation(locationAwareness.getLocation());
        }

        String keywords = TorrozaAdManager.getKeywords();
        if (!TextUtils.isEmpty(keywords)) {
            // Keywords are split on commas without trimming, so "sports, news" adds "sports" and "
            // news". Trailing empty pieces are dropped by split.
            String[] keywordsArray = keywords.split(",");
            for (String keyword : keywordsArray) {
            	builder.addKeyword(keyword);
			}
        }
        
        return builder.build();
	}

}
