/*
 * Shows banner ads in up to two FrameLayout slots and reloads each one on a timer driven by a
 * Handler. loadAdView(0, n) marks slot n as a Lannorio slot and calls loadLannorio, which places a
 * new ad view with a listener in the slot. When an ad loads, the slot's next refresh is queued
 * after 65 seconds; when none is found, loadAdView(order + 1) queues a retry after 10 seconds.
 * Each queued message makes RefreshHandler clear the slot's refreshing flag and call loadAdView(0,
 * n) again, so the cycle repeats. The per-slot refreshing flags keep at most one refresh pending
 * per slot, and onStart, onStop and onDestroy must be called from the host's lifecycle to clear
 * the queue and restart it.
 */
package it.lannorio.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdResponse;
import com.adsdk.sdk.banner.AdView;
import com.google.android.gms.ads.AdSize;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaAdViewListener;

import it.lannorio.newsengine.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * To load an ad use appropriate calls in onStart, onStop, onDestroy of class
 * where FrameLayout content holder is located
 */
public class AdsLannorio {
	
	/**
	 * Delay after a successful load; scheduleRefreshBanner(int) uses it, and so does onStart.
	 */
	private static final long TIME_TO_REFRESH_IN_MILLIS = 65000; 
	/**
	 * Delay after a failure; the default branch of loadAdView uses it before starting over at
	 * order 0.
	 */
	private static final long TIME_TO_REFRESH_AFTER_FAILURE= 10000;
	/**
	 * Value of Message.what; RefreshHandler ignores any message with another value.
	 */
	private static final int MSG_REFRESH_BANNER = 4;

	static final int ADVIEW_TYPE_NO_AD = 0;
	static final int ADVIEW_TYPE_ADMOB = 1;
	static final int ADVIEW_TYPE_LANNORIO = 2;
	
	/**
	 * Set only by loadAdView; onStart reads it to decide whether slot 1 gets a new refresh.
	 */
	public int adViewType = ADVIEW_TYPE_NO_AD;

	public int adViewType2 = ADVIEW_TYPE_NO_AD;
	
	
	private RefreshHandler handler;
	
	/**
	 * True while a refresh message for slot 1 is queued. RefreshHandler clears it before
	 * reloading, and onStart, onStop and onDestroy clear it when they empty the queue.
	 */
	boolean adViewRefreshing;

	boolean adView2Refreshing;
	private Activity mActivity;

	/**
	 * Slot 1 container; the loaders replace all of its children with the ad view.
	 */
	public FrameLayout adView;
	
	public FrameLayout adView2;
	
	/**
	 * Holds the owner only weakly, so a pending delayed message does not keep the AdsLannorio (and
	 * through it the Activity) alive; if it has been collected, the refresh is dropped.
	 */
	public static class RefreshHandler extends Handler {
		private final WeakReference<AdsLannorio> mAdsLannorio;
		
		public RefreshHandler(AdsLannorio a) {
			super();
			mAdsLannorio = new WeakReference<AdsLannorio>(a);
		}
		
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_BANNER:
				/**
				 * Refresh the ad on the banner
				 */
				MyLog.d("RefreshHandler", "Banner refresh requested");
				AdsLannorio adsLannorio = mAdsLannorio.get();
				// arg1 carries the slot number, 1 or 2, set by scheduleRefreshBanner.
				int adViewNumber = msg.arg1;
				if (adsLannorio != null) {
					if (adViewNumber == 1) {
						// The flag is cleared before reloading so the load's own success or
						// failure callback can queue the next refresh; otherwise
						// scheduleRefreshBanner would bail out and the slot would stop refreshing.
						adsLannorio.adViewRefreshing = false;
						adsLannorio.loadAdView(0, 1);
					}
					if (adViewNumber == 2) {
						adsLannorio.adView2Refreshing = false;
						adsLannorio.loadAdView(0, 2);
					}
				}
				break;
			}
		}
	};
	
	public void scheduleRefreshBanner(int adViewNumber) {
		scheduleRefreshBanner(adViewNumber, TIME_TO_REFRESH_IN_MILLIS);
	}
	
	/**
	 * Example: two success callbacks for slot 1 within 65 seconds; the first sets adViewRefreshing
	 * and queues a message, and the second returns early, so only one reload follows.
	 */
	public void scheduleRefreshBanner(int adViewNumber, long delay) {
		Message msg = new Message();
		if(adViewNumber == 1) {
			MyLog.d("AdsLannorio", "scheduleRefreshBanner invoked view 1");
			msg.arg1 = 1;
			if (adViewRefreshing) {
				MyLog.d("AdsLannorio", "adView 1 already refreshing. bailing out");
				return;
			} else {
				adViewRefreshing = true;
			}
		} else if (adViewNumber == 2) {
			MyLog.d("AdsLannorio", "scheduleRefreshBanner invoked view 2");
			msg.arg1 = 2;
			if (adView2Refreshing) {
				MyLog.d("AdsLannorio", "adView 2 already refreshing. bailing out");
				return;
			} else {
				adView2Refreshing = true;
			}
		} else {
			// Unknown slot numbers only log, with a stack trace, and queue nothing.
			MyLog.d("AdsLannorio Error", "scheduleRefreshBanner invoked with unknown view index", new Exception());
			return;
		}
		msg.what = MSG_REFRESH_BANNER;
		// Delivered on the Looper of the thread that built the handler in the constructor.
		handler.sendMessageDelayed(msg, delay);
	}
	
	/**
	 * Sizes in dp; loadMMedia picks the largest that canFit accepts.
	 */
	private static final int MMEDIA_BANNER_AD_WIDTH = 320;
	private static final int MMEDIA_BANNER_AD_HEIGHT = 50;
	
	private static final int MMEDIA_IAB_LEADERBOARD_WIDTH = 728;
	private static final int MMEDIA_IAB_LEADERBOARD_HEIGHT = 90;
	
	private static final int MMEDIA_MED_BANNER_WIDTH = 480;
	private static final int MMEDIA_MED_BANNER_HEIGHT = 60;
	
	private AdsUtils.bannerSize bSize = null;

	
	/**
	 * @param a	activity
	 * @param view	first ad container
	 * @param view2	second ad container
	 * @param bs	banner size
	 */
	public AdsLannorio(Activity a, FrameLayout view, FrameLayout view2, AdsUtils.bannerSize bs) {
		// The handler is created here, so scheduleRefreshBanner can be used once construction is
		// done.
		mActivity = a;
		bSize = bs;
		adView = view;
		adView2 = view2;
		handler = new RefreshHandler(this);
	}
	
	/**
	 * Works through reflection so one method fits either kind of params. A public int gravity
	 * field, as in FrameLayout params, is set to CENTER_HORIZONTAL; otherwise addRule(int), as in
	 * RelativeLayout params, is tried. Params with neither stay unchanged, and every exception is
	 * swallowed.
	 */
	public void centerLayoutHorizontally(LayoutParams lp) {
		try {
			Field gravityField = lp.getClass().getField("gravity");
			gravityField.setInt(lp, android.view.Gravity.CENTER_HORIZONTAL);
		} catch (Exception e) {
			try {
				Method addRule = lp.getClass().getMethod("addRule", int.class);
				if(addRule != null)
					addRule.invoke(lp, RelativeLayout.CENTER_HORIZONTAL);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Latest view built by loadLannorio, for either slot; each load replaces it.
	 */
	AdView pAdView;
	
	/**
	 * Modifies the params object passed in and sets it on the new view. loadLannorio passes the
	 * container's own params, so the container's height changes too.
	 */
	AdView getPineAdView(ViewGroup.LayoutParams lp) {
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int deviceWidth = (int) ((float)metrics.widthPixels / metrics.density);
		int height = 50;
		String pubID;
		// The publisher ID is picked by banner size: leaderboard, full banner, or the default ID
		// for all others.
		if(bSize.adSize == AdSize.LEADERBOARD)
					pubID = mActivity.getString(R.string.LannoRioPubTab10ID);
		else if(bSize.adSize == AdSize.FULL_BANNER)
					pubID = mActivity.getString(R.string.LannoRioPubTab7ID);
		else
					pubID = mActivity.getString(R.string.LannoRioPubID);
		// A smart banner keeps 50 dp; other sizes use the dp height of bSize.
		if(bSize.adSize != AdSize.SMART_BANNER)
					height = bSize.height;
		// dp to px: for example, 50 dp at density 2.0 gives 100 px.
		lp.height = (int) (height * metrics.density);
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		centerLayoutHorizontally(lp);
		AdView adView = new AdView(mActivity, "http://mads.backend-us.adhost.example/md.request.php", pubID, true, true);
		adView.setAdspaceHeight(height);
		adView.setAdspaceWidth(bSize.width);
		adView.setAdspaceStrict(false);
		adView.setBackgroundColor(Color.WHITE);
		adView.setLayoutParams(lp);
		adView.setRefreshTime(0);
		
		return adView;
	}
	
	/**
	 * Acts on slot 1 only. The cast throws ClassCastException unless the container's params are
	 * RelativeLayout.LayoutParams.
	 */
	protected void putOwnAdOnScreen() {
		MyLog.d("ads", "putOwnAdOnScreen");
		adView.removeAllViews();
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		MyLog.d("Own Ad", "Fetching own ad");
	}
	

	
	/**
	 * which is the position in the fallback chain: 0 loads the Lannorio ad, any higher value waits
	 * 10 seconds and then starts again from 0 via the refresh handler.
	 */
	void loadAdView(int which, int adViewNumber) {
		MyLog.d("lannorio", "adsLannorio loadAdView " + which);
		FrameLayout b = null;
		if(adViewNumber == 1) {
			b = adView;
			// Marks the slot as Lannorio so onStart knows to restart its refresh cycle.
			adViewType = ADVIEW_TYPE_LANNORIO;	
		} else if(adViewNumber == 2) {
			b = adView2;
			adViewType2 = ADVIEW_TYPE_LANNORIO;	
		} else {
			MyLog.d("AdsLannorio", "Bad index "+ adViewNumber);
			return;			
		}
		// which is the number of failures so far in this cycle. Example: noAdFound at order 0
		// calls loadAdView(1, n), which queues a retry after 10 seconds, and the handler then
		// calls loadAdView(0, n).
		switch (which) {
		case 0:
			loadLannorio(which, adViewNumber);
			break;
		default:
			scheduleRefreshBanner(adViewNumber, TIME_TO_REFRESH_AFTER_FAILURE);
			break;
		}
	}
	
	void loadLannorio(final int order, final int adViewNumber) {
		MyLog.d("AdsLannorio", "Lannorio fetch ad");
		String aVn = "1";
		FrameLayout b = null;
		if(adViewNumber == 1) {
			aVn = "1";
			b = adView;
		}
		else if(adViewNumber == 2) {
			aVn = "2";
			b = adView2;
		} else {
			MyLog.d("AdsLannorio", "Bad index "+ adViewNumber);
			return;			
		}
		// b is null only if the chosen container field is null; then nothing is loaded and no
		// refresh is queued.
		if(b != null) {
			final String s = aVn;
			pAdView = getPineAdView(b.getLayoutParams());
			pAdView.setContentDescription("Lannorio Ad view " + s);
			// A new listener for each load, so it logs, resizes and refreshes the slot and the view
			// of this load.
			final View slotView = pAdView;
			pineAdListener  = new AdListener() {
				
				@Override
				public void adLoadSucceeded(Ad ad) {
					MyLog.d("AdsLannorio", "Lannorio ad received " + s);
					// Comparing the class name matches only AdResponse itself, not a subclass.
					if ("com.adsdk.sdk.AdResponse".equals(ad
							.getClass().getName())) {
						AdResponse adResponse = (AdResponse) ad;
						MyLog.d("AdsLannorio", "Lannorio adResponse " + s + " " + adResponse.getBannerWidth() + "x" + adResponse.getBannerHeight() + " type " + adResponse.getType());
						// A positive banner height resizes the view to the size in the response.
						// Otherwise, as for a text ad, the height set by getPineAdView stays.
						if(adResponse.getBannerHeight() > 0) {
							slotView.getLayoutParams().height = adResponse.getBannerHeight();
							slotView.getLayoutParams().width = adResponse.getBannerWidth();
						} else {
							MyLog.d("AdsLannorio", "text : " + ((AdResponse) ad).getText());
						}
					}
					// A successful load schedules the next refresh; noAdFound retries after 10
					// seconds.
					scheduleRefreshBanner(adViewNumber);
				}
				
				@Override
				public void adClosed(Ad arg0, boolean arg1) {
					MyLog.d("AdsLannorio", "Lannorio ad closed " + s);
				}
				
				@Override
				public void adClicked() {
					MyLog.d("AdsLannorio", "Lannorio ad clicked " + s);
				}
				
				@Override
				public void adShown(Ad arg0, boolean arg1) {
					MyLog.d("AdsLannorio", "Lannorio ad shown " + arg0.toString() + " " + s);
				}
				
				@Override
				public void noAdFound() {
					MyLog.d("AdsLannorio", "Lannorio ad failed to receive " + s);
					loadAdView(order + 1, adViewNumber);
				}
			};
			// The listener is attached before the view goes into the slot and resume is called.
			pAdView.setAdListener(pineAdListener);
			b.removeAllViews();
			b.addView(pAdView);
			pAdView.resume();
		}
	}
	
	private AdListener pineAdListener;
	
	private MMAdView mmadView;
	private RequestListener mmediaListener;

	private TorrozaAdViewListener torrozaListener;
	
	private TorrozaAdView nadView;
	
	/**
	 * TorrozaAdManager is configured through static setters on every call, so location, features
	 * and impression group apply to all Torroza views.
	 */
	void loadTorroza(final int order, final int adViewNumber) {
		FrameLayout b;
		final String s;
		if(adViewNumber == 1) {
			s = "1";
			b = adView;
		}
		else if(adViewNumber == 2) {
			s = "2";
			b = adView2;
		} else {
			MyLog.d("AdsLannorio", "Bad index "+ adViewNumber);
			return;
		}
		// The location provider is created once and reused for every Torroza request.
		if(devLoc == null) {
			devLoc = new DeviceLocation() {
				
				@Override
				public Location getLocation() {
					return getUserLocation();
				}
			};
		}
		TorrozaAdManager.setLocationAwareness(devLoc);
		String[] f = {"no-calendar", "no-sms", "no-photo", "no-phone"};
		TorrozaAdManager.setFeatures(f);
		String torrozaPosition = "banner";
		if(bSize.adSize == AdSize.LEADERBOARD) {
					torrozaPosition = "leader";
		}
		String impressionGroup = null;
		// A missing string resource throws, which leaves impressionGroup null.
		try {
			impressionGroup = mActivity.getString(R.string.TorrozaImpressionGroup);
		} catch (Exception nfe) {
			// Impression groups are optional.
		}
		if(impressionGroup != null && !"".equals(impressionGroup)) {
			TorrozaAdManager.addImpressionGroup(torrozaPosition, impressionGroup);
			MyLog.d("AdsLannorio", "Lannorio Torroza using impression group " + impressionGroup);
		}
		MyLog.d("AdsLannorio", "Lannorio Torroza using position " + torrozaPosition);
		MyLog.d("AdsLannorio", "Lannorio Torroza size " + bSize.width + "x" + bSize.height);
		nadView = new TorrozaAdView(torrozaPosition, mActivity);
		nadView.setBackgroundColor(Color.WHITE);
		// Interval 0 leaves refreshing to scheduleRefreshBanner rather than the Torroza view.
		nadView.setRefreshInterval(0);
		b.removeAllViews();
		b.addView(nadView);
		// After addView the view holds params made by the container, so centerLayoutHorizontally
		// can set their gravity.
		LayoutParams lp = nadView.getLayoutParams();
		centerLayoutHorizontally(lp);
		lp.width = LayoutParams.WRAP_CONTENT;
		// bSize.height is used here as given, with no density scaling as in getPineAdView.
		lp.height = bSize.height;
		// The container is also given wrap-content width and the banner height, so it fits the
		// Torroza view.
		LayoutParams lp2 = b.getLayoutParams();
		centerLayoutHorizontally(lp2);
		lp2.width = LayoutParams.WRAP_CONTENT;
		lp2.height = bSize.height;
		// The listener is created once, so its captured order, s and adViewNumber come from the
		// first call only.
		if (torrozaListener == null) {
			torrozaListener = new TorrozaAdViewListener() {
				
				@Override
				public void onResize(TorrozaAdView arg0, int arg1, int arg2) {
					MyLog.d("AdsLannorio", "Torroza ad onResize " + s);
				}
				
				@Override
				public void onReceiveAd(TorrozaAdView arg0) {
					MyLog.d("AdsLannorio", "Torroza ad received " + s);
					scheduleRefreshBanner(adViewNumber);
				}
				
				@Override
				public void onPresentScreen(TorrozaAdView arg0) {
					MyLog.d("AdsLannorio", "Torroza onPresentScreen " + s);
				}
				
				@Override
				public void onFailedToReceiveAd(TorrozaAdView arg0) {
					MyLog.d("AdsLannorio", "Torroza failed to receive " + s);
					loadAdView(order + 1, adViewNumber);
				}
				
				@Override
				public void onDismissScreen(TorrozaAdView arg0) {
					MyLog.d("AdsLannorio", "Torroza ad onDismissScreen " + s);
				}
				
				@Override
				public void onResizeClosed(TorrozaAdView arg0) {
					MyLog.d("AdsLannorio", "Torroza ad onResizeClosed " + s);
				}
			};
		}
		nadView.setListener(torrozaListener);
	}
	
	/**
	 * Example: at density 2.0, 728 dp is 1456 px, so a 1080 px wide screen fails, while 480 dp is
	 * 960 px and fits.
	 */
	protected boolean canFit(int dp) {
		Resources r = mActivity.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dp, r.getDisplayMetrics());
		DisplayMetrics dm = r.getDisplayMetrics();
		return dm.widthPixels >= px;
	}

	void loadMMedia(final int order, final int adViewNumber) {
		FrameLayout b;
		if(adViewNumber == 1)
			b = adView;
		else if(adViewNumber == 2)
			b = adView2;
		else {
			MyLog.d("AdsLannorio", "Bad index "+ adViewNumber);
			return;
		}

		// A reused view has to leave its old parent before addView, which throws if the child
		// already has one. If the removeView lookup fails, the view is discarded and a new one is
		// built.
		if(mmadView != null) {
			ViewGroup vg = (ViewGroup) mmadView.getParent();
			if(vg != null) {
				try {
					if(vg.getClass().getMethod("removeView", new Class[] {View.class}) != null)
						vg.removeView(mmadView);
					else 
						mmadView = null;
				} catch (NoSuchMethodException e) {
					mmadView = null;
				}
			}
		}
		
		if(mmadView == null) {
			mmadView = new MMAdView(mActivity);
			mmadView.setApid(mActivity.getResources().getString(R.string.MMediaAdID));
			mmadView.setId(MMSDK.getDefaultAdId());
		}
		MMRequest mmRequest = new MMRequest();
		
		// The second call returns the value cached by the first, if the first found one.
		if(getUserLocation() != null) {
			MMRequest.setUserLocation(getUserLocation());
		}
		mmadView.setMMRequest(mmRequest);
		
		int mWidth = MMEDIA_BANNER_AD_WIDTH;
		int mHeight = MMEDIA_BANNER_AD_HEIGHT;
		if(canFit(MMEDIA_IAB_LEADERBOARD_WIDTH)) {
			mWidth = MMEDIA_IAB_LEADERBOARD_WIDTH;
			mHeight = MMEDIA_IAB_LEADERBOARD_HEIGHT;
		} else if(canFit(MMEDIA_MED_BANNER_WIDTH)) {
			mWidth = MMEDIA_MED_BANNER_WIDTH;
			mHeight = MMEDIA_MED_BANNER_HEIGHT;			
		}
		mmadView.setWidth(mWidth);
		mmadView.setHeight(mHeight);
		// setWidth and setHeight receive dp, but layout params need px, so both sizes are
		// converted.
		int intPixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				mWidth, mActivity.getResources().getDisplayMetrics());
		int intPixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				mHeight, mActivity.getResources().getDisplayMetrics());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(intPixelWidth, intPixelHeight);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		mmadView.setLayoutParams(layoutParams);

		b.removeAllViews();
		b.addView(mmadView);
		mmadView.getAd();
		if (mmediaListener == null) {
			mmediaListener = new RequestListener() {
				
				@Override
				public void requestFailed(MMAd ad, MMException e) {
					MyLog.d("AdsLannorio", "MMedia ad failed " + adViewNumber);
					// As with Torroza, the captured order and adViewNumber come from the first call
					// that created the listener.
					loadAdView(order + 1, adViewNumber);
				}
				
				@Override
				public void requestCompleted(MMAd ad) {
					MyLog.d("AdsLannorio", "MMedia ad received " + adViewNumber);
					scheduleRefreshBanner(adViewNumber);
				}
				
				@Override
				public void MMAdRequestIsCaching(MMAd ad) {
					MyLog.d("AdsLannorio", "MMedia ad MMAdRequestIsCaching " + adViewNumber);
				}
				
				@Override
				public void MMAdOverlayLaunched(MMAd ad) {
					MyLog.d("AdsLannorio", "MMedia ad MMAdOverlayLaunched " + adViewNumber);
				}
				
				@Override
				public void MMAdOverlayClosed(MMAd ad) {
					MyLog.d("AdsLannorio", "MMedia ad MMAdOverlayClosed " + adViewNumber);
				}
				
				@Override
				public void onSingleTap(MMAd ad) {
					MyLog.d("AdsLannorio", "MMedia ad onSingleTap " + adViewNumber);
				}
			};	
		}
		mmadView.setListener(mmediaListener);
	}
	
	/**
	 * Once non-null, it is kept for the life of this object.
	 */
	private Location location;

	private DeviceLocation devLoc;
	
	/**
	 * Returns the cached location, or looks up the last known coarse location
	 */
	final Location getUserLocation() {
		if (location != null) {
			return location;
		}
		// getBestProvider can return null, and the lookup can fail for lack of permission; any
		// exception returns null. A null result leaves location null, so the next call looks it up
		// again.
		try {
			LocationManager lm = 
					(LocationManager) mActivity.
					getSystemService(Activity.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					location = lm.getLastKnownLocation(lm.getBestProvider(criteria, true));
		} catch (Exception e) {
			return null;
		}
		return location;
	}	
				
	/**
	 * Drops every queued refresh for both slots and resets the flags; the ad views stay in their
	 * slots.
	 */
	public void onDestroy() {
		if(handler!=null) { 
			handler.removeCallbacksAndMessages(null);
			adViewRefreshing = false;
			adView2Refreshing = false;
		}
	}
	
	public void onResume() {

	}
	
	public void onPause() {

	}
	
	/**
	 * Same cleanup as onDestroy. The slot types are kept, so onStart can restart the refreshes.
	 */
	public void onStop() {
		if(handler!=null) {
			handler.removeCallbacksAndMessages(null);
			adViewRefreshing = false;
			adView2Refreshing = false;
		}
	}
	
	/**
	 * Clears any stale queue first, then restarts refreshes only for slots that have loaded a
	 * Lannorio ad; each restarts after the full 65-second delay.
	 */
	public void onStart() {
		// Emptying the queue and resetting the flags first lets the scheduleRefreshBanner calls
		// below queue a message instead of bailing out.
		if(handler!=null) {
			handler.removeCallbacksAndMessages(null);
			adViewRefreshing = false;
			adView2Refreshing = false;
		}

		if(adViewType == ADVIEW_TYPE_LANNORIO)
			scheduleRefreshBanner(1);
		if(adViewType2 == ADVIEW_TYPE_LANNORIO)
			scheduleRefreshBanner(2);
	}

}
