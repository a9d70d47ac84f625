/*
 * Manages full-screen interstitial ads for one Activity: it loads an ad from a chain of ad
 * networks and shows it only on certain articles. createInterstitial picks a network from
 * interstitialOrder, and each network's SDK callback either stores that network's constant in
 * interstitialLoaded or calls createInterstitial(true) to try the next one. showInterstitial reads
 * that shared state, the enableInterstitial resource flag and shouldShowInterstitial, which keeps
 * a per-day article counter in the default shared preferences. Closing a shown ad clears the state
 * and starts a new load, so an ad is normally ready for a later article.
 */
package it.lannorio.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.TorrozaInterstitialListener;

import it.lannorio.newsengine.R;

import java.util.Calendar;

public class AdsInterstitials {
    
    /**
     * Used as the SDK context and as the source of resources, shared preferences and the location
     * service.
     */
    private Activity mActivity;
    /**
     * Waterfall index: createInterstitial(false) resets it to 0 and createInterstitial(true) adds
     * one.
     */
    private int interstitialOrder;
    /**
     * Shared state: INTERSTITIAL_LOADING while a request is in flight, a network constant once an
     * ad is ready, INTERSTITIAL_NO_AD otherwise; SDK callbacks write it and showInterstitial reads
     * it.
     */
    public int interstitialLoaded=INTERSTITIAL_NO_AD;
    private InterstitialAd interstitialAdMob;
    private TorrozaInterstitial interstitialTorroza;  
    private MMInterstitial mmInterstitial;
    /**
     * Created lazily on the first delayed retry, so it binds to the looper of the thread that
     * first needs it.
     */
    Handler mHandler;
    /**
     * Compared with AdsUtils.AD_MODEL_BANNERS and AD_MODEL_INTERSTITIALS; any other value uses the
     * daily article counter in shouldShowInterstitial.
     */
    private int adModel;
    /**
     * Set only by createLannoRioInterstitial; showInterstitial moves to the next waterfall step
     * when it is still null.
     */
    private AdManager mManager;
    
    /**
     * Values stored in interstitialLoaded; from 2 upward each names the network whose ad is ready
     * to show.
     */
    public static final int INTERSTITIAL_NO_AD=0;
    public static final int INTERSTITIAL_LOADING=1;
    public static final int INTERSTITIAL_ADMOB=2;
    public static final int INTERSTITIAL_TORROZA=3;
    public static final int INTERSTITIAL_FLURRY=4;
    public static final int INTERSTITIAL_MMEDIA=5;
    public static final int INTERSTITIAL_MADS=10;

    // Shared preference key
    static final String prefDateLastInterstitialShown = "prefDateLastInterstitialShown";
    
    // Shared preference key
    static final String prefNumArticleRead = "prefNumArticleRead";    
    
    /**
     * Loads nothing; createInterstitial(false) must be called before showInterstitial can find an
     * ad.
     */
    public AdsInterstitials(Activity activity, int adEngine) {
        mActivity=activity;     
        adModel=adEngine;
    }
    
    public void createInterstitial(boolean next) {
        // ad model 1 has no interstitials
        if (adModel==AdsUtils.AD_MODEL_BANNERS) return;
        // The index is updated before the LOADING check, so a call with next=false that is skipped
        // below still resets the index to 0.
        if (!next) interstitialOrder=0;
        else interstitialOrder++;
        
        // Skip if an ad is still loading, unless the next network is requested
        if ((interstitialLoaded==INTERSTITIAL_LOADING) && (!next)) {
            return;
        }
        
        // if interstitials are disabled in the resources
        if (!mActivity.getResources().getBoolean(R.bool.enableInterstitial)) {
            return;
        }
        // Set before any request starts, so calls with next=false made while this request is in
        // flight return early.
        interstitialLoaded=INTERSTITIAL_LOADING;
        
        MyLog.d("interstitials", "create Interstitial order "+interstitialOrder);
        // interstitialOrder picks the network in a fixed waterfall: 0 AdMob, 1 Torroza, 2 MMedia.
        // Each failure callback calls createInterstitial(true) to move one step down; past the
        // last step the chain waits 10 seconds and restarts from AdMob.
        switch (interstitialOrder) {
        case 0: createAdMobInterstitial();
                break;
        case 1: createTorrozaInterstitial();
                break;
        case 2: createMMediaInterstitial();
                break;
        // Reached when the order passes the last network, for example order 3 after MMedia fails.
        // The state drops to NO_AD and a restart from order 0 is posted 10000 ms later.
        default: {
                interstitialLoaded=INTERSTITIAL_NO_AD;
                if (mHandler==null) mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createInterstitial(false);
                        }
                    }, 1000*10);
                }
                break;
        }
    }
    
    /**
     * For the default model each call counts one article and writes the count back, so calling it
     * has a side effect; showInterstitial calls it only after an ad is known to be ready.
     */
    protected boolean shouldShowInterstitial() {
        // ad model 1 never shows interstitials
        if (adModel==AdsUtils.AD_MODEL_BANNERS) {
            return false;
        }
        
        // ad model 2 always shows interstitials
        if (adModel==AdsUtils.AD_MODEL_INTERSTITIALS) {
            return true;
        }
        
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        
        Calendar now = Calendar.getInstance();
        // Only the day of the year is compared, not the year.
        int day = now.get(Calendar.DAY_OF_YEAR);
        // at the first article of the day reset the counter and show no ad
        if (day != mSharedPrefs.getInt(prefDateLastInterstitialShown, -1)) {
            mSharedPrefs.edit().putInt(prefDateLastInterstitialShown, day).
            putInt(prefNumArticleRead, 1).commit();
            return false;
        } else {
                // show the ad at the 2nd and 5th article, then every 4 articles
                int numArt = mSharedPrefs.getInt(prefNumArticleRead, 0);
                // Trace: stored 1 gives 2 and shows; 3 and 4 do not; 5 shows; 9 shows because
                // (9-5)%4 is 0; then 13, 17 and so on.
                if (numArt<0) 
                    numArt=1; else numArt++;
                MyLog.d("interstitial","numArt "+numArt);
                // The incremented count is committed before the decision, so articles that show no
                // ad are counted too.
                mSharedPrefs.edit().putInt(prefNumArticleRead, numArt).commit();
                if (numArt == 2 || numArt == 5) 
                    return true;
                if (numArt > 5) if ((numArt-5)%4==0) return true;
        }
        MyLog.d("interstitial","return false");
        return false;        
    }
    
    public void showInterstitial() {
        // Because this check comes before shouldShowInterstitial, articles read while no ad is
        // ready do not advance the counter.
        if ((interstitialLoaded==INTERSTITIAL_NO_AD) || (interstitialLoaded==INTERSTITIAL_LOADING)) return;
        
        if (!mActivity.getResources().getBoolean(R.bool.enableInterstitial)) return;
        
        if (!shouldShowInterstitial()) return;
             
        // The AdMob, Torroza, Flurry and MADS branches clear interstitialLoaded, so a second call
        // does nothing until a callback reports a new ad.
        switch (interstitialLoaded) {
        case INTERSTITIAL_NO_AD:
        case INTERSTITIAL_LOADING: break;
        case INTERSTITIAL_ADMOB: {
                 interstitialLoaded=INTERSTITIAL_NO_AD;
                 // The ad is shown only if the SDK still reports it loaded; the state is cleared
                 // either way.
                 if (interstitialAdMob.isLoaded()) interstitialAdMob.show();
                }
        break;
        case INTERSTITIAL_TORROZA:{
            interstitialLoaded=INTERSTITIAL_NO_AD;
            interstitialTorroza.display();
        }
        break;
        case INTERSTITIAL_FLURRY:{
            // Clears the state without displaying anything.
            interstitialLoaded=INTERSTITIAL_NO_AD;
        }
        break;
        case INTERSTITIAL_MMEDIA:{
            mmInterstitial.display();  
        }
        break;
        case INTERSTITIAL_MADS:{
            interstitialLoaded=INTERSTITIAL_NO_AD;
            // With no manager there is nothing to show, so the waterfall moves on one step.
            if (mManager!=null) mManager.showAd();
            else createInterstitial(true);
        }
        break;
        }
    }
    
    public void createTorrozaInterstitial() {
        MyLog.d("Interstitial", "Create Torroza");
        String impression=null;
        // A missing resource or any other exception is swallowed and leaves impression null, and
        // an empty value is skipped, so the group is registered only for a non-empty string.
        try {
            impression=mActivity.getString(R.string.TorrozaImpressionGroup);
        } catch (Exception e) {};
        if (impression != null) if (!"".equals(impression)) 
            TorrozaAdManager.addImpressionGroup("instl", impression);
        // The same "instl" key names both the impression group and this interstitial.
        interstitialTorroza = new TorrozaInterstitial("instl", mActivity, new TorrozaInterstitialListener() {
         
            @Override
            public void onInterstitialReceived(final TorrozaInterstitial interstitial) {
                MyLog.d("interstitial ads","torroza onInterstitialReceived");
                // Only publishes readiness; the ad is displayed later by showInterstitial.
                interstitialLoaded=INTERSTITIAL_TORROZA;
            }
             
            @Override
            public void onInterstitialFailedToReceive(final TorrozaInterstitial interstitial) {
                MyLog.d("interstitial ads","torroza onInterstitialFailedToReceive");
                // A Torroza failure advances the waterfall. Dismiss and complete both restart it
                // from AdMob so a fresh ad is ready for the next article.
                createInterstitial(true);
            }
             
            @Override
            public void onInterstitialDisplay(final TorrozaInterstitial interstitial) {
            }
             
            @Override
            public void onInterstitialDismiss(final TorrozaInterstitial interstitial) {
                interstitialLoaded=INTERSTITIAL_NO_AD;
                createInterstitial(false);
            }
             
            @Override
            public void onInterstitialCompleted(final TorrozaInterstitial interstitial) {
                interstitialLoaded=INTERSTITIAL_NO_AD;
                createInterstitial(false);
            }
             
            @Override
            public void onInterstitialClicked(final TorrozaInterstitial interstitial) {
            }
       });
    }

    /**
     * Held in a field so that every InterstitialAd made by createAdMobInterstitial reuses the same
     * listener.
     */
    public AdListener interstitialAdMobAdListener=new AdListener() {
        @Override
        public void onAdClosed() {
            MyLog.d("interstitial AdMob","onAdClosed");
            // Clears the state so the closed ad is not reported as ready, then reloads from order
            // 0.
            interstitialLoaded=INTERSTITIAL_NO_AD;
            createInterstitial(false);           
        }
        
        @Override
        public void onAdFailedToLoad(int errorCode) {
            MyLog.d("interstitial AdMob","onAdFailedToLoad "+errorCode);
            // A failed load advances to Torroza. The state stays LOADING until another network
            // reports success or the waterfall wraps around.
            createInterstitial(true);
        }
        
        @Override
        public void onAdLoaded() {
            MyLog.d("interstitial AdMob","onAdLoaded");
            interstitialLoaded=INTERSTITIAL_ADMOB;
        }
    };
    
    public void createAdMobInterstitial() {
        MyLog.d("Interstitial", "Create AdMob");
        // A new InterstitialAd is built on each call and replaces the previous one.
        interstitialAdMob = new InterstitialAd(mActivity);
        interstitialAdMob.setAdUnitId(mActivity.getString(R.string.AdMobInterstitialMediationID));
        interstitialAdMob.setAdListener(interstitialAdMobAdListener);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();        
        try {
            // Location is optional: getLastKnownLocation may return null or throw a
            // SecurityException without permission, and any exception is swallowed so the request
            // still goes out.
            LocationManager locationManager = (LocationManager) mActivity.getSystemService(Activity.LOCATION_SERVICE);
            if (locationManager!=null) {
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                adRequestBuilder.setLocation(location);
            }
        } catch (Exception e){}
        // Asynchronous; the outcome arrives through interstitialAdMobAdListener.
        interstitialAdMob.loadAd(adRequestBuilder.build());              
    }  
    
    public void createMMediaInterstitial() {
        MyLog.d("Interstitial", "Create MMedia");
        mmInterstitial = new MMInterstitial(mActivity);
        mmInterstitial.setApid(mActivity.getString(R.string.MMediaInterstitialID));
        
        //Verify that an ad has actually been fetched.
        if ( mmInterstitial.isAdAvailable() ) {
            //The Ad has already been fetched.
            MyLog.d("Interstitial", "MMedia ad already present");
            interstitialLoaded=INTERSTITIAL_MMEDIA;
        } else {
            //The Ad has not been fetched.
            
            //Create a request object.
            MMRequest request = new MMRequest();
               
            //Fetch the ad with this request.
            mmInterstitial.fetch(request, new RequestListener() {
                @Override
                public void requestFailed(MMAd ad, MMException exception) {
                MyLog.d("Interstitial", "MMedia requestFailed "+exception.getMessage());
                createInterstitial(true);
                }
               
                @Override
                public void requestCompleted(MMAd ad) {
                    interstitialLoaded=INTERSTITIAL_MMEDIA;
                    MyLog.d("Interstitial","MMedia received");
                }
               
                @Override
                public void onSingleTap(MMAd ad) {
                    MyLog.d("Interstitial", "MMedia onSingleTap");
                }
                
                @Override
                public void MMAdRequestIsCaching(MMAd ad) {
                    MyLog.d("Interstitial", "MMedia MMAdRequestIsCaching");
                }
                
                @Override
                public void MMAdOverlayLaunched(MMAd ad){
                    MyLog.d("Interstitial", "MMedia MMAdOverlayLaunched");
                }
                   
                @Override
                public void MMAdOverlayClosed(MMAd ad){
                    // Closing restarts the waterfall from AdMob; createInterstitial(false) sets
                    // LOADING again.
                    createInterstitial(false);
                    MyLog.d("Interstitial", "MMedia closed, reloading ad");
                }
            });
        }        
    }
    
    /**
     * Returns false when the publisher ID resource is missing, empty or throws; otherwise it sends
     * an asynchronous request and returns true before any result arrives.
     */
    protected boolean createLannoRioInterstitial() {
        MyLog.d("Interstitial", "Create Lannorio");
        String PubInterstitialID;
        
        String mUrl="http://adserver.example/md.request.php";
        
        MyLog.d("interstitial Lannorio", "start loading ad");

        try {
            PubInterstitialID=mActivity.getString(R.string.LannoRioPubInterstitialID);
            if (PubInterstitialID == null) return false;
            if ("".equals(PubInterstitialID)) return false;
        } catch (Exception e ) { return false; }            
        
        // Replaces any earlier manager, so showInterstitial always uses the one from the latest
        // call.
        mManager = new AdManager(mActivity, mUrl, PubInterstitialID, true); 
        mManager.setListener(new com.adsdk.sdk.AdListener() {
            @Override
            public void noAdFound() {
                MyLog.d("interstitial Lannorio","no ad found");
                if (mHandler==null) mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createInterstitial(false);
                        }
                    }, 1000*10);
            }

            @Override
            public void adShown(Ad ad, boolean completed) {
                MyLog.d("interstitial Lannorio","Ad Shown");
            }
            
            @Override
            public void adLoadSucceeded(Ad ad) {
              // the ad has been loaded
              MyLog.d("interstitial Lannorio","Ad received correctly");
              interstitialLoaded=INTERSTITIAL_MADS;
            }

            @Override
            public void adClosed(Ad ad, boolean completed) {
              // the ad is closed
                MyLog.d("interstitial Lannorio","Ad closed");
                // Unlike the other networks' close handlers, this one advances the waterfall with
                // next=true instead of restarting at order 0.
                createInterstitial(true);
            }

            @Override
            public void adClicked() {
              // the ad is clicked
            }      
          });
        // Requests interstitial ads only, with video ads turned off and not given priority.
        mManager.setInterstitialAdsEnabled(true);
        mManager.setVideoAdsEnabled(false);    
        mManager.setPrioritizeVideoAds(false);
        // Success arrives in adLoadSucceeded, which sets INTERSTITIAL_MADS so that
        // showInterstitial calls mManager.showAd().
        mManager.requestAd();
            
        return true;
    }    
}
