package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.AdClick;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

/**
 * Wraps the Facebook Audience Network interstitial; the listener maps SDK callbacks onto the
 * provider's task events.
 */
public final class FacebookInterstitialProvider extends BaseProvider implements InterstitialProvider {
	private static final String TAG = "FacebookInterstitialProvider";

	// request that goes with this provider
	Task task;

	// context in which the ad is displayed, needed to run on UI thread
	Context context;
	
	// the Facebook interstitial ad
	InterstitialAd interstitialAd;
	
	// Listener for the Facebook interstitial
	InterstitialAdListener listener = new InterstitialAdListener() {
		// Each callback reads the task field at call time, so a newer getAd redirects callbacks
		// from an earlier ad to the newer task.
		@Override
		public void onError(Ad ad, AdError adError) {
			TorrozaLog.d(TAG, ">>>> requestFailed <<<<");
			TorrozaLog.e(TAG, adError.getErrorMessage());

			// our task is done
			fireAdFailed(task);
		}

		@Override
		public void onAdLoaded(Ad ad) {
			TorrozaLog.d(TAG, ">>>> requestCompleted <<<<");
			
			// our task is done
			fireAdReceived(task);
		}
		
		@Override
		public void onInterstitialDisplayed(Ad ad) {
			TorrozaLog.d(TAG, ">>>> MMAdOverlayLaunched <<<<");
			// Global ad serving is paused while the interstitial is on screen and resumed on
			// dismissal.
			TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
			
	    	ReportManager.addDisplayEvent(task.adService, task);
		}

		@Override
		public void onInterstitialDismissed(Ad ad) {
			TorrozaLog.d(TAG, ">>>> FBAdOverlayClosed <<<<");
			TorrozaGlobalHandler.setGlobalAdServingEnabled(true);

			fireAdDismissed(task);
		}
		
		@Override
		public void onAdClicked(Ad ad) {
			TorrozaLog.d(TAG, ">>>> onSingleTap <<<<");
			ReportManager.addClickEvent(task.adService, new AdClick(task.adService.position, task.adTag.tagId, task.adService.getAGuid()));
		}
	};
	
	
	
	public FacebookInterstitialProvider() {
		TorrozaLog.d(TAG, "entering constructor");
		isSdkInitialized = true;
	}

	
	// destroys the pending ad, if any
	public void cancel() {
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}		
	}
	
	
	// called to get the ad for displaying later
	public synchronized void getAd(Context context, final Task task) {
		TorrozaLog.d(TAG, "entering getAd");
		this.context = context;
		this.task = task;
		// Requests on API levels below 10, and null arguments, fail before any SDK call.
		if (!isSdkInitialized || context == null || task == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			// SDK not available or invalid request
			fireAdFailed(task);
			return;
		}

		// The previous InterstitialAd, if any, is destroyed before a new one replaces it.
		cancel();
		interstitialAd = new InterstitialAd(context, task.adTag.adSpaceId);
		interstitialAd.setAdListener(listener);
		interstitialAd.loadAd();
	}

	
	// shows the loaded interstitial
	public void display(final Task task) {
		// all external code needs to run on the UI tread based on the Android API
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Assumes getAd already created interstitialAd; display before getAd throws a
				// NullPointerException.
				interstitialAd.show();
			}
		});
	}
	
	public String getProviderId() {
		return FACEBOOK_PROVIDER_ID;
	}

}
