/*
 * Builds banner ads inside a host FrameLayout and forwards interstitial calls to an
 * AdsInterstitials helper, choosing banner size and ad unit from the screen size class and width
 * in dp. setUpAds clears the host and builds either one ad slot or, in the pure banner model
 * without adMobAllowedAlways, a ViewFlipper holding two slots; each slot gets an AdMob AdView that
 * starts loading as soon as it is created. When an AdMob view fails, its listener gives that
 * slot's frame to the AdsLannorio helper for the current orientation. There is one helper per
 * orientation, created lazily and shared by setup, the listeners and the lifecycle methods.
 * adsStateChanged then shows or hides the host and switches the flipper between list and article
 * slots, so it expects setUpAds to have run first.
 */
package it.lannorio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import it.lannorio.newsengine.R;

/**
 * Defines the ads circuit.
 * 
 * There are 3 models available:
 * <p>1: shows banner in article list view and in article open view.
 * <p>2: shows interstitials in article openning
 * <p>3: shows both banners and interstitials
 * 
 *
 */

public class AdsUtils {
	
	// defines the ads circuits
	private static final int AD_CIRCUIT_ADMOB = 1;		// via admob
	private static final int AD_CIRCUIT_LANNORIO = 2;	// via lannorio server
	
	// defines ads model
	public static final int AD_MODEL_BANNERS = 1;			// Just banners
	public static final int AD_MODEL_INTERSTITIALS= 2;		// just interstitials
	public static final int AD_MODEL_BANNERS_PLUS_INTERSTITIALS = 3;// show both banners and interstitials
	
	/**
	 * Screen states passed to setUpAds and adsStateChanged: 20 for the article list, 21 for an
	 * open article.
	 */
	public static final int AD_STATE_LIST_VIEW = 20;
	public static final int AD_STATE_ARTICLE_VIEW = AD_STATE_LIST_VIEW+1;
	// member variables
	
	// the layout to host adMob object
	protected FrameLayout adMobFrameLayout;
	/**
	 * Frame of the second slot; it is only filled when setUpAds builds the two-slot flipper, and
	 * MyAdMobAdListenerOthers needs it to be non-null before it falls back.
	 */
	protected FrameLayout adMobFrameLayout2;
	
	// the adView of adMob
	private AdView adMobView;
	private AdView adMobView2;
	
	private com.adsdk.sdk.banner.AdView pineAdViewPortrait;
	private com.adsdk.sdk.banner.AdView pineAdViewLandscape; 
	
	/**
	 * Per-orientation AdMob view, size and request cached by updateAdMobView, so each orientation
	 * creates and loads its view only once; later calls re-add the cached view.
	 */
	private AdSize adr_portrait_adsize;
	private AdRequest adr_portrait;
	private AdView adMobViewPortrait = null;
	
	private AdSize adr_landscape_adsize;
	private AdRequest adr_landscape;
	private AdView adMobViewLandscape = null;
	
	// flag indicating if the adMob circuit is always allowed
	public boolean adMobAllowedAlways;
	protected FrameLayout frameLayout;
	protected Activity mActivity;
	
	
	/**
	 * One helper per orientation, created only by setAdsLannorio and looked up through
	 * getAdsLannorio.
	 */
	private AdsLannorio mAdsLannorioPortrait;
	private AdsLannorio mAdsLannorioLandscape;
	
	AdListener adMobAdListener,adMobAdListenerOthers;	
	public int adModel;
	/**
	 * Exists only after setUpAds ran in the banner model with adMobAllowedAlways false;
	 * adsStateChanged touches it only under the same condition.
	 */
	private ViewFlipper flip;
	private int portraitAdCircuit;
	private int landscapeAdCircuit;
	/**
	 * Created in onResume and dropped in onPause after all its pending callbacks and messages are
	 * removed.
	 */
	private Handler mHandler;
	private boolean adsRunning;
	private AdsInterstitials adsInterstitials;
	

	

	public AdsUtils(Activity activity,
			FrameLayout frameLayout, String packageName,
			boolean addAlwaysUsingAdMob,int adsModel) {
		mActivity = activity;
		this.frameLayout = frameLayout;
		adMobAllowedAlways = addAlwaysUsingAdMob;
		// Both listeners are built here, before any AdView, because getAdMobView and
		// updateAdMobView attach them to every view they create.
		adMobAdListener = new MyAdMobAdListener(activity);
		adMobAdListenerOthers = new MyAdMobAdListenerOthers(activity);
		adsInterstitials = new AdsInterstitials(activity,adsModel);
		adModel = adsModel;
		
		MyLog.d("AdsUtils", "Init with amobAllowed"+addAlwaysUsingAdMob);
	}
	

	/**
	 * Gets the suggested ad SIZE and banner size depending on the screen size of the device
	 * 
	 * @param context
	 * @return AdSize and banner size according to the screen size of the device
	 */
	public bannerSize getBannerAdSize(Context context) {
		// Defaults match the smart-banner tier; every branch below overwrites all three values.
		int adWidth = 360;
		int adHeight = -2;
		AdSize adSize = AdSize.SMART_BANNER;

		// getting screen resources
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// Width in dp is truncated, e.g. 1080 px at density 3.0 gives 360 dp and a smart banner,
		// while 1000 px at density 3.0 gives 333 dp and the 320x50 banner.
		int dpWidth = (int)(metrics.widthPixels/metrics.density);
		int screenSize = r.getConfiguration().screenLayout;
		screenSize &= Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize ==Configuration.SCREENLAYOUT_SIZE_NORMAL || screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			MyLog.d("AdMob ads","Screen size less than normal");
			if (dpWidth>=360)// smart banner will take care of resolution scaling
			{
				adSize = AdSize.SMART_BANNER;
				adWidth = 360;
				adHeight = -2;
			}
			else
			{
				adSize = AdSize.BANNER;
				adWidth = 320;
				adHeight = 50;
			}

		}
		else
		{
			// On a large screen in landscape the height in dp is measured in place of the width
			// before the thresholds below are applied.
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE && r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				dpWidth = (int)(metrics.heightPixels/metrics.density);
			}
			// Tiers run from widest down, e.g. 800 dp gives LEADERBOARD 728x90, 600 dp gives
			// FULL_BANNER 480x60 and 470 dp gives FULL_BANNER 468x60; the two FULL_BANNER tiers
			// differ only in width and key.
			if (dpWidth >=728){
				adSize = AdSize.LEADERBOARD;
				adWidth = 728;
				adHeight = 90;
			}
			else if (dpWidth>=480)
			{
				adSize = AdSize.FULL_BANNER;
				adWidth = 480;
				adHeight = 60;
			}
			else if (dpWidth >=468)
			{
				adSize = AdSize.FULL_BANNER;
				adWidth = 468;
				adHeight = 60;
			}
			else if (dpWidth>=360)
			{
				adSize = AdSize.SMART_BANNER;
				adWidth = 360;
				adHeight = -2;
			}
			else
			{
				adSize = AdSize.BANNER;
				adWidth = 320;
				adHeight = 50;
			}
		}




		MyLog.d("AdMob ads","Config screen size " +(r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ));
		MyLog.d("AdMob ads","size "+adWidth+"x"+adHeight+" scale "+metrics.density);
		bannerSize answer = new bannerSize();
		answer.adSize = adSize;
		answer.height = adHeight;
		answer.width = adWidth;
		// Key joins width and height, e.g. "728x90", or "360x-2" for the smart-banner tier.
		answer.key = Integer.toString(adWidth)+"x"+Integer.toString(adHeight);
		return answer;
	}


	

	/**
	 * Any state other than the two constants changes nothing. The combined
	 * banners-plus-interstitials model shows the banner in the list state and hides it in the
	 * article state.
	 */
	public void adsStateChanged(int state){
		Log.d("Lannorio adsutils","state changed to "+state);

		switch (state){
		case AD_STATE_LIST_VIEW: // user is on the left frame with list view
			if (adModel == AD_MODEL_INTERSTITIALS)
				frameLayout.setVisibility(View.GONE);
			else
			{
				frameLayout.setVisibility(View.VISIBLE);
				if (adModel == AD_MODEL_BANNERS && !adMobAllowedAlways) // on banner model only
				{
					flip.setDisplayedChild(0);
				}
			}	
			break;

		case AD_STATE_ARTICLE_VIEW: // user is reading an article
			if (adModel == AD_MODEL_BANNERS){
				frameLayout.setVisibility(View.VISIBLE);
				if (!adMobAllowedAlways)
				{
					flip.setDisplayedChild(1);
				}
			}
			else
				frameLayout.setVisibility(View.GONE);
			break;
		}

	}


	/**
	 * Returns the lannorio ads helper for the current screen orientation, creating it if needed
	 * @return lannorio ads helper for the current orientation
	 */
	final AdsLannorio getAdsLannorio()
	{
		// If mActivity is null, or the orientation is anything other than portrait, the landscape
		// helper is used.
		if (mActivity != null && mActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			if  (mAdsLannorioPortrait==null)
			{
				setAdsLannorio();	
			}
			return mAdsLannorioPortrait;
		}
		else
		{
			if (mAdsLannorioLandscape==null)
			{
				setAdsLannorio();
			}
			return mAdsLannorioLandscape;
		}
	}

	
	/**
	 * Idempotent: creates only the missing helper for the current orientation. It passes the
	 * banner size measured at that moment, so a helper keeps the size of the orientation it was
	 * created in.
	 */
	public void setAdsLannorio()
	{
		
		if (mActivity != null && mActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			if (mAdsLannorioPortrait == null)
				mAdsLannorioPortrait = new AdsLannorio(mActivity,
						  null,
						  null,
						  getBannerAdSize(mActivity));
		}
		else
		{
			if (mAdsLannorioLandscape == null)
				mAdsLannorioLandscape = new AdsLannorio(mActivity,
						  null,
						  null,
						  getBannerAdSize(mActivity));
		}

	}


	/**
	 * The state argument is only used to pick the initial flipper child. The caller should pass
	 * the same state it later gives to adsStateChanged.
	 */
	public void setUpAds(int state){
		MyLog.d("ads", "setUpAds");
		if (frameLayout == null){
			MyLog.d("ads", "putAdMobOnScreen error layout null");
			return;
		}

		// Clearing the host first lets setUpAds run again, for instance after a rotation, without
		// stacking old slots.
		frameLayout.removeAllViews();
		if (adModel == AD_MODEL_BANNERS || adModel == AD_MODEL_BANNERS_PLUS_INTERSTITIALS)
		{
			frameLayout.setVisibility(View.VISIBLE);
			setAdsLannorio();
			frameLayout.setContentDescription("Main ads frame layout");
			FrameLayout adFrameLayout;
			
			// Only this configuration gets two slots, the list slot first and the article slot
			// second. In every other banner configuration the host frame itself is the single
			// slot, tagged "1".
			if (adModel == AD_MODEL_BANNERS && !adMobAllowedAlways) // we only show 2 ads on banners mode
			{
			
				flip = new ViewFlipper(mActivity);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				frameLayout.addView(flip,lp);
				flip.setContentDescription("Ads ViewFlipper");
				adFrameLayout = new FrameLayout(mActivity);
				flip.addView(adFrameLayout,lp);
				adFrameLayout.setContentDescription("Ads Article list");
				FrameLayout adFrameLayout2 = new FrameLayout(mActivity);
				flip.addView(adFrameLayout2,lp);
				adFrameLayout2.setContentDescription("Ads Article open");
				adFrameLayout.setTag("1");
				adFrameLayout2.setTag("2");
				// The helper gets the second frame before its AdMob view is attached, so a load
				// failure can already fall back into it.
				getAdsLannorio().adView2 = adFrameLayout2;

				adMobFrameLayout2 = adFrameLayout2;
				// The second slot is filled before the first. The first slot's frame is handed to
				// the helper and filled last, below, in both branches.
				setUpAdMobView(adFrameLayout2,false);
				if (state == AD_STATE_LIST_VIEW)
					flip.setDisplayedChild(0);
				else
					flip.setDisplayedChild(1);

			}
			else
			{
				adFrameLayout = frameLayout;
				adFrameLayout.setTag("1");
			}

			// getAdsLannorio is always non-null here, because setAdsLannorio above created the
			// helper for this orientation.
			getAdsLannorio().adView = adFrameLayout;
			setUpAdMobView(adFrameLayout,true);
		}
		else
		{
			frameLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * firstView selects which set of fields (slot one or slot two) is written. removeAllViews
	 * leaves exactly one AdView per slot, sized to the ad's height in pixels. Marking the slot as
	 * an AdMob slot lets the helper know the frame is occupied, until a failed load switches the
	 * slot back to its own type.
	 */
	void setUpAdMobView(FrameLayout adFrameLayout, boolean firstView) {
		if (firstView)
		{
			adMobView = getAdMobView(firstView);
			adMobFrameLayout = adFrameLayout;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, adMobView.getAdSize().getHeightInPixels(mActivity));
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			adFrameLayout.removeAllViews();
			adFrameLayout.addView(adMobView,lp);
			getAdsLannorio().adViewType = AdsLannorio.ADVIEW_TYPE_ADMOB;
		}
		else
		{
			adMobView2 = getAdMobView(firstView);
			adMobFrameLayout2 = adFrameLayout;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, adMobView2.getAdSize().getHeightInPixels(mActivity));
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			adFrameLayout.removeAllViews();
			adFrameLayout.addView(adMobView2,lp);
			getAdsLannorio().adViewType2 = AdsLannorio.ADVIEW_TYPE_ADMOB;
		}

	}
	

	/**
	 * Only forwards to the interstitial helper created in the constructor with the same ads model.
	 */
	public void showInterstitial(){
		adsInterstitials .showInterstitial();
	}

/**
 * sets the ad size according to screen density
 * 
 * @param adSize the size of the banner depending on the screen size of the device
 */
	public void updateAdMobView(AdSize adSize) {

		// getting screen resources
		Resources r = mActivity.getResources();
		// The display's metrics are written into this object before it is used for the minimum
		// height below.
		DisplayMetrics metrics = r.getDisplayMetrics();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		int screenSize = r.getConfiguration().screenLayout;

		screenSize &= Configuration.SCREENLAYOUT_SIZE_MASK;

		String adName;
		// The ad unit string follows the computed banner tier; the smart banner and the plain
		// banner share the default unit.
		bannerSize bannerSize = getBannerAdSize(mActivity);
		if (bannerSize.adSize == AdSize.FULL_BANNER)
		{
			adName = mActivity.getString(R.string.AdMobMediationTab7ID);
		}
		else if (bannerSize.adSize == AdSize.LEADERBOARD)
		{
			adName = mActivity.getString(R.string.AdMobMediationTab10ID);
		}
		else
		{
			adName = mActivity.getString(R.string.AdMobMediationID);
		}
			
		AdView ad = new AdView(mActivity);
		ad.setAdUnitId(adName);
		ad.setAdSize(bannerSize.adSize);
		ad.setBackgroundColor(Color.WHITE);
		ad.setAdListener(adMobAdListener);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, bannerSize.height, Gravity.CENTER_HORIZONTAL);

		Log.d("LANNORIO", "width: "+Integer.toString(bannerSize.width)+" adSize: "+bannerSize.adSize.toString());

		// An orientation other than portrait or landscape adds nothing to the host.
		switch (mActivity.getResources().getConfiguration().orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			if (adMobViewPortrait ==null)
			{
				Log.d("LANNORIO", "Creating ad Request adSize: "+bannerSize.adSize.toString());
				adr_portrait_adsize = bannerSize.adSize;
				adMobViewPortrait = new AdView(mActivity);
				adMobViewPortrait.setAdSize(bannerSize.adSize);
				adMobViewPortrait.setAdUnitId(adName);
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rl.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
				adMobViewPortrait.setLayoutParams(rl);
				adMobViewPortrait.setTag("ADMOB");
				// Minimum height is 20 dp in pixels, e.g. 40 px at density 2.0.
				adMobViewPortrait.setMinimumHeight((int)(20 * metrics.density));
				frameLayout.addView(adMobViewPortrait);
				adMobViewPortrait.setAdListener(adMobAdListener);
				// The request is built once per orientation and reused by any later AdView for
				// that orientation.
				if (adr_portrait == null)
				{
					adr_portrait = getAdMobAdRequest(mActivity);
				}
				adMobViewPortrait.loadAd(adr_portrait);
			}
			else
			{
				frameLayout.addView(adMobViewPortrait);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (adMobViewLandscape ==null)
			{
				Log.d("LANNORIO", "Creating ad Request adSize: "+bannerSize.adSize.toString());
				adr_landscape_adsize = bannerSize.adSize;
				adMobViewLandscape = new AdView(mActivity);
				adMobViewLandscape.setAdSize(bannerSize.adSize);
				adMobViewLandscape.setAdUnitId(adName);
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rl.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
				adMobViewLandscape.setLayoutParams(rl);
				adMobViewLandscape.setTag("ADMOB");
				adMobViewLandscape.setMinimumHeight((int)(20 * metrics.density));
				frameLayout.addView(adMobViewLandscape);
				adMobViewLandscape.setAdListener(adMobAdListener);
				if (adr_landscape == null)
				{
					adr_landscape = getAdMobAdRequest(mActivity);
				}
				adMobViewLandscape.loadAd(adr_landscape);
			}
			else
			{
				frameLayout.addView(adMobViewLandscape);
			}
			break;
		}
	}
	
	/**
	 * The request carries the last network-provider location when one can be read. Any exception,
	 * such as a missing location permission, is swallowed, so the request is still built, only
	 * without a location.
	 */
	AdRequest getAdMobAdRequest(Context context)
	{
		AdRequest.Builder bilder = new AdRequest.Builder();
		try
		{
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null)
			{
				Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				bilder.setLocation(lastLocation);
			}
		}
		catch (Exception e) 
		{
			// location is optional for the ad request
		}
		return bilder.build();
	}
	
	
	
	void showAd(View view)
	{
		// A null view is ignored. Otherwise the view is tagged "OwnAds", centred horizontally and
		// appended to the host.
		if (view!=null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			view.setTag("OwnAds");
			view.setLayoutParams(lp);
			frameLayout.addView(view);
		}
	}

	/**
	 * Picks the size tier with the same dp thresholds as getBannerAdSize, but gives width and
	 * height in pixels. Normal and small screens always get the 320x50 banner, with no
	 * smart-banner tier. Large screens below 468 dp also fall to the banner. For example, density
	 * 2.0 and the leaderboard tier give 1456x180 px. Slot one and slot two use different ad unit
	 * strings.
	 */
	AdView getAdMobView(boolean firstView) {
		Resources r = mActivity.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		int dpWidth = (int) (metrics.widthPixels/metrics.density);
		int adWidth = 320;
		int adHeight = 50;
		int screenSize = r.getConfiguration().screenLayout;
		String adName;
		AdSize adSize;
		int screenSizeConstant = screenSize & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSizeConstant ==Configuration.SCREENLAYOUT_SIZE_NORMAL || screenSizeConstant == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			MyLog.d("AdMob ads","Screen size less than normal");
			adSize = AdSize.BANNER;
			adWidth = (int)(metrics.density*320); 
			adHeight = (int)(metrics.density*50); 
			if (firstView)
			{
				adName = mActivity.getString(R.string.AdMobMediationID);
			}
			else
			{
				adName = mActivity.getString(R.string.AdMobMediationOthersID);
			}

		}
		else
		{
			if (screenSizeConstant == Configuration.SCREENLAYOUT_SIZE_LARGE && r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				dpWidth = (int) (metrics.heightPixels/metrics.density);
			}
			if (dpWidth >=728){
				adSize = AdSize.LEADERBOARD;
				adWidth = (int)(metrics.density*728);
				adHeight = (int)(metrics.density*90);
				if (firstView)
				{
					adName = mActivity.getString(R.string.AdMobMediationTab10ID);
				}
				else
				{
					adName = mActivity.getString(R.string.AdMobMediationOthersTab10ID);
				}
			}
			else if (dpWidth>=480)
			{
				adSize = AdSize.FULL_BANNER;
				adWidth = (int)(metrics.density*480);
				adHeight = (int)(metrics.density*60);
				if (firstView)
				{
					adName = mActivity.getString(R.string.AdMobMediationTab7ID);
				}
				else
				{
					adName = mActivity.getString(R.string.AdMobMediationOthersTab7ID);
				}
			}
			else if (dpWidth >=468)
			{
				adSize = AdSize.FULL_BANNER;
				adWidth = (int)(metrics.density*468);
				adHeight = (int)(metrics.density*60);
				if (firstView)
				{
					adName = mActivity.getString(R.string.AdMobMediationTab7ID);
				}
				else
				{
					adName = mActivity.getString(R.string.AdMobMediationOthersTab7ID);
				}
			}
			else
			{
				adSize = AdSize.BANNER;
				adWidth = (int)(metrics.density*320);
				adHeight = (int)(metrics.density*50);
				if (firstView)
				{
					adName = mActivity.getString(R.string.AdMobMediationID);
				}
				else
				{
					adName = mActivity.getString(R.string.AdMobMediationOthersID);
				}
			}
		}

		MyLog.d("AdMob ads","Config screen size " +(r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ));
		MyLog.d("AdMob ads","size "+adWidth+"x"+adHeight+" scale "+metrics.density);
		AdView ad = new AdView(mActivity);
		ad.setAdUnitId(adName);
		ad.setAdSize(adSize);
		ad.setBackgroundColor(Color.WHITE);
		// Each slot gets its own listener, so a failure falls back into that slot's frame only.
		ad.setAdListener(firstView ? adMobAdListener : adMobAdListenerOthers );
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, adHeight, Gravity.CENTER_HORIZONTAL);
		ad.setLayoutParams(lp);
		AdRequest.Builder bilder = new AdRequest.Builder();
		try
		{
		LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null)
		{
		Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		bilder.setLocation(lastLocation);
		}
		}
		catch (Exception e) 
		{
		// location is optional for the ad request
		}

		// The ad starts loading here, so callers only need to attach the returned view.
		ad.loadAd(bilder.build());


		return ad;
	}

	/**
	 * Always returns null.
	 */
	View getOwnAppsAd() {
		return null;
	}


	public void onPause(){
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		// getAdsLannorio creates the helper for the current orientation when it is missing. The
		// null check therefore always passes, and these lifecycle forwards may also create a
		// helper.
		if (getAdsLannorio() != null)
			getAdsLannorio().onPause();
	}

	public void onResume(){
		if (mHandler == null)
			mHandler = new Handler();
		if (getAdsLannorio() != null)
			getAdsLannorio().onResume();
	}

	public void onStart(){
		if (adMobView != null)
			adMobView.resume();
		if (getAdsLannorio() != null)
			getAdsLannorio().onStart();
	}
	public void createInterstitial(){
		// Passes false to the interstitial helper's createInterstitial.
		adsInterstitials  .createInterstitial(false);
	}
	public void onStop(){
		if (adMobView != null)
			adMobView.pause();
		if (getAdsLannorio()  != null){
			getAdsLannorio().onStop();		
		}
	}

	// listener of the first adMob view, falls back to the own circuit on failure
	public class MyAdMobAdListener extends AdListener {

		/**
		 * Shadows the outer mActivity; onAdLoaded reads this copy, given at construction.
		 */
		final Activity mActivity;
		public MyAdMobAdListener(Activity activity)
		{
			super();
			mActivity = activity;
		}
		/**
		 * The helper is looked up by the orientation at failure time, so after a rotation it may
		 * not be the helper that set up the slot. The slot-one frame is handed over and marked as
		 * an own-circuit slot before loadAdView(0,1) is called.
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			MyLog.d("AdMob Ads", "onAdFailedToLoad, calling own circuit ");
			if (adMobFrameLayout!=null && getAdsLannorio() != null)
			{
				getAdsLannorio().adView = adMobFrameLayout;
				getAdsLannorio().adViewType = AdsLannorio.ADVIEW_TYPE_LANNORIO;
				getAdsLannorio().loadAdView(0,1);
			}
		}
		@Override
		public void onAdLoaded() {
			MyLog.d("AdMob Ads", "Ad Received");
			if (mActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
				MyLog.d("AdMob Ads", "Ad Received Landscape");
			else
				MyLog.d("AdMob Ads", "Ad Received Portrait");
		}
	}

	// listener of the second adMob view, falls back to the own circuit on failure
	public class MyAdMobAdListenerOthers extends AdListener {

		/**
		 * Shadows the outer mActivity, the same way as in MyAdMobAdListener.
		 */
		final Activity mActivity;
		public MyAdMobAdListenerOthers(Activity activity)
		{
			super();
			mActivity = activity;
		}
		
		
		/**
		 * Nothing happens unless setUpAds built the two-slot flipper, because only that path sets
		 * adMobFrameLayout2.
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			MyLog.d("AdMob Ads Others", "onAdFailedToLoad, calling own circuit ");
			if (adMobFrameLayout2!=null && getAdsLannorio() != null)
			{
				getAdsLannorio().adView2 = adMobFrameLayout2;
				getAdsLannorio().adViewType2 = AdsLannorio.ADVIEW_TYPE_LANNORIO;
				// Same fallback for slot two, in the second frame.
				getAdsLannorio().loadAdView(0,2);
			}
		}
		@Override
		public void onAdLoaded() {
			MyLog.d("AdMob Ads Others", "Ad Received");
			if (mActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
				MyLog.d("AdMob Ads Others", "Ad Received Landscape");
			else
				MyLog.d("AdMob Ads Others", "Ad Received Portrait");
		}
	}

	// ad size, banner dimensions and size key for the current screen
	public class bannerSize
	{
		/**
		 * Filled only by getBannerAdSize: the AdMob size class, width and height in dp for that
		 * tier, and a "WxH" key built from them.
		 */
		AdSize adSize;
		int height;
		String key;
		int width;
	}

}
