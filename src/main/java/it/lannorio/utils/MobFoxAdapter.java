/*
 * Adapts Google Play services mediation requests for banner and interstitial ads onto a separate
 * ad SDK, translating that SDK's callbacks into the mediation listener calls. The banner path
 * builds an AdView sized to the requested AdSize, and the interstitial path builds an AdManager;
 * both install an AdListener that forwards each event only while the stored mediation listener is
 * non-null. showInterstitial depends on a prior requestInterstitialAd. onPause and onResume affect
 * only the banner view, and onDestroy releases both SDK objects and drops both listeners.
 */
package it.lannorio.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/*
 * CustomEvent adapter that serves Google Play services mediation requests
 * (banners and interstitials) through the madserve ad SDK.
 */


public final class MobFoxAdapter implements CustomEventBanner, CustomEventInterstitial 
{
	/**
	 * Every banner and interstitial request built in this class is sent to this endpoint, with
	 * serverParameter passed alongside it.
	 */
	private final static String REQUEST_URL = "http://ads.server.example/md.request.php";

	/**
	 * Each new banner request replaces this view; the banner callbacks read this field when they
	 * fire, not when they were created.
	 */
	AdView adView;
	CustomEventBannerListener bannerListener;
	CustomEventInterstitialListener interstitialListener;
	
	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest adRequest, Bundle customEventExtra) 
	{
		bannerListener = listener;
		Log.d("Sample madserve adapter ", "request banner " + serverParameter);
		if(customEventExtra != null)
		{
			adView = new AdView(context, REQUEST_URL, serverParameter, true, true);
		} 
		else 
		{
			adView = new AdView(context, REQUEST_URL, serverParameter, true, true);
		}
		// The SDK ad space takes its dimensions from the mediation AdSize, so a 320x50 request
		// produces a 320-wide, 50-high space.
		adView.setAdspaceHeight(adSize.getHeight());
		adView.setAdspaceWidth(adSize.getWidth());

		// Each callback checks bannerListener because onDestroy sets it to null, so events that
		// arrive late are dropped instead of reaching a discarded listener.
		adView.setAdListener(new AdListener() 
		{
			@Override 
			public void noAdFound()
			{
				if (bannerListener != null)
				{
					bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); 
				}
				Log.d("Sample madserve adapter ", "noAdFound");
			}
			
		    // Both adShown and adClicked below report onAdOpened, so mediation sees an open event
		    // for either one.
		    @Override
		    public void adShown(Ad ad, boolean interstitial) 
			{
				if (bannerListener != null)
				{
					bannerListener.onAdOpened();
				}	
				Log.d("Sample madserve adapter ", "adShown");
		    }
		    
		    @Override
		    public void adLoadSucceeded(Ad ad)
		    {
				if (bannerListener != null)
				{
					// The loaded view handed to mediation is the current adView field.
					bannerListener.onAdLoaded(adView);
				}
				Log.d("Sample madserve adapter ", "adLoadSucceeded");
		    }

		    @Override
		    public void adClosed(Ad ad, boolean arg1)
		    {
				if (bannerListener != null)
				{
					bannerListener.onAdClosed();
				}	
				Log.d("Sample madserve adapter ", "adClosed");
		    }
		    
		    @Override
		    public void adClicked()
		    {
				if (bannerListener != null)
				{
					bannerListener.onAdOpened();
				}	
				Log.d("Sample madserve adapter ", "adClicked");
		    }
		});
		
		adView.loadNextAd(); 
		// The view stays paused after the load starts until the host calls onResume, which resumes
		// it.
		adView.pause();
	}

	/**
	 * This holds only the latest interstitial manager; showInterstitial and onDestroy work on
	 * whatever instance it currently points to.
	 */
	private AdManager mAdManager;

	@Override
	public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest adRequest, Bundle customEventExtra) 
	{
		interstitialListener = listener;
		if(customEventExtra != null)
		{
			mAdManager = new AdManager(context, REQUEST_URL, serverParameter, true);
		}
		else
		{
			mAdManager = new AdManager(context, REQUEST_URL, serverParameter, true);
		}
		// Video ads are turned off before the request is made.
		mAdManager.setVideoAdsEnabled(false);
		mAdManager.setListener(new AdListener()
		{
			@Override 
			public void noAdFound()
			{
				if (interstitialListener != null)
				{
					interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); 
				}
			}
			
		    @Override
		    public void adShown(Ad ad, boolean interstitial) 
			{
				if (interstitialListener != null)
				{
					interstitialListener.onAdOpened();
				}	
		    }
		    
		    @Override
		    public void adLoadSucceeded(Ad ad)
		    {
				if (interstitialListener != null)
				{
					interstitialListener.onAdLoaded();
				}
		    }

		    @Override
		    public void adClosed(Ad ad, boolean arg1)
		    {
				if (interstitialListener != null)
				{
					interstitialListener.onAdClosed();
				}
		    }
		    
		    // Unlike the banner path, a click here is reported as onAdClicked rather than
		    // onAdOpened.
		    @Override
		    public void adClicked() 
		    {
				if (interstitialListener != null)
				{
					interstitialListener.onAdClicked();
				}
		    }
		});
		
		// This only loads the ad; it is not displayed until showInterstitial is called.
		mAdManager.requestAd();
	}

	@Override
	public void showInterstitial() 
	{
		// If no interstitial request has been made, or the adapter has already been destroyed,
		// this does nothing.
		if (mAdManager != null)
		{
			mAdManager.showAd();
		}
	}
	
	@Override
	public void onDestroy() 
	{
		if (adView != null) 
		{
			adView.release();
			adView = null;
		}
		
		if (mAdManager != null)
		{
			mAdManager.release();
			mAdManager = null;
		}
		
		// The listeners are cleared after the SDK objects are released, so any callback that still
		// fires finds null and does nothing.
		bannerListener = null;
		interstitialListener = null;
	}

	@Override
	public void onPause() 
	{
		// There is no interstitial counterpart here; only the banner view is paused.
		if (adView != null)
		{
			adView.pause();
		}
	}
	
	@Override
	public void onResume() 
	{
		if (adView != null)
		{
			adView.resume();
		}
	}
}
