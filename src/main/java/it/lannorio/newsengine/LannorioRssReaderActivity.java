/*
 * Main screen of a news reader: a tabbed pager of feed lists, a WebView that slides up to show one
 * article, a navigation drawer, a floating action menu, ad consent and ad startup, and analytics
 * events. onCreate applies the theme, starts the consent flow, builds the views and the first
 * WebView in initMainContent, and reads the launch intent. onStart then shows a FeedsPagerAdapter
 * when feed info exists, or a LoadingAdapter until onRemoteConfigCallback calls initFeedsInfo and
 * reloads. Each feed page fetches through FeedRunnable on a shared executor; the result comes back
 * as a MESSAGE_FEED_DATA message to ThreadHandler, which stores it in state.feeds and rebinds the
 * page. showNewsItem sets status to STATE_ITEM_VISIBLE and loads the article, and performBackImpl
 * reverses this, so fields such as currentUrl, currentDepth, selectedArticle and wv are shared by
 * both paths and reset on the way back.
 */
package it.lannorio.newsengine;

import CustomWebView.MyWebView;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.Adapters.FeedsPagerAdapter;
import it.lannorio.Adapters.HistoryPagerAdapter;
import it.lannorio.Adapters.LoadingAdapter;
import it.lannorio.Adapters.ReadLaterPagerAdapter;
import it.lannorio.Adapters.SingleFeedAdapter;
import it.lannorio.Adapters.StarredPagerAdapter;
import it.lannorio.Ads.AdsManager;
import it.lannorio.Ads.NativeAds;
import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.MobileServices;
import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.globals.Globals;
import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.interfaces.LifeCycleListener;
import it.lannorio.interfaces.OnAdsConfigInterface;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.models.ExtraTopic;
import it.lannorio.models.FeedData;
import it.lannorio.models.FeedInfo;
import it.lannorio.models.FeedItem;
import it.lannorio.models.NewsItem;
import it.lannorio.notifications.Notifications;
import it.lannorio.utils.AppConfig;
import it.lannorio.utils.AppRater;
import it.lannorio.utils.ChangeLog;
import it.lannorio.utils.ConsentManagement;
import it.lannorio.utils.LocaleDetect;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.ScrollAwareFABBehavior;
import it.lannorio.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

import unnamed.PineWebChromeClient;
import unnamed.PineWebViewClient;

/**
 * Acts as the listener for drawer item selection, for pager page changes and for the ads
 * remote-config callback, so those callbacks land directly on this activity's state.
 */
public class LannorioRssReaderActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener,
        OnAdsConfigInterface {

    /**
     * The two values of status: feed list showing, or article open in the WebView. Back handling,
     * the options menu, WebView resume and the snackbar anchor all branch on it.
     */
    public static final int STATE_LIST_VISIBLE = 0;
    public static final int STATE_ITEM_VISIBLE = 1;
    private static final String TAG = "LannoRioReader";
    private static final int POST_NOTIFICATIONS_REQUEST_CODE = 73541;
    /**
     * Preference file and keys used by checkPostNotificationPermission to remember when the
     * rationale dialog was last shown and how many times the user pressed deny.
     */
    private static final String POST_NOTIFICATION_LAST_DIALOG_SHOWN = "PostNotificationLastDialogShown";
    private static final String POST_NOTIFICATION_DIALOG_SHOWN_COUNT = "PostNotificationDialogShownCount";
    private static final String PREFS_NAME = "NotificationPermissionPrefs";
    private static final long ONE_DAY_IN_MILLIS = 86400000L; // 24 hours
    /**
     * Minimum gap between two permission prompts in checkPostNotificationPermission; the value
     * above is 8 times ONE_DAY_IN_MILLIS.
     */
    private static final long EIGHT_DAYS_IN_MILLIS = 691200000L; // 8 days
    /**
     * Message Types
     */
    public static final int MESSAGE_FEED_DATA = 169;
    
    /**
     * Options menu ids. onPrepareOptionsMenu adds some of them while an article is open, and
     * onOptionsItemSelected dispatches on them after the pager adapter has declined the item.
     */
    public static final int MENU_JUMPTO = 14;
    static final int MENU_LOADIMAGE = 10;
    static final int MENU_FONT_SIZE_PLUS = 21;
    static final int MENU_FONT_SIZE_MINUS = 22;
    static final int MENU_HOME = 5;
    static final int MENU_EXIT = 7;
    static final int MENU_REFRESH = 6;
    static final int MENU_SETTINGS = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_FEEDBACK = 8;
    static final int MENU_ABOUT = 9;
    static final int MENU_CHANGELOG = 11;
    public static final int MENU_CLEAR_HISTORY = 24;
    public static final int MENU_CLEAR_FAVORITE = 25;
    public static final int MENU_CLEAR_READLATER = 26;
    static final int MENU_PROMOTE_APP_1 = 18;
    static final int MENU_PROMOTE_APP_2 = 19;
    static final int MENU_PROMOTE_APP_3 = 20;
    public int countZoomInShowToast;
    
    /**
     * Objects that receive onPause, onResume and onConfigurationChanged from this activity.
     * startAds adds the ads manager here, and the start*Ads methods remove the old one before
     * replacing it.
     */
    public ArrayList<LifeCycleListener> lifeCycleListeners;
    /**
     * Back presses counted by exitApp when exit confirmation is off. It is reset when a page is
     * selected, when an article opens and when initMainContent runs, so the two presses must come
     * with no such event between them.
     */
    public int timesBack = 0;
    public InstanceState state;
    public RelativeLayout linearLayoutLV;
    public RelativeLayout relativeLayoutWV;
    public NewsItem selectedArticle;
    /**
     * Count-one latch that initMainContent releases right after creating the first WebView; waitWV
     * blocks on it before wv is used.
     */
    CountDownLatch latchWV;
    public AdsManager mAdsImpl;
    public CoordinatorLayout coordinatorLayout2;
    public HashMap<String, Integer> maxDepths;
    public PrettyTime pt;
    /**
     * Cleared whenever an article opens or closes; while it is true, showFABMenu hides the star
     * and read-later buttons because selectedArticle may no longer match the page.
     */
    public boolean navigatedAway;
    /**
     * Position of the open article in its list, or -1. Events include browse_depth only when it is
     * not negative.
     */
    public int currentDepth;
    /**
     * HTML handed to the WebView for the open article, or null when the article came from the web
     * or AMP content; loadImages reloads from it.
     */
    public String currentContent;
    public MyWebView wv;
    public ProgressBar wvpb;
    public boolean hwAccelDisabled = false;
    public ThreadHandler threadHandler;
    /**
     * Consent level last used to create the ads manager; showNewsItem passes article URLs to the
     * manager only when it equals ADS_PERSONALIZED.
     */
    public int adStatus;
    /**
     * Extra headers for direct page loads, built on first use in showNewsItem.
     */
    private HashMap<String, String> requestHeaders;
    /**
     * Set in onCreate and before finishing; onStart then moves the pager back to the first tab and
     * clears it.
     */
    public boolean isAppStarting = false;
    public ViewFlipper vf;
    private HashMap<String, String> FeedUrls;
    private HashMap<String, String> FeedDescs;
    private ArrayList<String> FeedsOrder;
    /**
     * User agent computed once by filterUserAgent and reused by each new WebView; onActivityResult
     * clears it so it is recomputed.
     */
    private String wvUserAgent;
    /**
     * Cached font sizes, where -1 means not loaded yet. setDefaultFontSize fills them lazily, and
     * onCreate and onActivityResult reset them so a changed preference is read again.
     */
    private int wvFontSize = -1;
    private int wvDefaultFontSize = -1;
    private int wvDefaultFixedFontSize = -1;
    private int wvMinimumFontSize = -1;
    private PineWebChromeClient myWebChromeClient;
    private TabLayout tabs;
    private ViewPager viewPager;
    /**
     * Becomes true at the end of initMainContent once the ad containers are found; startAds
     * attaches the banners only when it is set.
     */
    private boolean adsUIReady;
    private ViewFlipper newsAdContainerView;
    private RelativeLayout newsAdContainerViewPortrait;
    private RelativeLayout newsAdContainerViewLandscape;
    private ViewFlipper articleAdContainerView;
    private RelativeLayout articleAdContainerViewPortrait;
    private RelativeLayout articleAdContainerViewLandscape;
    public String imagesLoad;
    public String currentFeed;

    private Toolbar toolbar1;
    private Toolbar toolbar2;
    private NavigationView navigation;
    private DrawerLayout navDrawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * The badge drawable shows a count or 'new' on the drawer toggle; the default drawable is kept
     * so updateActionBarDrawerBadge can restore it.
     */
    private BadgeDrawerArrowDrawable badgeDrawerArrowDrawable;
    private DrawerArrowDrawable defaultDrawerArrowDrawable;

    public String currentUrl;
    public String currentTitle;
    /**
     * Pages started in the WebView since the article opened, counted by onPageStarted and logged
     * as links_opened.
     */
    int articlesOpenedInWebview;

    /**
     * STATE_LIST_VISIBLE or STATE_ITEM_VISIBLE; a new instance starts at 0, the list state.
     */
    int status;

    /**
     * Wall-clock milliseconds of the last onStop. onStart uses it to decide on a banner reload and
     * then sets it back to 0.
     */
    private long onStopTime;


    /**
     * Created in onCreate, so it posts to the main thread; startAds uses it to start native ads
     * and it is passed to the ads manager.
     */
    public Handler mUIThreadHandler;
    private AppConfig mAppConfig;
    private FloatingActionButton fab_menu = null;
    private FloatingActionButton fab_font_plus;
    private FloatingActionButton fab_font_minus;
    private FloatingActionButton fab_browser;
    private FloatingActionButton fab_share;
    private FloatingActionButton fab_share_fb;
    private FloatingActionButton fab_share_tw;
    private FloatingActionButton fab_star;
    private FloatingActionButton fab_read_later;
    private FloatingActionButton fab_load_image;
    private ArrayList<ExtraTopic> extraTopics;
    private boolean isFABOpen;
    /**
     * True when the article was loaded from the web, or the user followed a link inside it; logged
     * as read_on_web.
     */
    private boolean read_on_web;
    /**
     * True while the consent SDK does not allow ad requests yet; onRemoteConfigCallback then does
     * not restart ads on a config change.
     */
    private boolean waitingConsent;
    private ChangeLog cl = null;

    /**
     * Time the current article opened, used for ms_spent and for the banner reload check in
     * performBackImpl.
     */
    long timeStartReadingArticle;
    private int viewPagerOldPosition;
    /**
     * Article requested by the launching intent. onStart shows it, or onNewIntent shows it at
     * once, and both then set it to null so it is shown one time.
     */
    private NewsItem startNewsItem;
    private String startNewsItemSource;

    private FeedSettings feedSettings;

    /**
     * End actions for the collapse animations in closeFABMenu: each one hides one sub-button after
     * it has slid back onto the menu button.
     */
    Runnable hideFabFontPlus = new Runnable() {
        @Override
        public void run() {
            fab_font_plus.setVisibility(View.INVISIBLE);
        }
    };
    Runnable hideFabFontMinus = new Runnable() {
        @Override
        public void run() {
            fab_font_minus.setVisibility(View.INVISIBLE);
        }
    };
    Runnable hideFabBrowser = new Runnable() {
        @Override
        public void run() {
            fab_browser.setVisibility(View.INVISIBLE);
        }
    };
    Runnable hideFabShare = new Runnable() {
        @Override
        public void run() {
            fab_share.setVisibility(View.INVISIBLE);
        }
    };
    Runnable hideFabStar = new Runnable() {
        @Override
        public void run() {
            fab_star.setVisibility(View.INVISIBLE);
        }
    };
    Runnable hideFabReadLater = new Runnable() {
        @Override
        public void run() {
            fab_read_later.setVisibility(View.INVISIBLE);
        }
    };
    Runnable hideFabLoadImage = new Runnable() {
        @Override
        public void run() {
            fab_load_image.setVisibility(View.INVISIBLE);
        }
    };
    Runnable hideFabShareFB = new Runnable() {
        @Override
        public void run() {
            fab_share_fb.setVisibility(View.INVISIBLE);
        }
    };
    Runnable hideFabShareTW = new Runnable() {
        @Override
        public void run() {
            fab_share_tw.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Listener for hideFABMenu. After a sub-button's hide animation it clears the offset, makes
     * the button invisible and restores full alpha, so the next showFABMenu starts from a clean
     * state.
     */
    FloatingActionButton.OnVisibilityChangedListener fabListenerReset = new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onHidden(FloatingActionButton fab) {
            super.onHidden(fab);
            fab.setTranslationY(0);
            fab.setVisibility(View.INVISIBLE);
            fab.setAlpha(1);
        }
    };

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets the interceptors registered through
        // ViewPump.init (see the font branch of onActivityResult) act on views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Asks for notification permission only while it is not granted, more than eight days after
     * the last rationale dialog, and while the deny count is below 2. Example: deny pressed once,
     * then nine days later the count of 1 passes the check; a second deny makes it 2 and no
     * further prompt is made. The last-shown time is saved only when the rationale dialog appears,
     * not for the direct request in the else branch.
     */
    public void checkPostNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            long postNotificationLastDialogShown = prefs.getLong(POST_NOTIFICATION_LAST_DIALOG_SHOWN, 0);
            long now = System.currentTimeMillis();
            int dialogShownCount = prefs.getInt(POST_NOTIFICATION_DIALOG_SHOWN_COUNT, 0);
            if (now - postNotificationLastDialogShown > EIGHT_DAYS_IN_MILLIS && dialogShownCount < 2) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
                    // Show an AlertDialog explaining the reason for the permission request.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.post_notification_dialog_title)
                            .setMessage(R.string.post_notification_dialog_message)
                            .setPositiveButton(R.string.post_notification_dialog_allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Request the permission here
                                    ActivityCompat.requestPermissions(LannorioRssReaderActivity.this, new String[]{"android.permission.POST_NOTIFICATIONS"}, POST_NOTIFICATIONS_REQUEST_CODE);
                                }
                            })
                            .setNegativeButton(R.string.post_notification_dialog_deny, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the deny button counts toward the limit; dismissing the
                                    // dialog or allowing leaves the count unchanged.
                                    prefs.edit().putInt(POST_NOTIFICATION_DIALOG_SHOWN_COUNT, dialogShownCount + 1).apply();
                                }
                            })
                            .create()
                            .show();
                    // Saved at once when the dialog is shown, not when a button is pressed, so the
                    // eight-day wait starts even if the dialog is dismissed.
                    prefs.edit().putLong(POST_NOTIFICATION_LAST_DIALOG_SHOWN, now).apply();
                } else {
                    // No explanation needed; request the permission
                    ActivityCompat.requestPermissions(LannorioRssReaderActivity.this, new String[]{"android.permission.POST_NOTIFICATIONS"}, POST_NOTIFICATIONS_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Builds a fresh MyWebView inside parent, removing any earlier one, applies the font size and
     * the filtered user agent, and only then stores it in the wv field. It is called at startup,
     * when leaving an article with recycling enabled, and from reCreateWebView.
     */
    public void createWebView(CoordinatorLayout parent) {
        if (wv != null) {
            parent.removeView(wv);
            wv = null;
            System.gc();//Encourage the vm to finalize cleaned references
        }

        // The new view lives in a local variable that shadows the field; the field is assigned
        // only after setup is complete, and stays null meanwhile if an old view was removed.
        MyWebView wv = HigherAPILevelFunctions.getMyWebView(this);
        HigherAPILevelFunctions.setWebViewDatabasePath(wv, this);

        setDefaultFontSize(wv, false);

        wv.setWebViewClient(new PineWebViewClient(this));
        ViewGroup wrapper = (ViewGroup) wv.getParent();
        // A view can have only one parent, so the view is detached from any other parent before
        // being added; nothing happens if it already sits in parent.
        if (wrapper == null || wrapper != parent) {
            if (wrapper != null) {
                wrapper.removeView(wv);
            }
            parent.addView(wv);
        }

        // The params come from parent.addView into a CoordinatorLayout, so the cast holds; the
        // scrolling behavior lays the WebView out below the app bar and lets the bar react to its
        // scrolling.
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) wv.getLayoutParams();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        p.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        // Filtered once from the first WebView's default string and reused for later ones until
        // onActivityResult clears the cache.
        if (wvUserAgent == null) {
            wvUserAgent = filterUserAgent(wv);
        }
        wv.getSettings().setUserAgentString(wvUserAgent);

        wv.requestLayout();
        wv.prepare();
        this.wv = wv;
        // The view is handed over only after wv has been set, so the cache check works on the
        // current WebView.
        Utils.checkCacheNeedsToBeCleared(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), this, wv);

    }

    /**
     * Applies the user's wvFontSize preference to the default, fixed and minimum sizes. The
     * preference is stored as a string; '-1' or an unparsable value leaves wvFontSize at or below
     * zero. In that case, and only when refresh is true, the platform defaults are read once from
     * a throwaway WebView and written back, undoing a size set earlier.
     */
    private void setDefaultFontSize(WebView mywv, boolean refresh) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (wvFontSize <= 0) {
            String val = prefs.getString("wvFontSize", "-1");
            MyLog.d("WV","Set Default Font Size WV "+val);
            if (val != null) {
                try {
                    wvFontSize = Integer.parseInt(val);
                } catch (Exception e) {
                    MyLog.e("WV","Setting WV font size exception  "+val, e);
                }
            }
        }
        if (wvFontSize > 0) {
            mywv.getSettings().setDefaultFontSize(wvFontSize);
            mywv.getSettings().setDefaultFixedFontSize(wvFontSize);
            mywv.getSettings().setMinimumFontSize(wvFontSize);
            MyLog.d("WV","Setting WV font size to " + Integer.toString(wvFontSize));
        } else if (refresh) {
            if (wvDefaultFontSize <= 0 || wvDefaultFixedFontSize <= 0 || wvMinimumFontSize <= 0) {
                // A new WebView reports the platform's own defaults, which the current view may
                // already have lost through an earlier custom size.
                WebView tmp = new WebView(this);
                wvDefaultFontSize = tmp.getSettings().getDefaultFontSize();
                wvDefaultFixedFontSize = tmp.getSettings().getDefaultFixedFontSize();
                wvMinimumFontSize = tmp.getSettings().getMinimumFontSize();
            }
            mywv.getSettings().setDefaultFontSize(wvDefaultFontSize);
            mywv.getSettings().setDefaultFixedFontSize(wvDefaultFixedFontSize);
            mywv.getSettings().setMinimumFontSize(wvMinimumFontSize);

        }
    }

    /**
     * Removes the '; wv' marker and the first ' Version/…' token from the WebView's default user
     * agent. Example: '(Linux; Android 10; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0
     * Chrome/80.0 Mobile Safari/537.36' becomes '(Linux; Android 10) AppleWebKit/537.36 (KHTML,
     * like Gecko) Chrome/80.0 Mobile Safari/537.36'.
     */
    private String filterUserAgent(MyWebView wv) {
        String userAgent = wv.getSettings().getUserAgentString();
        if (userAgent.contains("; wv")) {
            userAgent = userAgent.replace("; wv", "");
        }
        if (userAgent.contains(";wv")) {
            userAgent = userAgent.replace(";wv", "");
        }
        if (userAgent.contains(" Version/")) {
            // The pattern removes the leading space, 'Version/' and the following run of non-space
            // characters, so the space before the next token is kept.
            userAgent = userAgent.replaceFirst(" Version/\\S*", "");
        }
        return userAgent;
    }

    /**
     * Blocks until latchWV is released, and waits again after each interrupt instead of giving up.
     * latchWV must already exist, so initMainContent has to run before any caller.
     */
    private void waitWV() {
        boolean interrupted;
        do {
            interrupted = false;
            try {
                latchWV.await();
            } catch (InterruptedException e) {
                interrupted = true;
                e.printStackTrace();
            }
        } while (interrupted);
    }

    /**
     * Goes back one step only if some earlier history entry is a real page. Walking down from the
     * current index, it looks for a pair whose earlier URL differs from the later one and is not
     * empty, 'lannorio', 'about:blank' or a data: URL. Example: history [about:blank, A, A] at
     * index 2 has pair (A, A) equal and pair (about:blank, A) rejected, so it returns false and
     * onKeyUp falls back to performBack.
     */
    public boolean goBackInWebView() {
        waitWV();
        if (wv.canGoBack()) {

            WebBackForwardList myList = wv.copyBackForwardList();
            int i = myList.getCurrentIndex();
            // URLs are lowercased before comparing, so the 'LANNORIO' base used for local content
            // matches the 'lannorio' check.
            while (i >= 1) {
                String cur = myList.getItemAtIndex(i).getUrl().toLowerCase();
                String prev = myList.getItemAtIndex(i - 1).getUrl().toLowerCase();
                if (!cur.equals(prev) && prev != null && !"".equals(prev) && !"lannorio".equals(prev) && !"about:blank".equals(prev) && !prev.startsWith("data:")) {
                    wv.goBack();
                    return true;
                }

                i--;
            }

        }
        return false;
    }


    /**
     * Back order: an open drawer is closed first. With an article open it goes back to the list
     * and then tries to show an interstitial; only when none is shown does it ask for notification
     * permission on API 33 and higher. Otherwise exit handling runs.
     */
    private boolean performBack() {
        if (navDrawerLayout.isDrawerOpen(navigation)) {
            navDrawerLayout.closeDrawer(navigation);
            return true;
        }

        if (status == STATE_ITEM_VISIBLE) {
            MyLog.d("interstitials", "Perform Back item visible");
            boolean ret = performBackImpl();
            if (mAdsImpl != null && !mAdsImpl.showInterstitial()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    checkPostNotificationPermission();
                }
            }
            return ret;
        }

        return performBackImpl();
    }

    /**
     * Does the work of leaving an article, without ads. In list state it starts the exit flow. In
     * article state it logs an 'article:read' event, restores toolbar1, clears the article fields,
     * parks the WebView and slides the article layer away; other status values return false.
     */
    private boolean performBackImpl() {
        switch (status) {
            default:
                return false;
            case STATE_LIST_VISIBLE:
                exitApp(false);
                return true;

            case STATE_ITEM_VISIBLE:

                // status changes first, so any code that runs during the steps below sees the list
                // state.
                status = STATE_LIST_VISIBLE;

                long now = (new Date()).getTime();
                if (mAdsImpl != null && mAdsImpl.isBannerEnabled()) {
                    long ad_reload_after = getResources().getInteger(R.integer.RemoteConfigDefault_ad_reload_after);
                    // Reloads the list banner when the article stayed open at least
                    // ad_reload_after milliseconds, and never when that setting is 1 or less.
                    // Example: with 30000, an article opened at t and closed at t+45000 triggers
                    // the reload; one closed at t+20000 does not.
                    if (timeStartReadingArticle > 0 && ad_reload_after > 1 && now >= timeStartReadingArticle + ad_reload_after) {
                        mAdsImpl.reloadNewsAd(getResources().getConfiguration());
                    }
                }

                JSONObject json = new JSONObject();
                try {
                    InterfaceElement pagerAdapter = (InterfaceElement) viewPager.getAdapter();
                    if (selectedArticle != null) {
                        json.put("article_title", selectedArticle.title);
                        json.put("source", selectedArticle.newsfeed);
                    }

                    if (pagerAdapter != null) {
                        // A feeds adapter reports the tab's title, so the event names the feed
                        // tab; other adapters report their screen name.
                        if (pagerAdapter instanceof FeedsPagerAdapter) {
                            FeedsPagerAdapter fpa = (FeedsPagerAdapter) pagerAdapter;
                            json.put("browsed_from", fpa.getPageTitle(viewPager.getCurrentItem()));
                        } else {
                            json.put("browsed_from", pagerAdapter.getScreenName());
                        }
                    }
                    json.put("links_opened", articlesOpenedInWebview);
                    json.put("ms_spent", now - timeStartReadingArticle);
                    json.put("read_on_web", read_on_web);
                    // zoom_level records the text zoom left by the font buttons. The catch of
                    // NullPointerException also covers a missing wv, so the event is skipped
                    // instead of crashing.
                    json.put("zoom_level", wv.getSettings().getTextZoom());
                    if (currentDepth > -1) {
                        json.put("browse_depth", currentDepth);
                    }
                    MobileServices.logEvent(this, "article:read", json);

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // The article used toolbar2 as action bar; switching back needs the logo rule from
                // initMainContent again, and the menu is rebuilt for the list.
                setSupportActionBar(toolbar1);
                if (getResources().getBoolean(R.bool.ngineUseIconInToolbar)) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    toolbar1.setLogo(R.drawable.ngineIconForToolbarText);
                }
                supportInvalidateOptionsMenu();

                // currentDepth -1 keeps browse_depth out of later events until a new article sets
                // it.
                currentUrl = "";
                currentTitle = "";
                currentFeed = null;
                currentDepth = -1;
                selectedArticle = null;
                navigatedAway = false;
                if (wv != null) {
                    // The blank page stops the old article from loading or playing. With
                    // recycling, the old WebView is paused and a new one replaces it. Otherwise
                    // the same view gets a client that loads links in place and clears history on
                    // every load and resource, so the next article starts with no back history,
                    // and the view is paused.
                    wv.loadUrl("about:blank");
                    if (getResources().getBoolean(R.bool.recycleWebViewBetweenArticles)) {
                        wv.stopLoading();
                        HigherAPILevelFunctions.onPauseWebView(wv);
                        createWebView(coordinatorLayout2);
                    } else {
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                view.clearHistory();
                                super.onPageFinished(view, url);
                            }


                            @Override
                            public void onLoadResource(WebView view, String url) {
                                view.clearHistory();
                                super.onLoadResource(view, url);
                            }
                        });
                        HigherAPILevelFunctions.onPauseWebView(wv);

                    }
                }

                // The list is shown before the slide-down so it appears under the moving article
                // layer; the article layer is made invisible only when the animation ends.
                linearLayoutLV.setVisibility(View.VISIBLE);

                Animation anim;
                anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slidedown);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        relativeLayoutWV.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                relativeLayoutWV.startAnimation(anim);
                resetFABMenu();


                return true;
        }
    }

    /**
     * With 'ExitConfirmation' on (the default) a dialog asks before finishing. With it off, the
     * first back press shows a toast and raises timesBack, and the next one finishes.
     * isAppStarting is set before finish so a later onStart on this instance returns the pager to
     * the first tab.
     */
    private void exitApp(boolean fromMenu) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("ExitConfirmation", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.CloseMessage, getString(R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.exitButton,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    isAppStarting = true;
                                    finish();

                                }
                            })
                    .setNegativeButton(R.string.cancelButton,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog d = builder.create();
            d.show();
        } else {
            if (timesBack == 0) {
                timesBack++;
                Toast.makeText(this, R.string.exitConfirmationToast,

                        Toast.LENGTH_SHORT).show();
            } else {
                isAppStarting = true;
                LannorioRssReaderActivity.this.finish();
            }


        }

    }

    /**
     * Sets up the drawer menu. With clearMenu, the menu is re-inflated from XML, which drops extra
     * topics added earlier. Optional entries are then shown: the app web page link, up to three
     * promotions, invite, and changelog. Finally the entries from extraTopics are appended.
     */
    private void populateNavigationViewMenu(boolean clearMenu) {
        navigation = (NavigationView) findViewById(R.id.navigation_view);

        if (clearMenu) {
            //Clear Menu
            MyLog.d_always("EXTRA", "Clearing menu");
            MenuInflater inflater = getMenuInflater();
            Menu navigationMenu = navigation.getMenu();
            navigationMenu.clear();
            inflater.inflate(R.menu.menu_navigation, navigationMenu);
        }
        Menu navigationMenu = navigation.getMenu();

        navigation.setNavigationItemSelectedListener(this);

        // The web page entry appears only when the AppWebPage string is not empty; its title
        // inserts the app name.
        boolean hasAppWebPageDefines = !getString(R.string.AppWebPage).isEmpty();
        if (hasAppWebPageDefines) {
            MenuItem appWebPage = navigationMenu.findItem(R.id.nav_app_web_page);
            appWebPage.setVisible(true);
            appWebPage.setTitle(String.format(getString(R.string.navigation_app_website), getString(R.string.app_name)));
        }

        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();

        // Each promotion entry is shown only when the device's country and language pass
        // Utils.isAppPromotionEnabled against that promotion's country and language lists.
        boolean shouldShowPromote1 = Utils.isAppPromotionEnabled(country, lang, getString(R.string.promote_other_app_1_countries), getString(R.string.promote_other_app_1_languages));
        if (shouldShowPromote1) {
            navigationMenu.findItem(R.id.nav_promote_app_1).setVisible(true);
        }
        boolean shouldShowPromote2 = Utils.isAppPromotionEnabled(country, lang, getString(R.string.promote_other_app_2_countries), getString(R.string.promote_other_app_2_languages));
        if (shouldShowPromote2) {
            navigationMenu.findItem(R.id.nav_promote_app_2).setVisible(true);
        }
        boolean shouldShowPromote3 = Utils.isAppPromotionEnabled(country, lang, getString(R.string.promote_other_app_3_countries), getString(R.string.promote_other_app_3_languages));
        if (shouldShowPromote3) {
            navigationMenu.findItem(R.id.nav_promote_app_3).setVisible(true);
        }

        if (MobileServices.appInviteSupported()) {
            navigationMenu.findItem(R.id.nav_invite_friends).setVisible(true);
        } else {
            navigationMenu.findItem(R.id.nav_invite_friends).setVisible(false);
        }

        // The changelog entry shows only when a raw resource named 'changelog' exists;
        // getIdentifier returns 0 when it does not, and any error leaves the entry hidden.
        try {
            String packageName = getPackageName();
            int changelogId = getResources().getIdentifier("changelog", "raw", packageName);
            if (changelogId != 0) {
                navigationMenu.findItem(R.id.nav_changelog).setVisible(true);
            }
        } catch (Exception e) {

        }

        // News topics go into the news group with orders 110, 111, …, the others into the commands
        // group from 510, so inside each group they keep the order of the config.
        if (extraTopics != null) {
            int countNewsFeed = 0;
            int countCommand = 0;
            for (ExtraTopic extraTopic : extraTopics) {
                MenuItem itemExtraTopic = null;
                if (extraTopic.topicKind == ExtraTopic.TOPIC_KIND_NEWS) {
                    MyLog.d_always("EXTRA", "ET " + extraTopic.topicClassName);
                    itemExtraTopic = navigationMenu.add(R.id.nav_newsfeeds_group, extraTopic.menuId, countNewsFeed + 110, extraTopic.titleId);
                    countNewsFeed++;
                } else {
                    itemExtraTopic = navigationMenu.add(R.id.nav_commands_group, extraTopic.menuId, countCommand + 510, extraTopic.titleId);
                    countCommand++;
                }
                itemExtraTopic.setIcon(ContextCompat.getDrawable(this, extraTopic.iconId));
            }
        }

    }

    /**
     * Swaps the pager content. The old adapter is told it is leaving, the tabs are rebound, and
     * the first page is selected. onPageSelected is called directly so the page-shown event and
     * the timesBack reset happen for the new adapter's first page.
     */
    public void loadPagerAdapter(PagerAdapter newAdapter) {

        PagerAdapter oldAdapter = viewPager.getAdapter();
        if (oldAdapter instanceof InterfaceElement) {
            InterfaceElement pa = (InterfaceElement) oldAdapter;
            pa.removingFromView();
        }

        viewPager.setAdapter(newAdapter);
        tabs.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        onPageSelected(0);
        invalidateOptionsMenu();
    }

    /**
     * Relies on each feed page being tagged with its index in the pager; when the page is not
     * currently instantiated, the lookup gives null and updateFeedView does nothing.
     */
    public void setFeed(int pos) {
        ViewGroup preffeed = (ViewGroup) viewPager.findViewWithTag(pos);
        updateFeedView(preffeed, pos);
    }

    /**
     * Binds one feed page. Without network it shows the error label. With loaded data it attaches
     * the feed's adapter and routes item clicks, read-later, share and star to this activity with
     * the feed index idx. Otherwise it starts a fetch and shows the spinner.
     */
    public void updateFeedView(ViewGroup feedView, final int idx) {
        if (feedView != null) {
            RecyclerView list = (RecyclerView) feedView.findViewById(R.id.list);
            View pb = feedView.findViewById(R.id.progressBar);
            TextView label = (TextView) feedView.findViewById(R.id.textLabel);
            if (Utils.isNetworkUnavailable(this)) {
                label.setText(R.string.network_error);
                label.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
            } else {
                label.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                if (state.feeds.get(idx).singleFeedAdapter != null) {
                    list.setAdapter(state.feeds.get(idx).singleFeedAdapter);
                    ((FeedBaseAdapter) list.getAdapter()).setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int item) {
                            showNewsItem(idx, item);
                        }

                        @Override
                        public void onItemReadLater(int item, boolean read) {
                            readLaterNewsItem(idx, item, read);
                        }

                        @Override
                        public void onItemShare(View view, int item) {
                            shareNewsItem(idx, item);
                        }

                        @Override
                        public void onItemStarred(int item, boolean starred) {
                            starNewsItem(idx, item, starred);
                        }

                        @Override
                        public void onItemClick(int item) {
                            showNewsItem(idx, item);
                        }

                        @Override
                        public void onItemShare(int item) {
                            shareNewsItem(idx, item);
                        }
                    });
                    pb.setVisibility(View.GONE);
                } else {
                    // The fetch result comes back through threadHandler; handleMessage stores the
                    // new adapter and calls setFeed, which comes back here and takes the branch
                    // above.
                    Globals.getInstance().getThreadExecutor().submit(new FeedRunnable(state.feeds.get(idx).FeedURL, this, idx, getString(R.string.FeedError), null, threadHandler));
                    list.setAdapter(null);
                    pb.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public boolean hasPermMenuKey() {
        return ViewConfiguration.get(this).hasPermanentMenuKey();
    }

    /**
     * True when pos and item do not point at a loaded feed entry. Example: three feeds, feed 1
     * holding 20 items: (1, 19) is valid; (1, 20), (3, 0), (-1, 0) and any feed whose data has not
     * arrived are invalid. Callers return without any feedback on true.
     */
    private boolean isNewsItemInvalid(int pos, int item) {
        return pos < 0
                || item < 0
                || state == null
                || state.feeds == null
                || pos >= state.feeds.size()
                || state.feeds.get(pos) == null
                || state.feeds.get(pos).feedData == null
                || state.feeds.get(pos).feedData.feed == null
                || item >= state.feeds.get(pos).feedData.feed.size();
    }

    /**
     * Without network it shows a dialog and does nothing else. Otherwise it shows the spinner of
     * the current tab and fetches feed pos; the result arrives through threadHandler. It returns
     * without fetching when the current tab's view cannot be found.
     */
    public void refreshFeed(int pos) {

        MobileServices.crashLog("RefreshFeed " + pos);

        if (Utils.isNetworkUnavailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.noConnection));
            builder.setNeutralButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {

            int curtab = viewPager.getCurrentItem();
            View currentTabView = viewPager.findViewWithTag(curtab);
            if (currentTabView == null) {
                return;
            }
            ProgressBar pb = (ProgressBar) currentTabView.findViewById(R.id.progressBar);
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }

            Globals.getInstance().getThreadExecutor().submit(new FeedRunnable(state.feeds.get(pos).FeedURL, this, pos, getString(R.string.FeedError), null, threadHandler));
        }
    }




    /**
     * Restarts ads without personalization. The old manager is paused and unregistered, the SDKs
     * are initialized (a no-op after the first time), and after the init waits a new manager is
     * created and started. It then may show the privacy options form again when the stored consent
     * is old enough.
     */
    private void startNonPersonlizedAds() {
        if (mAdsImpl != null) {
            mAdsImpl.onPause();
            lifeCycleListeners.remove(mAdsImpl);
        }
        initAds(this);
        adStatus = AdsManager.ADS_NON_PERSONALIZED;

        MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "AdPersonalized", "F");

        // The manager is requested only after these waits return, so it is not built before the ad
        // SDKs have finished initializing.
        Globals globals = Globals.getInstance();
        globals.waitApplovinInitDone();
        globals.waitMobileAdsInitDone();

        mAdsImpl = MobileServices.getAdsManager(this, mUIThreadHandler, AdsManager.ADS_NON_PERSONALIZED);
        MobileServices.gotConsent(this, false);
        MyLog.d("GDPR", "ads start NON_PERSONALIZED", new Exception());
        MobileServices services = MobileServices.getInstance(this);
        services.AnalyticsLogEvent(this,"Start_Ads_Non_Pers", null);
        services.ironSourceSetConsent(false);
        startAds();

        // Check if we should show the consent dialog again
        long daysConsentAgain = MobileServices.RemoteConfig_GetLong(this, "ShowConsentDialogAgainAfterDays", 0);
        // The form is shown again when the remote setting is positive and consent exists. Example:
        // setting 7 with consent stored 10.5 days ago gives daysDiff 10, which is at least 7, so
        // the form opens; at 6.9 days daysDiff is 6 and it does not.
        if (daysConsentAgain > 0 && ConsentManagement.isConsentObtained(this)) {
            long nowMillis = new Date().getTime();
            long millisConsentAgain = ConsentManagement.getTCStringDate(this);
            // Integer division drops partial days, so 15.9 days count as 15.
            long daysDiff = (nowMillis - millisConsentAgain) / ONE_DAY_IN_MILLIS;
            if (daysDiff  >= daysConsentAgain) {
                MyLog.d("GDPR", "Showing Dialog consent rpt after days " + daysDiff);
                services.AnalyticsLogEvent(this,"ConsentDialogShowBis", null);
                UserMessagingPlatform.showPrivacyOptionsForm(this, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        // do nothing
                    }
                });
            } else {
                MyLog.d("GDPR", "Not Showing Dialog consent rpt after days " + daysDiff);
            }
        }
    }

    /**
     * Same sequence as startNonPersonlizedAds with the personalized level. The start event differs
     * for users outside the EEA, and there is no re-show of the consent form.
     */
    private void startPersonlizedAds() {
        if (mAdsImpl != null) {
            mAdsImpl.onPause();
            lifeCycleListeners.remove(mAdsImpl);
        }
        initAds(this);
        adStatus = AdsManager.ADS_PERSONALIZED;

        MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "AdPersonalized", "T");

        Globals globals = Globals.getInstance();
        globals.waitApplovinInitDone();
        globals.waitMobileAdsInitDone();

        mAdsImpl = MobileServices.getAdsManager(this, mUIThreadHandler, AdsManager.ADS_PERSONALIZED);
        MobileServices.gotConsent(this, true);
        MyLog.d("GDPR", "ads start PERSONALIZED");
        MobileServices services = MobileServices.getInstance(this);
        if (ConsentManagement.isOutsideEEA(this)) {
            services.AnalyticsLogEvent(this,"Start_Ads_Pers_NO_EAA", null);
        } else {
            services.AnalyticsLogEvent(this,"Start_Ads_Pers", null);
        }
        services.ironSourceSetConsent(true);

        startAds();
    }

    /**
     * Runs only once an ads config exists. It initializes the current manager, attaches banners
     * when the containers are ready, registers the manager for lifecycle calls, records the config
     * as running, may start native ads, and prepares an interstitial.
     */
    public void startAds() {
        Globals globals = Globals.getInstance();
        if (globals.hasAdsConfig()) {
            if (mAdsImpl != null) {
                mAdsImpl.initialize();
                if (adsUIReady) {
                    mAdsImpl.startAds(getResources().getConfiguration(), newsAdContainerView,
                            articleAdContainerView, newsAdContainerViewPortrait, newsAdContainerViewLandscape,
                            articleAdContainerViewPortrait, articleAdContainerViewLandscape);
                }
                lifeCycleListeners.add(mAdsImpl);
            }
            // onRemoteConfigCallback compares the current config with this snapshot to decide
            // whether ads must be restarted.
            globals.runningAdsConfig = globals.adsConfig;
            int availableNatives = globals.getAvailableNatives(this);
            int availableTaboolas = globals.getAvailableTaboolas(this);
            // Native setup needs at least one configured position for a format, plus an available
            // count that is positive or equal to -100 for that format.
            if ((globals.adsConfigNativeAdsPosition.size() > 0 && (availableNatives == -100 || availableNatives > 0))
                    || (globals.adsConfigTaboolaAdsPosition.size() > 0 && (availableTaboolas == -100 || availableTaboolas > 0))) {
                // Posted to the main thread handler so native ads start from the UI thread,
                // whichever thread reached this point.
                mUIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NativeAds nativeAds = NativeAds.getInstance(LannorioRssReaderActivity.this);
                        nativeAds.initAds(LannorioRssReaderActivity.this, mAdsImpl);
                    }
                });
            }
            checkAndLoadInterstitial(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        }
    }

    private void gotConsent(boolean result) {
        if (result) {
            startPersonlizedAds();
        } else {
            startNonPersonlizedAds();
        }
    }

    /**
     * Rebuilds FeedsOrder, FeedUrls, FeedDescs and then state.feeds. state must already exist, so
     * initMainContent has to run first. The feed ids come either from the 'EnabledFEEDS' list
     * looked up in FeedSettings, or, when that list was never saved, from a resource array chosen
     * by locale. A 'most recent' pseudo-feed may be put first.
     */
    public void initFeedsInfo() {
        feedSettings = new FeedSettings(this);
        FeedsOrder = new ArrayList<>();
        FeedUrls = new HashMap<>();
        FeedDescs = new HashMap<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Resources res = getResources();
        String enabledFeeds = prefs.getString("EnabledFEEDS", null);
        if (enabledFeeds != null) {
            MyLog.d("Feed Settings", "EnabledFeedSetKey found " + enabledFeeds);

            // Ids missing from FeedSettings.allFeeds are set to null; the remaining ids are joined
            // with commas and saved back as the new 'EnabledFEEDS'.
            ArrayList<String> allFeeds = feedSettings.allFeeds;
            String[] tokens = enabledFeeds.split(",");
            boolean somethingAssigned = false;
            for (int i = 0; i < tokens.length; i++) {
                if (!allFeeds.contains(tokens[i])) {
                    MyLog.d("New Settings", "Removed " + tokens[i]);
                    tokens[i] = null;
                    somethingAssigned = true;
                }

                if (somethingAssigned) {
                    String newS = null;
                    for (i = 0; i < tokens.length; i++) {
                        if (tokens[i] == null) {
                            continue;
                        }

                        if (newS == null) {
                            newS = tokens[i];
                        } else {
                            newS = newS + "," + tokens[i];
                        }
                    }

                    if (newS != null) {
                        tokens = newS.split(",");
                        prefs.edit().putString("EnabledFEEDS", newS).commit();
                    }
                }

            }


            // Each id still switched on (its own boolean preference, default true) and with both a
            // description and a URL defined becomes a feed, in list order.
            for (String feedID : tokens) {
                boolean enabled = prefs.getBoolean(feedID, true);
                if (enabled) {
                    String[] fDef = feedSettings.feedData.get(feedID);
                    if (fDef != null && fDef[0] != null && fDef[1] != null) {
                        FeedsOrder.add(feedID);
                        FeedDescs.put(feedID, fDef[0]);
                        FeedUrls.put(feedID, fDef[1]);
                    }
                }
            }
        } else {
            int resId = res.getIdentifier("supportedLocalizationsFeeds", "array",
                    getPackageName());
            if (resId != 0) {
                String[] supportedLocales = res.getStringArray(resId);


                if (supportedLocales.length > 0) {
                    String selectedRSSFEEDS = null;
                    String selectedRSSFEEDSPrefName = "RSSFEEDS";
                    boolean ChangedEnabledFeeds = false;

                    // The detected locale picks both the array and the preference name for the
                    // saved selection; without a match, the first supported locale's array is used
                    // under the 'RSSFEEDS' name.
                    LocaleDetect.DetectedLocale detectedLocale = LocaleDetect.autoDetectLocale(this, prefs.getString("Language", ""));
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    if (detectedLocale != null) {
                        /**** We found a matching feed list with the current locale ****/

                        selectedRSSFEEDSPrefName = detectedLocale.rssFeedsPrefName;
                        selectedRSSFEEDS = detectedLocale.feedResName;
                        editPrefs.putString("LocaleDetected", detectedLocale.matchValue).commit();
                        MyLog.d("LocaleDet", "LocaleDetected " + detectedLocale.matchValue);
                        MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "LocaleDetected", detectedLocale.matchValue);
                    } else {
                        /**** There is no matching feed list, so use default language ****/

                        selectedRSSFEEDS = supportedLocales[0];

                        editPrefs.putString("LocaleDetected", ("Auto_" + supportedLocales[0])).commit();
                        MyLog.d("LocaleDet", "LocaleDetected Auto_" + supportedLocales[0]);
                        MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "LocaleDetected", ("Auto_" + supportedLocales[0]));
                    }


                    String selectedFeeds = prefs.getString(selectedRSSFEEDSPrefName, null);
                    String[] feedNames = getResources().getStringArray(getResources().getIdentifier(selectedRSSFEEDS, "array", getPackageName()));

                    // Nothing saved yet: every id in the array is selected and switched on. For
                    // the example array, selectedFeeds becomes 'a,b' and both ids are saved as
                    // enabled.
                    if (selectedFeeds == null || selectedFeeds.equals("")) {
                        /**** Set all feeds as default ****/
                        selectedFeeds = feedNames[0];
                        FeedsOrder.add(feedNames[0]);
                        editPrefs.putBoolean(feedNames[0], true);
                        for (int i = 3; i < feedNames.length; i = i + 3) {
                            selectedFeeds += "," + feedNames[i];
                            FeedsOrder.add(feedNames[i]);
                            editPrefs.putBoolean(feedNames[i], true);
                        }
                        editPrefs.putString(selectedRSSFEEDSPrefName, selectedFeeds);
                        editPrefs.putString("EnabledFEEDS", selectedFeeds);
                        editPrefs.commit();
                    } else {
                        /**** Ensure feeds consistency ****/

                        /**** Add newly added feeds to the list ****/
                        for (int i = 0; i < feedNames.length; i = i + 3) {
                            if (!prefs.contains(feedNames[i])) {
                                ChangedEnabledFeeds = true;
                                selectedFeeds += "," + feedNames[i];
                                editPrefs.putBoolean(feedNames[i], true);
                                editPrefs.putString(selectedRSSFEEDSPrefName, selectedFeeds);
                                editPrefs.putString("EnabledFEEDS", selectedFeeds);
                                editPrefs.commit();
                            }
                        }

                        /**** Check that current feeds exists in the latest list of feed  ****/
                        int i = 0;
                        String fixedSelectedFeeds = "";
                        for (String curFeed : selectedFeeds.split(",")) {
                            boolean found = false;
                            //Search in std list
                            while (i < feedNames.length) {
                                if (curFeed.equals(feedNames[i])) {
                                    found = true;
                                    break;
                                }
                                i += 3;
                            }
                            if (found) {
                                fixedSelectedFeeds += (curFeed + ",");
                                if (prefs.getBoolean(curFeed, true)) {
                                    FeedsOrder.add(curFeed);
                                }
                            } else {
                                ChangedEnabledFeeds = true;
                            }
                            // The search index returns to the start so each saved id is looked up
                            // in the whole array.
                            i = 0;
                        }

                        if (ChangedEnabledFeeds) {
                            // Removes the trailing comma left by the loop, so 'a,' is saved as
                            // 'a'.
                            fixedSelectedFeeds = fixedSelectedFeeds.replaceAll(",$", "");
                            editPrefs.putString(selectedRSSFEEDSPrefName, fixedSelectedFeeds);
                            editPrefs.putString("EnabledFEEDS", fixedSelectedFeeds);
                            editPrefs.commit();
                        } else {
                            editPrefs.putString("EnabledFEEDS", selectedFeeds);
                            editPrefs.commit();
                        }
                    }

                    // Only complete triples are stored; a trailing id without both a description
                    // and a URL is skipped.
                    for (int i = 0; i < feedNames.length; i = i + 3) {
                        if (i + 2 < feedNames.length) {
                            FeedUrls.put(feedNames[i], feedNames[i + 2]);
                            FeedDescs.put(feedNames[i], feedNames[i + 1]);
                        }
                    }

                }
            }
        }

        // Missing resources leave both flags false.
        boolean fakeAgent = false;
        boolean hwAccel = false;

        try {
            fakeAgent = getResources().getBoolean(R.bool.defaultFakeAgent);
        } catch (Exception e) {

        }
        try {
            hwAccel = getResources().getBoolean(R.bool.defaultHWAccel);
        } catch (Exception e) {

        }

        // state.feeds is replaced, not cleared; adapters built for the old list keep their own
        // indexes.
        state.feeds = new ArrayList<>();

        if (cl == null) {
            cl = new ChangeLog(this, prefs);
        }

        // The most-recent tab needs the build flag enableMR and a user choice, taken in this
        // order: the explicit 'EnableMR' setting, the value cached from remote config, the value
        // in Globals, then the resource default.
        Globals globals = Globals.getInstance();
        boolean mostRecentEnabledByDefault = getResources().getBoolean(R.bool.enableMR);
        Boolean enableMRByUser = null;
        if (prefs.contains("EnableMR")) {
            enableMRByUser = prefs.getBoolean("EnableMR", false);
        } else if (prefs.contains("MostRecentFromRemoteConfig")) {
            enableMRByUser = prefs.getBoolean("MostRecentFromRemoteConfig", true);
        } else {
            enableMRByUser = globals.mostRecentRCDefault;
            if (enableMRByUser == null) {
                enableMRByUser = getResources().getBoolean(R.bool.enableMRByDefault);
            }
        }
        if (mostRecentEnabledByDefault && enableMRByUser != null && enableMRByUser) {
            String url = "/mr?";

            globals.mostRecentEnabled = true;

            // The feed-count default comes from Globals, then the cached remote value, then the
            // string resource.
            String MRFeedsDef = globals.MRFeedsDefault;
            if (MRFeedsDef == null && prefs.contains("MRFeedsDefaultFromRemoteConfig")) {
                MRFeedsDef = prefs.getString("MRFeedsDefaultFromRemoteConfig", null);
            }
            if (MRFeedsDef == null) {
                MRFeedsDef = getString(R.string.MRFeedsDefault);
            }

            // A default of 'X' takes every feed and ignores the user's 'MRFeeds'. Otherwise 'A'
            // means all feeds, a number means that many, and an unparsable value gives 10; all are
            // capped at the feed count. Example: 5 feeds with 'MRFeeds' = '8' gives 5.
            int top_feeds = 0;
            if ("X".equals(MRFeedsDef)) {
                top_feeds = FeedsOrder.size();
            } else {
                String top_feeds_string = prefs.getString("MRFeeds", MRFeedsDef);
                // MRFDef records the value used, so onRemoteConfigCallback can tell when a new
                // remote default would change it.
                globals.MRFDef = top_feeds_string;
                if ("A".equals(top_feeds_string)) {
                    top_feeds = FeedsOrder.size();
                } else {
                    top_feeds = 10;
                    try {
                        top_feeds = Integer.parseInt(top_feeds_string);
                    } catch (NumberFormatException e) {

                    }
                }
            }
            if (top_feeds > FeedsOrder.size()) {
                top_feeds = FeedsOrder.size();
            }
            String[] selected_feeds = new String[top_feeds];
            for (int i = 0; i < top_feeds; i++) {
                selected_feeds[i] = FeedsOrder.get(i);
            }
            //Sort the selected feed keys
            Arrays.sort(selected_feeds);

            //Construct Most Recent Url
            if (top_feeds > 0) {
                String feed_url = FeedUrls.get(selected_feeds[0]);
                if (feed_url != null && (feed_url.startsWith("http") || feed_url.startsWith("/feedapp"))) {
                    //We divide the original feed url from the feedapp server prefix
                    int pos = feed_url.indexOf("feedapp?url=");
                    if (pos > 0) {
                        pos = pos + "feedapp?url=".length();
                        feed_url = feed_url.substring(pos);
                    }
                }
                // Example with two selected feeds U1 and U2: '/mr?f=U1' here, then '&f=U2' from
                // the loop below. With no feeds the URL stays '/mr?'.
                url = "/mr?f=" + feed_url;
            }
            StringBuilder sb = new StringBuilder(url);
            for (int i = 1; i < top_feeds; i++) {

                String feed_url = FeedUrls.get(selected_feeds[i]);
                if (feed_url != null && (feed_url.startsWith("http") || feed_url.startsWith("/feedapp"))) {
                    //We divide the original feed url from the feedapp server prefix
                    int pos = feed_url.indexOf("feedapp?url=");
                    if (pos > 0) {
                        pos = pos + "feedapp?url=".length();
                        feed_url = feed_url.substring(pos);
                    }
                }

                sb.append("&f=");
                sb.append(feed_url);
            }
            url = sb.toString();

            FeedInfo f = new FeedInfo(this, getString(R.string.feed_most_recent),
                    getString(R.string.feed_most_recent), url, fakeAgent);
            state.feeds.add(f);
            MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "most_recent_enabled", "T");
        } else {
            globals.mostRecentEnabled = false;
            globals.MRFDef = null;
            MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "most_recent_enabled", "F");
        }

        // The regular feeds follow the optional most-recent feed, in FeedsOrder, with the hardware
        // acceleration flag taken from the resource default.
        for (String feedUrlKey : FeedsOrder) {
                FeedInfo f;
                f = new FeedInfo(this, feedUrlKey,
                        FeedDescs.get(feedUrlKey),
                        FeedUrls.get(feedUrlKey), fakeAgent);

            if (hwAccel) {
                f.addFlag(FeedInfo.FLAG_HW_ACCEL);
            }
            state.feeds.add(f);
        }
        imagesLoad = prefs.getString("ImagesDownload", "Y");

        // Feeds whose title contains the checked word are switched to the fake user agent.
        for (int i = 0; i < state.feeds.size(); i++) {
            if (state.feeds.get(i).FeedTitle.contains("Twitter")) {
                state.feeds.get(i).setFakeAgent(true);
            }
        }

    }

    /**
     * Builds the whole UI for this instance: window flags, layout, state, toolbars, drawer, the
     * first WebView, pager and tabs, the floating menu and the ad containers. Because it creates
     * state and the latch, it must run before initFeedsInfo, waitWV or any article display.
     */
    public void initMainContent(SharedPreferences prefs) {
        MyLog.d("LannoRioReader", "InitMainContent");
        try {
            // Requesting the decor view early is wrapped so a failure is reported to crash logging
            // instead of stopping startup.
            getWindow().getDecorView();
        } catch (RuntimeException re) {
            MobileServices.crashLog("Workaround for #37095334 not working");
            MobileServices.crashExc(re);
        }

        // Fullscreen is applied before setContentView, so the layout is measured with the final
        // window flags.
        boolean fullscreen = prefs.getBoolean("FullScreen", false);
        if (fullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        hwAccelDisabled = prefs.getBoolean("HW_ACCEL_DISABLED", false);

        setContentView(R.layout.main);

        myWebChromeClient = new PineWebChromeClient(this);

        wvpb = (ProgressBar) findViewById(R.id.wvProgressBar);


        timesBack = 0;


        // Without network, a dialog offers to exit, but startup continues so the screen is still
        // built behind it.
        if (Utils.isNetworkUnavailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.noConnection));
            builder.setNeutralButton(getString(R.string.exitButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }

        // A fresh InstanceState leaves feeds null until initFeedsInfo runs, which onStart and
        // onRemoteConfigCallback test for.
        state = new InstanceState();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        windowManager.getDefaultDisplay().getMetrics(dm);
        state.screenWidth = dm.widthPixels;
        // Images are capped to a third of the longer screen side; a 1080×2340 screen gives 780.
        state.maxImageSize = Math.max(state.screenWidth, dm.heightPixels) / 3;

        vf = (ViewFlipper) findViewById(R.id.flipper);
        coordinatorLayout2 = (CoordinatorLayout) findViewById(R.id.coordinatorLayout2);

        relativeLayoutWV = (RelativeLayout) findViewById(R.id.relativeLayoutWV);
        linearLayoutLV = (RelativeLayout) findViewById(R.id.linearLayoutLV);

        toolbar1 = (Toolbar) findViewById(R.id.toolbar1);
        toolbar2 = (Toolbar) findViewById(R.id.toolbar2);
        // toolbar2 becomes the action bar while an article is open; its back arrow leads to
        // onOptionsItemSelected's home case, which calls performBack.
        toolbar2.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        setSupportActionBar(toolbar1);
        if (getResources().getBoolean(R.bool.ngineUseIconInToolbar)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar1.setLogo(R.drawable.ngineIconForToolbarText);
        }

        navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, navDrawerLayout, R.string.app_name, R.string.app_name);

        // Both drawables are kept so updateActionBarDrawerBadge can swap between the badge and the
        // plain toggle icon.
        badgeDrawerArrowDrawable = new BadgeDrawerArrowDrawable(this, R.color.red, R.color.red, R.color.white);
        defaultDrawerArrowDrawable = actionBarDrawerToggle.getDrawerArrowDrawable();

        navDrawerLayout.addDrawerListener(actionBarDrawerToggle);
        navDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The first opening after the 'new' marker appeared clears the flag, so the badge
                // falls back to the read-later count.
                if (Globals.getInstance().shouldShowNewButtonInActionBarDrawerToggle(getApplicationContext())) {
                    //Update flag so it won't be shown again
                    Globals.getInstance().setNewButtonShowing(getApplicationContext(), false);

                    //Update items count
                    updateReadLaterItemCounter();
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        actionBarDrawerToggle.syncState();
        // -1 means no count yet, so the toggle shows the plain icon unless the 'new' flag is set.
        updateActionBarDrawerBadge(-1);

        populateNavigationViewMenu(true);

        coordinatorLayout2.setKeepScreenOn(prefs.getBoolean("KeepScreenOn", true));

        // The latch is released right after the WebView exists; any waitWV call that comes later
        // returns at once.
        latchWV = new CountDownLatch(1);
        createWebView(coordinatorLayout2);
        latchWV.countDown();


        viewPager = (ViewPager) findViewById(R.id.viewflow);
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);


        viewPager.addOnPageChangeListener(this);


        // The floating menu is optional in the layout. Without it, onPrepareOptionsMenu adds
        // toolbar actions instead, and every FAB method returns early.
        fab_menu = (FloatingActionButton) findViewById(R.id.floatingActionButton);

        if (fab_menu != null) {
            fab_font_plus = (FloatingActionButton) findViewById(R.id.fab_font_plus);
            fab_font_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuFontSizePlus();
                }
            });
            fab_font_minus = (FloatingActionButton) findViewById(R.id.fab_font_minus);
            fab_font_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuFontSizeMinus();
                }
            });
            fab_browser = (FloatingActionButton) findViewById(R.id.fab_browser);
            fab_browser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenInExternalBrowser();
                    closeFABMenu();
                }
            });
            fab_share = (FloatingActionButton) findViewById(R.id.fab_share);
            fab_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(currentTitle, currentUrl, "fab_menu", currentDepth, true);
                    closeFABMenu();
                }
            });
            fab_share_fb = (FloatingActionButton) findViewById(R.id.fab_share_fb);
            fab_share_fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The current page URL is URL-encoded into the social share link and
                        // opened in an outside browser.
                        OpenInExternalBrowser("https://facebook.com/share.php?u=" + URLEncoder.encode(currentUrl, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    closeFABMenu();
                }
            });
            fab_share_tw = (FloatingActionButton) findViewById(R.id.fab_share_tw);
            fab_share_tw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        OpenInExternalBrowser("http://www.twitter.com/share?url=" + URLEncoder.encode(currentUrl, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    closeFABMenu();
                }
            });
            // Star and read-later get their click handlers in showFABMenu, because their action
            // depends on the open article's saved state.
            fab_star = (FloatingActionButton) findViewById(R.id.fab_star);
            fab_read_later = (FloatingActionButton) findViewById(R.id.fab_read_later);
            fab_load_image = (FloatingActionButton) findViewById(R.id.fab_load_images);
            fab_load_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadImages();
                    closeFABMenu();
                }
            });
            isFABOpen = false;
            fab_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isFABOpen) {
                        showFABMenu();
                    } else {
                        closeFABMenu();
                    }
                }
            });
            ViewGroup.LayoutParams layoutParams = fab_menu.getLayoutParams();
            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) layoutParams;
                // When the scroll behavior hides the menu button, the open sub-buttons are hidden
                // too, so none float without it.
                if (coordinatorLayoutParams.getBehavior() instanceof ScrollAwareFABBehavior) {
                    ((ScrollAwareFABBehavior)coordinatorLayoutParams.getBehavior()).setOnHideListener(new ScrollAwareFABBehavior.ShowHideListener() {
                        @Override
                        public void onHide() {
                            if (isFABOpen) {
                                hideFABMenu();
                            }
                        }

                        @Override
                        public void onShow() {

                        }
                    });
                }
            }
        }


        if (cl == null) {
            cl = new ChangeLog(this, prefs);
        }

        // Set one time: true for a first run ever, false for an install that already ran.
        if (!prefs.contains("allowOneadayInterstitial")) {
            if (cl.firstRunEver()) {
                prefs.edit().putBoolean("allowOneadayInterstitial", true).apply();
            } else {
                prefs.edit().putBoolean("allowOneadayInterstitial", false).apply();
            }
        }

        if (lifeCycleListeners == null) {
            lifeCycleListeners = new ArrayList<>();
        }
        // The ad containers are looked up only while null, so the fields keep the first views
        // found by this instance.
        if (newsAdContainerView == null) {
            newsAdContainerView = (ViewFlipper) findViewById(R.id.admob_newsfeed);
        }
        if (newsAdContainerViewPortrait == null) {
            newsAdContainerViewPortrait = (RelativeLayout) findViewById(R.id.admob_newsfeed_portrait);
        }
        if (newsAdContainerViewLandscape == null) {
            newsAdContainerViewLandscape = (RelativeLayout) findViewById(R.id.admob_newsfeed_landscape);
        }
        if (articleAdContainerView == null) {
            articleAdContainerView = (ViewFlipper) findViewById(R.id.admob_article);
        }
        if (articleAdContainerViewPortrait == null) {
            articleAdContainerViewPortrait = (RelativeLayout) findViewById(R.id.admob_article_portrait);
        }
        if (articleAdContainerViewLandscape == null) {
            articleAdContainerViewLandscape = (RelativeLayout) findViewById(R.id.admob_article_landscape);
        }

        // From here on, startAds can attach banners. The visibility matches status, which matters
        // when this runs again after a recreate.
        adsUIReady = true;
        if (status == STATE_LIST_VISIBLE) {
            linearLayoutLV.setVisibility(View.VISIBLE);
            relativeLayoutWV.setVisibility(View.INVISIBLE);
        } else {
            linearLayoutLV.setVisibility(View.INVISIBLE);
            relativeLayoutWV.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Slides every sub-button back onto the menu button in 100 ms, and the end actions then hide
     * them. The social buttons are animated only when the resource enables them, as in
     * showFABMenu.
     */
    private void closeFABMenu() {
        if (fab_menu == null) {
            return;
        }
        isFABOpen = false;
        fab_font_plus.animate().setDuration(100).translationY(0).withEndAction(hideFabFontPlus);
        fab_font_minus.animate().setDuration(100).translationY(0).withEndAction(hideFabFontMinus);
        fab_browser.animate().setDuration(100).translationY(0).withEndAction(hideFabBrowser);
        fab_share.animate().setDuration(100).translationY(0).withEndAction(hideFabShare);
        fab_star.animate().setDuration(100).translationY(0).withEndAction(hideFabStar);
        fab_read_later.animate().setDuration(100).translationY(0).withEndAction(hideFabReadLater);
        fab_load_image.animate().setDuration(100).translationY(0).withEndAction(hideFabLoadImage);
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.animate().setDuration(100).translationY(0).withEndAction(hideFabShareFB);
            fab_share_tw.animate().setDuration(100).translationY(0).withEndAction(hideFabShareTW);
        }
    }

    /**
     * Used when the menu button hides on scroll; each sub-button fades out and fabListenerReset
     * restores its offset and alpha.
     */
    private void hideFABMenu() {
        if (fab_menu == null) {
            return;
        }
        fab_font_plus.hide(fabListenerReset);
        fab_font_minus.hide(fabListenerReset);
        fab_browser.hide(fabListenerReset);
        fab_share.hide(fabListenerReset);
        fab_star.hide(fabListenerReset);
        fab_read_later.hide(fabListenerReset);
        fab_load_image.hide(fabListenerReset);
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.hide(fabListenerReset);
            fab_share_tw.hide(fabListenerReset);
        }
        isFABOpen = false;
    }

    /**
     * Collapses the menu at once, without animation, when returning to the list, so the next
     * opening starts from zero offsets.
     */
    private void resetFABMenu() {
        if (fab_menu == null) {
            return;
        }
        isFABOpen = false;
        fab_font_plus.setVisibility(View.INVISIBLE);
        fab_font_minus.setVisibility(View.INVISIBLE);
        fab_browser.setVisibility(View.INVISIBLE);
        fab_share.setVisibility(View.INVISIBLE);
        fab_star.setVisibility(View.INVISIBLE);
        fab_read_later.setVisibility(View.INVISIBLE);
        fab_load_image.setVisibility(View.INVISIBLE);
        fab_font_plus.setTranslationY(0);
        fab_font_minus.setTranslationY(0);
        fab_browser.setTranslationY(0);
        fab_share.setTranslationY(0);
        fab_star.setTranslationY(0);
        fab_read_later.setTranslationY(0);
        fab_load_image.setTranslationY(0);
    }

    /**
     * Opens the menu. Every sub-button is placed at the menu button's center and slides down to a
     * fixed offset. Star and read-later appear only for a list article still on its own page, and
     * the load-images and social buttons take the slots that follow.
     */
    private void showFABMenu() {
        if (fab_menu == null) {
            return;
        }
        isFABOpen = true;
        // All the sub buttons start from the center of the menu button
        float x = fab_menu.getX() + fab_menu.getWidth() / 2f - fab_font_plus.getWidth() / 2f;
        float y = fab_menu.getY() + fab_menu.getHeight() / 2f - fab_font_plus.getHeight() / 2f;
        fab_font_plus.setX(x);
        fab_font_plus.setY(y);
        fab_font_plus.show();
        fab_font_plus.setVisibility(View.VISIBLE);
        fab_font_minus.setX(x);
        fab_font_minus.setY(y);
        fab_font_minus.show();
        fab_font_minus.setVisibility(View.VISIBLE);
        fab_browser.setX(x);
        fab_browser.setY(y);
        fab_browser.show();
        fab_browser.setVisibility(View.VISIBLE);
        fab_share.setX(x);
        fab_share.setY(y);
        fab_share.show();
        fab_share.setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.setX(x);
            fab_share_fb.setY(y);
            fab_share_fb.show();
            fab_share_fb.setVisibility(View.VISIBLE);
            fab_share_tw.setX(x);
            fab_share_tw.setY(y);
            fab_share_tw.show();
            fab_share_tw.setVisibility(View.VISIBLE);
        }
        final ReadItemManager rim = ReadItemManager.getInstance();
        // Offset for the first optional button: 355 when star and read-later take 255 and 305;
        // otherwise 255, filling the star's slot.
        float nextTranslation = getResources().getDimension(R.dimen.standard_355);
        if (!navigatedAway && selectedArticle != null) {
            final String url = selectedArticle.link;
            Date date = selectedArticle.date;
            // Icon and handler reflect the current state, so a tap toggles it: a starred article
            // is unstarred, and the reverse.
            if (rim.isStarred(url, date)) {
                fab_star.setImageResource(R.drawable.ic_baseline_star_full_24);
                fab_star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadItemManager.getInstance().star(url, false);
                        closeFABMenu();
                        JSONObject json = new JSONObject();
                        PagerAdapter pAdapter = viewPager.getAdapter();
                        String browsedFrom = pAdapter != null
                                ? ((InterfaceElement) pAdapter).getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem())
                                : null;
                        try {
                            json.put("article_title", selectedArticle.title).put("sponsored", false)
                                    .put("browsed_from", browsedFrom).put("source", selectedArticle.newsfeed)
                                    .put("from_menu", true).put("unmark", true);
                            if (currentDepth > -1) {
                                json.put("browse_depth", currentDepth);
                            }
                            MobileServices.logEventOpt(LannorioRssReaderActivity.this, "article:saved_to_favorites", json);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                fab_star.setImageResource(R.drawable.ic_baseline_star_empty_24);
                fab_star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadItemManager.getInstance().star(url, true);
                        closeFABMenu();
                        JSONObject json = new JSONObject();
                        PagerAdapter pAdapter = viewPager.getAdapter();
                        String browsedFrom = pAdapter != null
                                ? ((InterfaceElement) pAdapter).getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem())
                                : null;
                        try {
                            json.put("article_title", selectedArticle.title).put("sponsored", false)
                                    .put("browsed_from", browsedFrom).put("source", selectedArticle.newsfeed)
                                    .put("from_menu", true).put("unmark", false);
                            if (currentDepth > -1) {
                                json.put("browse_depth", currentDepth);
                            }
                            MobileServices.logEvent(LannorioRssReaderActivity.this, "article:saved_to_favorites", json);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            fab_star.setX(x);
            fab_star.setY(y);
            fab_star.show();
            fab_star.setVisibility(View.VISIBLE);
            if (rim.isReadLater(url, date)) {
                fab_read_later.setImageResource(R.drawable.ic_icon_notebook_full);
                fab_read_later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rim.readLater(url, false);
                        closeFABMenu();
                        JSONObject json = new JSONObject();
                        PagerAdapter pAdapter = viewPager.getAdapter();
                        String browsedFrom = pAdapter != null
                                ? ((InterfaceElement) pAdapter).getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem())
                                : null;
                        try {
                            json.put("article_title", selectedArticle.title).put("sponsored", false)
                                    .put("browsed_from", browsedFrom).put("source", selectedArticle.newsfeed)
                                    .put("from_menu", false).put("unmark", true);
                            if (currentDepth > -1) {
                                json.put("browse_depth", currentDepth);
                            }
                            MobileServices.logEvent(LannorioRssReaderActivity.this, "article:saved_to_read_later", json);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                fab_read_later.setImageResource(R.drawable.ic_icon_notebook_empty);
                fab_read_later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rim.readLater(url, true);
                        closeFABMenu();
                        JSONObject json = new JSONObject();
                        PagerAdapter pAdapter = viewPager.getAdapter();
                        String browsedFrom = pAdapter != null
                                ? ((InterfaceElement) pAdapter).getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem())
                                : null;
                        try {
                            json.put("article_title", selectedArticle.title).put("sponsored", false)
                                    .put("browsed_from", browsedFrom).put("source", selectedArticle.newsfeed)
                                    .put("from_menu", true).put("unmark", false);
                            if (currentDepth > -1) {
                                json.put("browse_depth", currentDepth);
                            }
                            MobileServices.logEvent(LannorioRssReaderActivity.this, "article:saved_to_read_later", json);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            fab_read_later.setX(x);
            fab_read_later.setY(y);
            fab_read_later.show();
            fab_read_later.setVisibility(View.VISIBLE);
        } else {
            fab_star.hide();
            fab_star.setVisibility(View.GONE);
            fab_read_later.hide();
            fab_read_later.setVisibility(View.GONE);
            nextTranslation = getResources().getDimension(R.dimen.standard_255);
        }
        fab_load_image.setX(x);
        fab_load_image.setY(y);
        // The fixed buttons sit at offsets of 55, 105, 155, 205, 255 and 305, 50 apart.
        fab_font_plus.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_55));
        fab_font_minus.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_105));
        fab_browser.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_155));
        fab_share.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_205));
        fab_star.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_255));
        fab_read_later.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_305));
        // The load-images button appears only when images are not loaded automatically; it then
        // takes nextTranslation and pushes the social buttons 50 further down.
        if (automaticImageLoading(imagesLoad, this)) {
            fab_load_image.hide();
            fab_load_image.setVisibility(View.INVISIBLE);
        } else {
            fab_load_image.show();
            fab_load_image.setVisibility(View.VISIBLE);
            fab_load_image.animate().setDuration(100).translationY(nextTranslation);
            nextTranslation += getResources().getDimension(R.dimen.standard_50);
        }
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.show();
            fab_share_fb.setVisibility(View.VISIBLE);
            fab_share_fb.animate().setDuration(100).translationY(nextTranslation);
            fab_share_tw.show();
            fab_share_tw.setVisibility(View.VISIBLE);
            fab_share_tw.animate().setDuration(100)
                    .translationY(nextTranslation + getResources().getDimension(R.dimen.standard_50));
        }
    }

    /**
     * Turns image loading on and redraws the article. HTML that came from a feed (current URL null
     * or an about: URL) is reloaded from currentContent with the same 'LANNORIO' base that
     * showNewsItem uses; a web page is simply reloaded.
     */
    private void loadImages() {
        waitWV();
        if (currentContent != null && (wv.getUrl() == null || wv.getUrl().startsWith("about:"))) {
            wv.getSettings().setLoadsImagesAutomatically(true);
            wv.loadDataWithBaseURL("LANNORIO", currentContent, "text/html", "utf-8", null);
        } else {
            wv.getSettings().setLoadsImagesAutomatically(true);
            wv.reload();
        }
    }

    /**
     * Text zoom steps down by 25 up to 100 and by 50 above it, stopping at 50. Example: 150 → 100
     * → 75 → 50, then no change. The zoom event is logged even when the size did not change.
     */
    private void menuFontSizeMinus() {
        waitWV();
        int textZoom = wv.getSettings().getTextZoom();
        if (textZoom > 50) {
            if (textZoom <= 100) {
                wv.getSettings().setTextZoom(textZoom - 25);
            } else {
                wv.getSettings().setTextZoom(textZoom - 50);
            }
            wv.invalidate();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("zoom_in", false);
            json.put("source", currentFeed);
            MobileServices.logEventOpt(this, "article:zoom", json);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text zoom steps up by 25 below 100 and by 50 from 100, stopping at 300. Example: 75 → 100 →
     * 150 → … → 300, then no change.
     */
    private void menuFontSizePlus() {
        waitWV();
        int textZoom = wv.getSettings().getTextZoom();
        if (textZoom < 300) {
            if (textZoom < 100) {
                wv.getSettings().setTextZoom(textZoom + 25);
            } else {
                wv.getSettings().setTextZoom(textZoom + 50);
            }
            wv.invalidate();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("zoom_in", true);
            json.put("source", currentFeed);
            MobileServices.logEventOpt(this, "article:zoom", json);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at most once per process: the Globals flag is set before the SDKs are initialized, so
     * later calls return at once.
     */
    static public void initAds(Context context) {
        Globals globals = Globals.getInstance();
        if (globals.adsInited) {
            return;
        }
        globals.adsInited = true;
        globals.initMobileAds(context);
        globals.initAudienceNetwork(context, true);
        globals.initApplovin(context);
    }

    /**
     * 'Y' and null load images always, 'W' only while the device has Wi-Fi and it is connected,
     * and any other value never.
     */
    static public boolean automaticImageLoading(String imagesLoad, Context ctx) {
        if (imagesLoad == null) {
            return true;
        }
        switch (imagesLoad) {
            case "Y":
                return true;
            case "W":
                if (ctx.getPackageManager().hasSystemFeature("android.hardware.wifi")) {
                    ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = null;
                    if (connManager != null) {
                        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    }

                    if (mWifi != null && mWifi.isConnected()) {
                        return true;
                    }

                }
                return false;
            default:
                return false;
        }

    }

    /**
     * Tags the event source with the intent's SOURCE extra and shows the requested article at
     * once, instead of waiting for onStart.
     */
    @Override
    public void onNewIntent(Intent intent) {
        MobileServices.crashLog("onNewIntent");
        MyLog.d_always(TAG, "onNewIntent " + Utils.intentToString(intent));
        super.onNewIntent(intent);
        String from = "newIntent";
        if (intent.hasExtra("SOURCE")) {
            from = "newIntent:" + intent.getExtras().getString("SOURCE");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (processIntent(intent, prefs)) {
            if (startNewsItem != null) {
                showNewsItem(startNewsItem, -1, from, -1);
                startNewsItem = null;
            }
        }
    }

    /**
     * Reads a launch intent. A 'link' extra builds startNewsItem, kept only when link, title and
     * newsfeed are set and the link is http or https; it then saves the time, logs an open event
     * and sends stats with the ts value. A bare http(s) data URI yields an item with only a link.
     * It returns true whenever a 'link' extra was present, even if the item was dropped, so
     * callers also check startNewsItem.
     */
    private boolean processIntent(Intent intent, SharedPreferences prefs) {
        Bundle dataBundle = intent.getExtras();
        Uri data = intent.getData();
        if (dataBundle != null || data != null) {

            MyLog.d_always("Launch intent contains", " extras ");
            if (dataBundle != null) {
                for (String key : dataBundle.keySet()) {
                    MyLog.d_always(TAG, key + " : " + (dataBundle.get(key) != null ? dataBundle.get(key) : "NULL"));
                }
            }

            long lastNotif = prefs.getLong("LastNotificationProcessed", 0);
            long ts = -1;

            // ts is accepted as a Long, an Integer or a numeric String; anything else leaves -1.
            // Example: '12345' gives 12345, 'abc' gives -1.
            if (dataBundle != null && dataBundle.containsKey("ts")) {
                Object tsObj = dataBundle.get("ts");
                if (tsObj instanceof Long || tsObj instanceof Integer) {
                    try {
                        ts = dataBundle.getLong("ts");
                    } catch (ClassCastException cce) {
                        MyLog.e("Launch intent", "Unable to parse TS param");
                        ts = -1;
                    }
                } else if (tsObj instanceof String) {
                    try {
                        ts = Long.parseLong(dataBundle.getString("ts"));
                    } catch (Exception cce) {
                        MyLog.e("Launch intent", "Unable to parse TS param");
                        ts = -1;
                    }
                }
            }

            MyLog.d_always("Launch intent", " got ts:" + ts + " " + "lastnotif:" + lastNotif);

            if (dataBundle != null && dataBundle.containsKey("link")) {
                startNewsItem = new NewsItem();
                startNewsItem.link = dataBundle.getString("link");

                startNewsItem.mlink = dataBundle.getString("mlink", null);

                startNewsItem.newsfeed = dataBundle.getString("newsfeed", null);
                startNewsItem.title = dataBundle.getString("title", null);
                startNewsItem.content = dataBundle.getString("content", null);
                startNewsItem.nfname = dataBundle.getString("nfname", null);
                if (dataBundle.containsKey("SOURCE")) {
                    startNewsItemSource = dataBundle.getString("SOURCE");
                } else {
                    startNewsItemSource = null;
                }

                if (startNewsItem.link != null && startNewsItem.title != null
                        && startNewsItem.newsfeed != null && isWebUrl(startNewsItem.link)) {
                    MyLog.d_always("Launch intent contains", "url: " + startNewsItem.link);
                    prefs.edit().putLong("LastNotificationProcessed", (new Date()).getTime()).apply();

                    MobileServices ms = MobileServices.getInstance(this);
                    if (ms != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", startNewsItem.link);
                        bundle.putString("item_name", startNewsItem.title.toString());
                        bundle.putString("item_brand", startNewsItem.newsfeed);
                        bundle.putString("item_url", startNewsItem.link);
                        ms.AnalyticsLogEvent(this, "My_Notif_Open", bundle);

                    }

                    Utils.sendStats(getApplicationContext(), "nopen", startNewsItem.link,
                            startNewsItem.img, startNewsItem.mlink,
                            startNewsItem.newsfeed, startNewsItem.nfname,
                            startNewsItem.title, ts);

                } else {
                    MyLog.d_always("Launch intent", "error, null fields in launch intent");
                    startNewsItem = null;
                }
                return true;
            } else if (data != null && isWebUrl(data.toString())) {
                startNewsItem = new NewsItem();
                startNewsItem.link = data.toString();
                return true;
            }
        }
        return false;
    }

    private static boolean isWebUrl(String link) {
        if (link == null) {
            return false;
        }
        String scheme = Uri.parse(link).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }


    /**
     * Handle callbacks to the activity from other, invoked, activities methods
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returning activity clears the cached font sizes and user agent, so the next
        // WebView or setDefaultFontSize call reads the preferences again.
        MobileServices.crashLog("onActivityResult " + requestCode + " result " + resultCode);
        wvFontSize = -1;
        wvDefaultFontSize = -1;
        wvDefaultFixedFontSize = -1;
        wvMinimumFontSize = -1;
        wvUserAgent = null;

        if (coordinatorLayout2 != null) {
            coordinatorLayout2.setKeepScreenOn(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KeepScreenOn", true));
        }

        switch (requestCode) {
            // Request 5 is used for both the settings screen and the country selection. resultCode
            // carries a set of flags, each tested separately.
            case 5: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (Utils.isSet(resultCode, Utils.RESULT_PREFERENCE_FEEDS_RELOAD)) {
                    // Adapters are removed as read-item listeners before the list is cleared, so
                    // the discarded adapters stop getting updates; the feeds and the pager are
                    // then rebuilt.
                    if (state != null && state.feeds != null) {
                        ReadItemManager rim = ReadItemManager.getInstance();
                        for (FeedInfo fi : state.feeds) {
                            if (fi.singleFeedAdapter != null) {
                                rim.delReadItemListeners(fi.singleFeedAdapter);
                            }
                        }
                        state.feeds.clear();
                        initFeedsInfo();
                        loadPagerAdapter(new FeedsPagerAdapter(this));
                        if (wv != null) {
                            setDefaultFontSize(wv, true);
                        }
                    }

                }
                if (Utils.isSet(resultCode, Utils.RESULT_PREFERENCE_PREFS_RELOAD)) {
                    imagesLoad = prefs.getString("ImagesDownload", "Y");
                }
                if (Utils.isSet(resultCode, Utils.RESULT_PREFERENCE_FONTS_CHANGE)) {
                    String fontType = prefs.getString("fontText", "L");
                    // 'D' keeps the current font setup; 'B' selects the bold font and any other
                    // value the regular one. The new config affects views inflated after
                    // ViewPump.init.
                    if ("D".equals(fontType)) {

                    } else {
                        CalligraphyConfig.Builder calligraphyConfigBuilder = new CalligraphyConfig.Builder();
                        if ("B".equals(fontType)) {
                            calligraphyConfigBuilder.setDefaultFontPath(
                                    "fonts/NotoSansUI-Bold.ttf");
                        } else {
                            calligraphyConfigBuilder.setDefaultFontPath(
                                    "fonts/NotoSansUI-Regular.ttf");
                        }
                        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                                calligraphyConfigBuilder
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()
                        )).build());
                    }
                }
                if (Utils.isSet(resultCode, Utils.RESULT_PREFERENCE_NOTIFICATIONS)) {
                    Notifications.ensureNotificationJob(getApplicationContext());
                }

                // Ads or UI changes recreate the activity; the return skips the super call and the
                // rest of the handling.
                if (Utils.isSet(resultCode, Utils.RESULT_PREFERENCE_ADS_RELOAD) || Utils.isSet(resultCode, Utils.RESULT_PREFERENCE_RECREATE_UI)) {
                    if (mAdsImpl != null)
                        mAdsImpl.readAdModel();
                    recreate();
                    return;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MobileServices.crashLog("onConfigurationChanged " + newConfig.toString());
        MyLog.d(TAG, "onConfigurationChanged " + newConfig.toString());
        super.onConfigurationChanged(newConfig);

        Globals globals = Globals.getInstance();
        boolean previousDarkModeEnabled = globals.darkModeEnabled;
        globals.loadDarkModeSetting(this);
        if (previousDarkModeEnabled != globals.darkModeEnabled) {
            MyLog.d("onConfigurationChanged", "Need to change dark mode");
            recreate();
        }

        if (lifeCycleListeners != null) {
            for (LifeCycleListener lcl : lifeCycleListeners) {
                lcl.onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MobileServices mobileServices = MobileServices.getInstance(this);
        mobileServices.installSplashScreen(this);

        Globals globals = Globals.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (savedInstanceState != null) {
            MobileServices.crashLog("onCreate: " + savedInstanceState.toString());
            MyLog.d(TAG, "onCreate: " + savedInstanceState.toString());
        } else {
            MobileServices.crashLog("onCreate: savedInstanceState null");
            MyLog.d(TAG, "onCreate: savedInstanceState null");
        }

        boolean enableGDPR = getResources().getBoolean(R.bool.enableGDPR);

        // The theme is chosen from the dark mode setting before super.onCreate, so the first
        // inflation uses it.
        globals.loadDarkModeSetting(this, prefs);
        globals.setThemeAccordingToDarkMode(this, mobileServices);

        try {
            getWindow().getDecorView();
        } catch (RuntimeException re) {
            MobileServices.crashLog("Workaround for #37095334 not working");
            MobileServices.crashExc(re);
        }

        super.onCreate(savedInstanceState);

        // First consent request: it only starts SDK initialization when ads may be requested, on
        // success or on failure of the update.
        if (enableGDPR) {
            ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
            ConsentRequestParameters request = builder.build();
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this, request, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            MyLog.d("Consent", "onCreate start canRequestAds " +
                                    consentInformation.canRequestAds());
                            if (consentInformation.canRequestAds()) {
                                initAds(LannorioRssReaderActivity.this);
                            }
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError) {
                            if (consentInformation.canRequestAds()) {
                                initAds(LannorioRssReaderActivity.this);
                            }
                        }
                    });
        } else {
            initAds(this);
        }

        MobileServices.initAmplitude(this);
        globals.activateStoredAdsconfig(this);

        isAppStarting = true;

        countZoomInShowToast = 4;


        wvFontSize = -1;
        wvDefaultFontSize = -1;
        wvDefaultFixedFontSize = -1;
        wvMinimumFontSize = -1;

        mUIThreadHandler = new Handler();
        threadHandler = new ThreadHandler();
        maxDepths = new HashMap<>();

        if (lifeCycleListeners == null) {
            lifeCycleListeners = new ArrayList<>();
        }
        adsUIReady = false;

        // Second consent request: it shows the consent form if one is required. When the form
        // closes and ads are allowed, it starts personalized or non-personalized ads, unless ads
        // at the same level already run on a config.
        if (enableGDPR) {
            ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
            ConsentRequestParameters request = builder.build();
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            MyLog.d("Consent", "consentStatus: " + consentInformation.getConsentStatus());
            MyLog.d("Consent", "canRequestAds: " + consentInformation.canRequestAds());

            consentInformation.requestConsentInfoUpdate(
                    this, request, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                    LannorioRssReaderActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            if (formError != null) {
                                                MyLog.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                            }

                                            // waitingConsent is updated from the final consent
                                            // answer, which decides whether onRemoteConfigCallback
                                            // may restart ads.
                                            waitingConsent = !consentInformation.canRequestAds();

                                            MyLog.d("Consent ", "status: " + consentInformation.getConsentStatus());
                                            MyLog.d("Consent ", "can request ads: " + consentInformation.canRequestAds());
                                            MyLog.d("ConsentM", " non pers ads: " + ConsentManagement.canShowAds(LannorioRssReaderActivity.this));
                                            MyLog.d("ConsentM", " Pers ads: " + ConsentManagement.canShowPersonalizedAds(LannorioRssReaderActivity.this));

                                            boolean persAds = ConsentManagement.canShowPersonalizedAds(LannorioRssReaderActivity.this);

                                            if (consentInformation.canRequestAds()) {
                                                initAds(LannorioRssReaderActivity.this);
                                                if (persAds) {
                                                    if (globals.runningAdsConfig != null && mAdsImpl != null && mAdsImpl.getConsentLevel() == AdsManager.ADS_PERSONALIZED) {
                                                        MyLog.d("Ads GDPR", "Consent received but compatible ads already started, ignoring");
                                                    } else {
                                                        startPersonlizedAds();
                                                    }

                                                } else {
                                                    if (globals.runningAdsConfig != null && mAdsImpl != null && mAdsImpl.getConsentLevel() == AdsManager.ADS_NON_PERSONALIZED) {
                                                        MyLog.d("Ads GDPR", "Consent received but compatible ads already started, ignoring");
                                                    } else {
                                                        startNonPersonlizedAds();
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError) {
                            MyLog.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                            waitingConsent = !consentInformation.canRequestAds();
                        }
                    });
            // Set at once from the stored consent state; the callbacks correct it when the update
            // finishes.
            waitingConsent = !consentInformation.canRequestAds();

        } else {
            waitingConsent = false;
            // Without consent handling, personalized ads start 10 ms later, after onCreate has
            // returned, when initMainContent has set adsUIReady and startAds can attach banners.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LannorioRssReaderActivity.this.startPersonlizedAds();
                }
            }, 10);
        }

        mobileServices.AnalyticsSetUserProperty(this, "imgPosition", prefs.getString("imgPosition", getString(R.string.defaultImagePosition)));
        mobileServices.AnalyticsSetUserProperty(this, "appTheme", prefs.getString("appTheme", getString(R.string.defaultAppTheme)));

        MobileServices.sendAmplitudeUserProperties(this);


        // The UI and state exist before the remote config callback is registered, since the
        // callback uses viewPager and state.
        initMainContent(prefs);
        Globals.getInstance().setRemoteConfigCallback(this);
        processIntent(getIntent(), prefs);

        if (getResources().getBoolean(R.bool.config_use_ratings)) {
            AppRater.app_launched(this, getString(R.string.app_name));
        }

        Notifications.ensureNotificationJob(getApplicationContext());
    }

    /**
     * On devices whose build brand matches the checked value, menu key presses are consumed on
     * down, so onKeyUp opens the options menu itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is handled on key up for a single, not canceled press. With 'BackWebViewHistory' on
     * (default), the WebView goes back first; only when it cannot does performBack run.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU
                && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true;
        }
        MyLog.d("Key pressed", "Key Up " + Integer.toString(keyCode) + " : " + event.toString());
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && !event.isCanceled()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean webViewBack = prefs.getBoolean("BackWebViewHistory", true);

            if (!webViewBack || !goBackInWebView()) {
                return performBack();
            }
            return true;
        }
        return false;
    }

    /**
     * Handles a drawer choice and always closes the drawer. Returning false tells the
     * NavigationView not to mark the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.nav_news) {
            loadPagerAdapter(new FeedsPagerAdapter(this));
        } else if (id == R.id.nav_history) {
            loadPagerAdapter(new HistoryPagerAdapter(this));
        } else if (id == R.id.nav_starred) {
            loadPagerAdapter(new StarredPagerAdapter(this));
        } else if (id == R.id.nav_read_later) {
            loadPagerAdapter(new ReadLaterPagerAdapter(this));
        } else if (id == R.id.nav_contact) {
            Utils.sendFeedbackEmail(this);
        } else if (id == R.id.nav_invite_friends) {
            String appUrl = MobileServices.getAppUrl(this);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, appUrl);
            intent.setType("text/plain");

            Intent sendInvite;
            int sdk = Build.VERSION.SDK_INT;
            // From API 22 the chooser gets an IntentSender that broadcasts the share action with
            // an event name once a target is picked; from API 23 the PendingIntent is mutable so
            // the system can add details of the chosen target.
            if (sdk >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent receiver = new Intent("it.lannorio.share.SHARE_ACTION");
                receiver.putExtra("eventName", "sidebar:share:sent");
                PendingIntent pendingIntent;
                if (sdk >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                sendInvite = Intent.createChooser(intent, null, pendingIntent.getIntentSender());
            } else {
                sendInvite = Intent.createChooser(intent, null);
            }

            startActivity(sendInvite);
            JSONObject json = new JSONObject();
            try {
                MobileServices.logEventOpt(this, "sidebar:share:clicked", json);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_settings) {
            // Settings return through onActivityResult with request code 5.
            startActivityForResult(new Intent(this, PrefsFragmentActivity.class), 5);
        } else if (id == R.id.nav_changelog) {
            final ChangeLog changeLog = new ChangeLog(this);
            AlertDialog alertDialog = changeLog.getFullLogDialog();
            alertDialog.show();
        } else if (id == R.id.nav_app_web_page) {
            Utils.openExternalUrl(this, getString(R.string.AppWebPage));
            JSONObject json = new JSONObject();
            try {
                json.put("destination", getString(R.string.AppWebPage));
                json.put("kind", "AppWebPage");
                MobileServices.logEventOpt(this, "sidebar:link_clicked", json);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_promote_app_1) {
            Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_1_package_name));
            JSONObject json = new JSONObject();
            try {
                json.put("destination", getString(R.string.promote_other_app_1_package_name));
                json.put("kind", "promotion 1");
                MobileServices.logEventOpt(this, "sidebar:link_clicked", json);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_promote_app_2) {
            Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_2_package_name));
            JSONObject json = new JSONObject();
            try {
                json.put("destination", getString(R.string.promote_other_app_2_package_name));
                json.put("kind", "promotion 2");
                MobileServices.logEventOpt(this, "sidebar:link_clicked", json);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_promote_app_3) {
            Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_3_package_name));
            JSONObject json = new JSONObject();
            try {
                json.put("destination", getString(R.string.promote_other_app_3_package_name));
                json.put("kind", "promotion 3");
                MobileServices.logEventOpt(this, "sidebar:link_clicked", json);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_logout) {
            exitApp(true);
        } else if (id == R.id.nav_test) {
            // Queues the notification job once at once, independent of its usual schedule.
            WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(NotificationJob.class)
                    .addTag("NotificationJob")
                    .build());
        } else if (extraTopics != null) {
            // An extra topic's adapter is built by reflection through a constructor that takes
            // this activity; any failure is logged and the current adapter stays.
            for (ExtraTopic extraTopic : extraTopics) {
                if (extraTopic.menuId == id) {
                    try {
                        Constructor constructor = extraTopic.topicClass.getConstructor(LannorioRssReaderActivity.class);
                        PagerAdapter newAdapter = (PagerAdapter) constructor.newInstance(this);
                        loadPagerAdapter(newAdapter);
                    } catch (NoSuchMethodException e) {
                        MyLog.e("EXTRA", e.getMessage(), e);
                    } catch (InvocationTargetException e) {
                        MyLog.e("EXTRA", e.getMessage(), e);
                    } catch (IllegalAccessException e) {
                        MyLog.e("EXTRA", e.getMessage(), e);
                    } catch (InstantiationException e) {
                        MyLog.e("EXTRA", e.getMessage(), e);
                    }
                }
            }
        }

        navDrawerLayout.closeDrawers();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MobileServices.crashLog("onOptionsItemSelected " + item.getItemId());
        MyLog.d(TAG, "onOptionsItemSelected " + item.getItemId());
        // The current pager adapter gets the item first; the cases below run only when it
        // declines.
        if (viewPager.getAdapter() instanceof InterfaceElement
                && ((InterfaceElement) viewPager.getAdapter()).onOptionsItemSelected(this, item)) {
            return true;
        }
        int itemId = item.getItemId();
        switch (itemId) {
            case MENU_LOADIMAGE:
                loadImages();
                return false;
            case MENU_CHANGELOG:
                new ChangeLog(this).getFullLogDialog().show();
                return true;
            case MENU_JUMPTO:
                // Lists every feed description in a dialog; picking one moves the pager to that
                // index, which matches state.feeds only while the feeds adapter is shown.
                if (state != null && state.feeds != null && state.feeds.size() != 0) {
                    final CharSequence[] items = new CharSequence[state.feeds.size()];
                    for (int i = 0; i < state.feeds.size(); i++) {
                        items[i] = state.feeds.get(i).FeedDesc;
                    }
                    View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_jumpto, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(dialogView);
                    builder.setTitle(R.string.DialogJumpToName);
                    final AlertDialog alert = builder.create();
                    ListView feedList = (ListView) dialogView.findViewById(R.id.feedlist);
                    feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("site", items[position]);
                                json.put("list_pos", position);
                                MobileServices.logEventOpt(LannorioRssReaderActivity.this, "jump_to_site:jumped", json);
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            viewPager.setCurrentItem(position);
                            alert.dismiss();
                        }
                    });
                    feedList.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_1, items));
                    JSONObject json = new JSONObject();
                    try {
                        MobileServices.logEventOpt(this, "jump_to_site:shown", json);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    alert.show();
                    return true;
                }
                return false;
            case android.R.id.home:
                // With an article open the home arrow acts as back; in the list it toggles the
                // drawer.
                if (status == STATE_ITEM_VISIBLE) {
                    performBack();
                } else if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }
                return false;
            case MENU_SETTINGS:
                startActivityForResult(new Intent(this, PrefsFragmentActivity.class), 5);
                return false;
            case MENU_SHARE: {
                PagerAdapter pAdapter = viewPager.getAdapter();
                // browsed_from is built from the screen name and tab title; the cast requires the
                // current adapter to be an InterfaceElement.
                String browsedFrom = ((InterfaceElement) pAdapter).getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem());
                share(currentTitle, currentUrl, browsedFrom, currentDepth, true);
                return true;
            }
            case MENU_HOME:
                OpenInExternalBrowser();
                return true;
            case MENU_REFRESH:
                if (viewPager != null) {
                    refreshFeed(viewPager.getCurrentItem());
                }
                return true;
            case MENU_EXIT:
                finish();
                return true;
            case MENU_FEEDBACK:
                Utils.sendFeedbackEmail(this);
                return true;
            case MENU_PROMOTE_APP_1:
                Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_1_package_name));
                return true;
            case MENU_PROMOTE_APP_2:
                Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_2_package_name));
                return true;
            case MENU_PROMOTE_APP_3:
                Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_3_package_name));
                return true;
            case MENU_FONT_SIZE_PLUS:
                menuFontSizePlus();
                return true;
            case MENU_FONT_SIZE_MINUS:
                menuFontSizeMinus();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Resets the double-back counter and logs '<screen>:shown' with the tab title as category.
     */
    @Override
    public void onPageSelected(int position) {
        timesBack = 0;
        JSONObject json = new JSONObject();
        try {
            InterfaceElement pagerAdapter = (InterfaceElement) viewPager.getAdapter();
            if (pagerAdapter != null && position <= viewPager.getAdapter().getCount()) {
                json.put("category", viewPager.getAdapter().getPageTitle(position));
                MobileServices.logEvent(this, pagerAdapter.getScreenName() + ":shown", json);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        viewPagerOldPosition = position;
    }

    /**
     * Counts pages the WebView starts. Loads of local content, with the 'LANNORIO' base or a data:
     * URL, are skipped so that only real pages update currentUrl, links_opened and read_on_web.
     */
    public void onPageStarted(String url) {
        if (!url.startsWith("LANNORIO") && !url.startsWith("data:")) {
            MyLog.d("onPageStarted", url);

            currentUrl = url;

            articlesOpenedInWebview++;
            read_on_web = true;
        }
    }

    /**
     * Local content titles are ignored so currentTitle keeps the article title for sharing.
     */
    public void onReceivedTitle(String title) {
        if (!title.startsWith("LANNORIO") && !title.startsWith("data:")) {
            currentTitle = title;
        }
    }

    /**
     * Pauses the WebView, the config helper and every lifecycle listener before the activity
     * pauses.
     */
    @Override
    public void onPause() {
        MyLog.d_always(TAG, "onPause");
        MobileServices.crashLog("onPause");
        if (mAppConfig != null) {
            mAppConfig.onPause();
        }
        if (wv != null) {
            HigherAPILevelFunctions.onPauseWebView(wv);
        }

        if (lifeCycleListeners != null) {
            for (LifeCycleListener lcl : lifeCycleListeners) {
                lcl.onPause();
            }
        }

        MobileServices services = MobileServices.getInstance(this);
        services.ironSourceOnPause(this);

        super.onPause();
    }

    /**
     * Rebuilds the menu each time: the adapter adds its items first. In list state the read-later
     * counter is refreshed. In article state, layouts without the floating menu get font, browser,
     * share and load-images actions in the toolbar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        PagerAdapter pAdapter = viewPager.getAdapter();
        if (pAdapter instanceof InterfaceElement) {
            InterfaceElement pagerAdapter = (InterfaceElement) pAdapter;
            pagerAdapter.onPrepareOptionsMenu(this, status, menu);
        }
        switch (status) {
            case STATE_LIST_VISIBLE: {
                updateReadLaterItemCounter();
                break;
            }
            case STATE_ITEM_VISIBLE: {
                if (fab_menu == null) {
                    MenuItem menuItemFontMinus = menu.add(0, MENU_FONT_SIZE_MINUS, 0, R.string.MenuFontSizeMinus)
                            .setIcon(R.drawable.ic_action_appbar_text_size_minus_white);
                    MenuItemCompat.setShowAsAction(menuItemFontMinus, MenuItem.SHOW_AS_ACTION_ALWAYS);
                    MenuItem menuItemFontPlus = menu.add(0, MENU_FONT_SIZE_PLUS, 0, R.string.MenuFontSizePlus)
                            .setIcon(R.drawable.ic_action_appbar_text_size_plus_white);
                    MenuItemCompat.setShowAsAction(menuItemFontPlus, MenuItem.SHOW_AS_ACTION_ALWAYS);

                    MenuItem menuItemHome = menu.add(0, MENU_HOME, 0, R.string.MenuHome)
                            .setIcon(R.drawable.ic_action_location_web_site_white);
                    MenuItemCompat.setShowAsAction(menuItemHome, MenuItem.SHOW_AS_ACTION_ALWAYS);

                    MenuItem menuItemShare = menu.add(0, MENU_SHARE, 0, R.string.ShareNews)
                            .setIcon(R.drawable.ic_action_social_share_white);
                    MenuItemCompat.setShowAsAction(menuItemShare, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

                if (!LannorioRssReaderActivity.automaticImageLoading(imagesLoad, this)
                        && fab_menu == null) {
                    String loadImagesString = getString(R.string.MenuLoadImages);
                    MenuItem menuItemLoadImages = menu.add(0, MENU_LOADIMAGE, 0, loadImagesString)
                            .setIcon(android.R.drawable.ic_menu_gallery);
                    MenuItemCompat.setShowAsAction(menuItemLoadImages, MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
            break;
        }

        return true;
    }

    /**
     * Counts saved read-later items in Realm. It shows the count next to the drawer entry only
     * when above zero, and passes it to the toggle badge. When Realm is not available it returns
     * after hiding the count.
     */
    public void updateReadLaterItemCounter() {
        View countView = navigation.getMenu().findItem(R.id.nav_read_later).getActionView();
        if (countView != null) {
            countView.setVisibility(View.GONE);
        }

        io.realm.Realm realm = ReadItemModel.getReadItemRealm();
        if (realm == null) {
            return;
        }
        long readLaterCount = realm.where(ReadItemModel.class).equalTo("isReadLater", true).count();
        if (readLaterCount > 0) {
            if (countView != null) {
                TextView itemCounterTextView = (TextView) countView.findViewById(R.id.item_counter);
                itemCounterTextView.setText(String.valueOf(readLaterCount));
                countView.setVisibility(View.VISIBLE);
            }
        }

        updateActionBarDrawerBadge(readLaterCount);
    }

    /**
     * The 'new' marker wins over any count. Otherwise a positive count shows on the badge, and
     * zero or less restores the plain toggle icon. Example: 3 shows '3'; 0 swaps back and syncs
     * the toggle.
     */
    private void updateActionBarDrawerBadge(long totalItems) {
        if (Globals.getInstance().shouldShowNewButtonInActionBarDrawerToggle(this)) {
            DrawerArrowDrawable currentDrawerArrowDrawable = actionBarDrawerToggle.getDrawerArrowDrawable();
            if (currentDrawerArrowDrawable != badgeDrawerArrowDrawable) {
                actionBarDrawerToggle.setDrawerArrowDrawable(badgeDrawerArrowDrawable);
            }

            badgeDrawerArrowDrawable.setText("new");
        } else {
            if (totalItems <= 0) {
                DrawerArrowDrawable currentDrawerArrowDrawable = actionBarDrawerToggle.getDrawerArrowDrawable();
                if (currentDrawerArrowDrawable != defaultDrawerArrowDrawable) {
                    actionBarDrawerToggle.setDrawerArrowDrawable(defaultDrawerArrowDrawable);
                    actionBarDrawerToggle.syncState();
                }
            } else {

                DrawerArrowDrawable currentDrawerArrowDrawable = actionBarDrawerToggle.getDrawerArrowDrawable();
                if (currentDrawerArrowDrawable != badgeDrawerArrowDrawable) {
                    actionBarDrawerToggle.setDrawerArrowDrawable(badgeDrawerArrowDrawable);
                }

                badgeDrawerArrowDrawable.setText(String.valueOf(totalItems));
            }
        }
    }

    /**
     * Runs when remote config arrives. It installs a default ads config if none exists, restarts
     * ads when the config changed and consent is settled, decides whether the feeds must be
     * rebuilt, reloads extra topics, and may open country selection on early launches.
     */
    @Override
    public void onRemoteConfigCallback(long tstamp) {
        Globals globals = Globals.getInstance();
        MyLog.d_always("RemoteConfig", "onRemoteConfigCallback received LannoRioRssReaderActivity " + tstamp);
        if (!globals.hasAdsConfig()) {
            globals.setAdsConfig(this, Globals.getInstance().getDefaultAdsConfig(this));
        }
        // Ads restart only when the new config differs from the running one and consent is not
        // pending; the personalization rule picks which of the two start methods runs.
        if (globals.adsConfig != null && !globals.adsConfig.equals(globals.runningAdsConfig)) {
            if (waitingConsent) {

            } else {
                MyLog.d("Ads CONFIG", "Restarting ads due to config change");
                MyLog.d("Ads CONFIG", "globals.adsConfig: " + globals.adsConfig);
                MyLog.d("Ads CONFIG", "globals.runningAdsConfig: " + globals.runningAdsConfig);
                MyLog.d("Ads CONFIG", "waitingConsent: " + waitingConsent);

                if (Globals.getInstance().hasAdsPersonalization(this)) {
                    startPersonlizedAds();

                } else {
                    startNonPersonlizedAds();
                }
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean needReloadFeeds = false;

        MyLog.d_always("RemoteConfig", "mostRecentEnabled " + globals.mostRecentEnabled + " mostRecentRCDefault " +
                globals.mostRecentRCDefault + " ( " + globals.MRFeedsDefault + " )");
        // The feeds are reloaded when the pager is empty or still loading, when the remote
        // most-recent default differs from the current state and the user never chose, or when the
        // remote feed-count default differs from the one used.
        if (viewPager.getAdapter() == null || viewPager.getAdapter() instanceof LoadingAdapter) {
            MyLog.d_always("RemoteConfig", "Reloading feeds due to MostRecent");
            needReloadFeeds = true;
        } else if (!prefs.contains("EnableMR") && globals.mostRecentRCDefault != null &&
                globals.mostRecentEnabled != globals.mostRecentRCDefault) {
            MyLog.d_always("RemoteConfig", "Reloading feeds due to MostRecent");
            needReloadFeeds = true;
        } else if (!prefs.contains("MRFeeds") && globals.MRFeedsDefault != null
                && !Objects.equals(globals.MRFDef, globals.MRFeedsDefault)) {
            MyLog.d_always("RemoteConfig", "Reloading feeds due to MostRecent");
            needReloadFeeds = true;
        }

        // While the user has no image position set, a remote default that differs from the one
        // used by the first feed's adapter forces a reload.
        if (null == prefs.getString("imgPosition", null)) {
            String ImagePosDefault = MobileServices.RemoteConfig_GetString(this, "ImagePosDefault");
            if (ImagePosDefault != null && !ImagePosDefault.isEmpty() && state != null && state.feeds != null && state.feeds.size() > 0) {
                FeedInfo fi = state.feeds.get(0);
                if (fi != null && fi.singleFeedAdapter != null && fi.singleFeedAdapter instanceof SingleFeedAdapter) {
                    if (!ImagePosDefault.equals(((SingleFeedAdapter) fi.singleFeedAdapter).themeVariables.defaultImgPos)) {
                        MyLog.d_always("RemoteConfig", "Reloading feeds due to ImagePos");
                        needReloadFeeds = true;
                    }
                }

            }
        }

        // A non-empty extra topics config replaces the topic list and rebuilds the drawer menu
        // from scratch.
        String extraTopicsConfig = MobileServices.RemoteConfig_GetString(this, "ExtraTopicsConfig", "");
        if (extraTopicsConfig != null && !extraTopicsConfig.isEmpty()) {
            parseExtraTopicsConfig(extraTopicsConfig);
            populateNavigationViewMenu(true);
        }

        // Only in the first two launches: when the remote expected locale differs from the
        // detected one, country selection opens once ever, guarded by
        // 'AlreadyShownPreferencesOnStartup' which is committed before the launch. onStart runs
        // the same check.
        if (AppRater.get_launch_count(this) <= 2) {
            //Check that CorrectLocaleForCountry matches the locale, otherwise show the country selection
            String expectedLocale = MobileServices.RemoteConfig_GetString(this, "CorrectLocaleForCountry", null);
            if (expectedLocale != null && !"None".equalsIgnoreCase(expectedLocale)) {
                LocaleDetect.DetectedLocale detectedLocale = LocaleDetect.autoDetectLocale(this, null);
                MyLog.d("LOCALE", "onRemoteConfigCallback: Check locale matching between detected " + (detectedLocale != null ? detectedLocale.matchValue : null) + " and expected " + expectedLocale);
                if (detectedLocale != null && !expectedLocale.equals(detectedLocale.matchValue)) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (!pref.getBoolean("AlreadyShownPreferencesOnStartup", false)) {
                        pref.edit().putBoolean("AlreadyShownPreferencesOnStartup", true).commit();
                        Intent intent = new Intent(this, CountrySelectActivity.class);
                        intent.putExtra("firstTime", true);
                        intent.putExtra("detected_locale", detectedLocale.matchValue);
                        intent.putExtra("expected_locale", expectedLocale);
                        startActivityForResult(intent, 5);
                    }
                }
            }

        }

        if (needReloadFeeds) {
            initFeedsInfo();
            loadPagerAdapter(new FeedsPagerAdapter(this));
        }
    }

    /**
     * The notification job is re-checked after any permission answer, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MyLog.d("PERMS", "onRequestPermissionsResult");
        for (int i = 0; i < permissions.length; i++) {
            MyLog.d("PERMS", permissions[i]+ ": " + grantResults[i]);
        }
        Notifications.ensureNotificationJob(this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d_always(TAG, "onResume");

        MobileServices.crashLog("onResume");

        if (mAppConfig != null) {
            mAppConfig.onResume();
        }

        // The WebView resumes only while an article is open; in the list it stays paused.
        if (wv != null && status == STATE_ITEM_VISIBLE) {
            HigherAPILevelFunctions.onResumeWebView(wv);
        }

        if (lifeCycleListeners != null) {
            for (LifeCycleListener lcl : lifeCycleListeners) {
                lcl.onResume();
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        MobileServices services = MobileServices.getInstance(this);
        services.ironSourceOnResume(this);

        services.AnalyticsSetUserProperty(this, "LocaleDetected", prefs.getString("LocaleDetected", "Not Set"));
        MyLog.d_always("LocaleDet", "onResume LocaleDetected " + prefs.getString("LocaleDetected", "Not Set"));

        services.AnalyticsSetUserProperty(this, "LocaleChosenByUser", prefs.getString("LocaleChosen", "Not Set"));
        MyLog.d_always("LocaleDet", "onResume LocaleChosenByUser " + prefs.getString("LocaleChosen", "Not Set"));

        services.AnalyticsSetUserProperty(this, "imgPosition", prefs.getString("imgPosition", "Default"));
        services.AnalyticsSetUserProperty(this, "appTheme", prefs.getString("appTheme", "Default"));
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onStart() {
        super.onStart();
        MobileServices.crashLog("onStart");
        MyLog.d_always(TAG, "onStart");

        //Reload the news ad if the app was in background long enough
        long ad_reload_after = getResources().getInteger(R.integer.RemoteConfigDefault_ad_reload_after);
        Globals globals = Globals.getInstance();
        if (mAdsImpl != null) {
            // Example: with ad_reload_after 30000, a stop of 40 seconds reloads the banner and a
            // stop of 10 seconds does not; values of 1 or less disable it.
            if (mAdsImpl.isBannerEnabled() && onStopTime > 0 && ad_reload_after > 1 && new Date().getTime() >= onStopTime + ad_reload_after) {
                mAdsImpl.reloadNewsAd(getResources().getConfiguration());
            }
        }
        onStopTime = 0;

        if (pt == null) {
            pt = globals.getPrettyTime();
        } else {
            pt.setReference(new Date());
        }

        MobileServices services = MobileServices.getInstance(this);

        services.fetchRemoteConfig();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        if (mAppConfig == null) {
            mAppConfig = new AppConfig(this);
        }

        // When remote config was received in an earlier run, its cached values let the feeds be
        // built now; otherwise the loading page stays until onRemoteConfigCallback.
        if (state.feeds == null && prefs.contains("MostRecentFromRemoteConfig")) {
            initFeedsInfo(); //We have already received RC so we can initialize the feeds
        }

        if (viewPager.getAdapter() == null) {
            if (state.feeds != null) {
                loadPagerAdapter(new FeedsPagerAdapter(this));
            } else {
                loadPagerAdapter(new LoadingAdapter(this));
            }
        }

        if (mAdsImpl != null) {
            checkAndLoadInterstitial(prefs);
        }

        if (isAppStarting) {
            viewPager.setCurrentItem(0);
            isAppStarting = false;
        }

        if (AppRater.get_launch_count(this) <= 2) {
            //Check that CorrectLocaleForCountry matches the locale, otherwise show the country selection
            String expectedLocale = MobileServices.RemoteConfig_GetString(this, "CorrectLocaleForCountry", null);
            if (expectedLocale != null && !"None".equalsIgnoreCase(expectedLocale)) {
                LocaleDetect.DetectedLocale detectedLocale = LocaleDetect.autoDetectLocale(this, null);
                MyLog.d("LOCALE", "onStart: Check locale matching between detected " + (detectedLocale != null ? detectedLocale.matchValue : null) + " and expected " + expectedLocale);
                if (detectedLocale != null && !expectedLocale.equals(detectedLocale.matchValue)) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (!pref.getBoolean("AlreadyShownPreferencesOnStartup", false)) {
                        pref.edit().putBoolean("AlreadyShownPreferencesOnStartup", true).commit();
                        Intent intent = new Intent(this, CountrySelectActivity.class);
                        intent.putExtra("firstTime", true);
                        intent.putExtra("detected_locale", detectedLocale.matchValue);
                        intent.putExtra("expected_locale", expectedLocale);
                        startActivityForResult(intent, 5);
                    }
                }
            }

        }


        try {
            String packageName = getPackageName();
            int changelogId = getResources().getIdentifier("changelog", "raw", packageName);
            if (changelogId != 0) {
                final ChangeLog changeLog = new ChangeLog(this);
                // A full changelog on the very first run, the recent changes after an update,
                // nothing otherwise; errors are ignored.
                if (changeLog.firstRunEver()) {
                    AlertDialog alertDialog = changeLog.getFullLogDialog();
                    alertDialog.show();
                } else if (changeLog.firstRun()) {
                    AlertDialog alertDialog = changeLog.getLogDialog();
                    alertDialog.show();
                }
            }
        } catch (Exception e) {

        }

        services.startAppsFlyer(getApplicationContext());
        services.appsFlyerLogEvent(getApplicationContext(), "appStarting", null);


        if (getResources().getBoolean(R.bool.config_use_updatecheck)) {
            mAppConfig.updateCheck();
        }

        // The article from the launch intent is shown once and then cleared.
        if (startNewsItem != null) {
            showNewsItem(startNewsItem, -1, startNewsItemSource == null ? "startNewsItem" : startNewsItemSource, -1);
            startNewsItem = null;
        }
    }

    /**
     * An interstitial-model manager always keeps one loading; other models load it only when
     * Globals allows interstitials.
     */
    private void checkAndLoadInterstitial(SharedPreferences prefs) {
        MyLog.d("Ads", "Check and Load Interstitial");
        if (mAdsImpl != null) {
            if (mAdsImpl.getAdModel() == AdsManager.AD_MODEL_INTERSTITIALS) {
                mAdsImpl.ensureInterstitialLoading();
            } else {
                if (Globals.getInstance().shouldShowInterstitials(this, prefs)) {
                    mAdsImpl.ensureInterstitialLoading();
                }
            }
        }
    }

    /**
     * Cancels every running feed fetch and records the stop time for the banner reload check in
     * onStart.
     */
    @Override
    public void onStop() {
        MobileServices.crashLog("onStop");
        MyLog.d_always(TAG, "onStop");
        if (state != null && state.feeds != null) {
            for (FeedInfo fi : state.feeds) {
                if (fi != null && fi.feedTask != null) {
                    fi.feedTask.cancel(true);
                }
            }
        }
        onStopTime = (new Date()).getTime();
        super.onStop();
    }

    /**
     * Parses {'NewsTopics': [...], 'NotNewsTopics': [...]}, where each entry has 'class', 'title'
     * and 'icon'. An entry is kept only when the class loads, directly declares InterfaceElement,
     * extends PagerAdapter, and its title string, icon drawable and menu id resource all exist. A
     * JSONException stops parsing but keeps topics already added.
     */
    public void parseExtraTopicsConfig(String extraTopicsConfig) {
        extraTopics = new ArrayList<ExtraTopic>();
        try {
            JSONObject extraTopicsJsonObject = new JSONObject(extraTopicsConfig);

            // One counter runs across both lists and grows only for kept topics, so accepted
            // topics get ids navigation_extra_0, _1, … with no gaps.
            int kmenu = 0;
            if (extraTopicsJsonObject.has("NewsTopics")) {
                JSONArray extraTopicsJsonArray = extraTopicsJsonObject.getJSONArray("NewsTopics");
                for (int i = 0; i < extraTopicsJsonArray.length(); i++) {
                    JSONObject topicJsonObject = extraTopicsJsonArray.getJSONObject(i);
            String topicClassName = topicJsonObject.getString("class");
            String topicTitleString = topicJsonObject.getString("title");
            MyLog.d_always("EXTRA", "Checking for class " + topicClassName);
            int topicTitleId = getResources().getIdentifier(topicTitleString, "string", getPackageName());
                    String topicIconString = topicJsonObject.getString("icon");
                    int topicIconId = getResources().getIdentifier(topicIconString, "drawable", getPackageName());

                    Class topicClass = null;
                    try {
                        topicClass = Class.forName(topicClassName);
                        boolean interfaceImplemented = false;
                        // getInterfaces lists only interfaces the class itself declares, so one
                        // inherited through a superclass does not count.
                        for (Class interfaceClass : topicClass.getInterfaces()) {
                            if (interfaceClass.equals(InterfaceElement.class)) {
                                interfaceImplemented = true;
                                break;
                            }
                        }
                        if (interfaceImplemented && PagerAdapter.class.isAssignableFrom(topicClass)) {
                            //Ok
                        } else {
                            MyLog.d_always("EXTRA", "Class not implements interface or extend PagerAdapter, skipping");
                            topicClass = null;
                        }
                    } catch (ClassNotFoundException e) {
                        //Do not print exception for this case
                        topicClass = null;
                    }

            // The menu ids are predefined resources; a topic whose id resource does not exist is
            // dropped.
            int menuIdChecked = getResources().getIdentifier("navigation_extra_" + kmenu, "id", getPackageName());
            if (topicClass != null && topicTitleId > 0 && topicIconId > 0 && menuIdChecked > 0) {
                MyLog.d_always("EXTRA", "Adding class " + topicClassName);
                ExtraTopic extraTopic = new ExtraTopic();
                extraTopic.topicClass = topicClass;
                extraTopic.topicClassName = topicClassName;
                extraTopic.titleId = topicTitleId;
                extraTopic.iconId = topicIconId;
                extraTopic.menuId = menuIdChecked;
                extraTopic.topicKind = ExtraTopic.TOPIC_KIND_NEWS;
                extraTopics.add(extraTopic);
                kmenu++;
            }
        }
            }

            if (extraTopicsJsonObject.has("NotNewsTopics")) {
                JSONArray extraTopicsJsonArray = extraTopicsJsonObject.getJSONArray("NotNewsTopics");
                for (int i = 0; i < extraTopicsJsonArray.length(); i++) {
                    JSONObject topicJsonObject = extraTopicsJsonArray.getJSONObject(i);
            String topicClassName = topicJsonObject.getString("class");
            String topicTitleString = topicJsonObject.getString("title");
            int topicTitleId = getResources().getIdentifier(topicTitleString, "string", getPackageName());
                    String topicIconString = topicJsonObject.getString("icon");
                    int topicIconId = getResources().getIdentifier(topicIconString, "drawable", getPackageName());

                    Class topicClass = null;
                    try {
                        topicClass = Class.forName(topicClassName);
                        boolean interfaceImplemented = false;
                        for (Class interfaceClass : topicClass.getInterfaces()) {
                            if (interfaceClass.equals(InterfaceElement.class)) {
                                interfaceImplemented = true;
                                break;
                            }
                        }
                        if (interfaceImplemented && PagerAdapter.class.isAssignableFrom(topicClass)) {
                            //Ok
                        } else {
                            MyLog.d_always("EXTRA", "Class not implements interface or extend PagerAdapter, skipping");
                            topicClass = null;
                        }
                    } catch (ClassNotFoundException e) {
                        MyLog.d_always("EXTRA", "Class not found " + topicClassName);
                        topicClass = null;
                    }

            int menuIdChecked = getResources().getIdentifier("navigation_extra_" + kmenu, "id", getPackageName());
            if (topicClass != null && topicTitleId > 0 && topicIconId > 0 && menuIdChecked > 0) {
                ExtraTopic extraTopic = new ExtraTopic();
                extraTopic.topicClass = topicClass;
                extraTopic.topicClassName = topicClassName;
                extraTopic.titleId = topicTitleId;
                extraTopic.iconId = topicIconId;
                extraTopic.menuId = menuIdChecked;
                extraTopic.topicKind = ExtraTopic.TOPIC_KIND_NOT_NEWS;
                extraTopics.add(extraTopic);
                kmenu++;
            }
        }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.d_always("EXTRA", e.getMessage());
        }
    }

    /**
     * Replaces the WebView. With an article open it reloads currentUrl in the new view, or returns
     * to the list when there is no URL.
     */
    public void reCreateWebView() {
        MyLog.d("MyWebView", "reCreateWebView called");
        createWebView(coordinatorLayout2);
        if (status == STATE_ITEM_VISIBLE) {
            if (currentUrl != null) {
                wv.loadUrl(currentUrl);
                myWebChromeClient.progress = 20;
                wv.setWebChromeClient(myWebChromeClient);
            } else {
                performBackImpl();
            }
        }
    }

    /**
     * Builds a NewsItem from the feed entry; multisite feeds take the source from the entry's
     * category, others from the feed title. The item is saved or removed as read later, the user
     * is notified and the event is logged.
     */
    private void readLater(int pos, FeedItem fi, boolean flag, int item) {
        NewsItem ni = new NewsItem();
        ni.link = fi.Link;
        ni.mlink = fi.mLink;
        if (state.feeds.get(pos).feedData.multisite) {
            ni.newsfeed = fi.Category.toString();
        } else {
            ni.newsfeed = state.feeds.get(pos).FeedTitle;
        }
        ni.title = fi.Title;
        ni.content = null;
        ni.date = fi.PubDate;
        ni.img = fi.getImg();

        PagerAdapter pAdapter = viewPager.getAdapter();
        // The cast requires the pager adapter to be an InterfaceElement.
        String browsedFrom = ((InterfaceElement) pAdapter).getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem());

        ReadItemManager ritm = ReadItemManager.getInstance();
        boolean result;
        if (flag) {
            result = ritm.readLater(ni, true);
        } else {
            result = ritm.readLater(ni, false);
        }
        MobileServices.getInstance(this).appsFlyerLogEvent(this, "articleSaved", null);
        // The boolean returned by ReadItemManager is passed as the error argument, which picks the
        // message text in notifyItemReadLater.
        notifyItemReadLater(flag, result);

        JSONObject json = new JSONObject();
        try {
            json.put("article_title", ni.title).put("sponsored", false)
                    .put("browsed_from", browsedFrom).put("source", ni.newsfeed)
                    .put("unmark", !flag);
            if (item > -1) {
                json.put("browse_depth", item);
            }
            MobileServices.logEvent(this, "article:saved_to_read_later", json);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point from list item callbacks; invalid positions are ignored.
     */
    public void readLaterNewsItem(int pos, int item, boolean read) {
        if (isNewsItemInvalid(pos, item)) {
            return;
        }
        FeedItem fi = state.feeds.get(pos).feedData.feed.get(item);
        readLater(pos, fi, read, item);
    }

    /**
     * Same construction as readLater, for favorites; browsed_from is null when the pager has no
     * adapter.
     */
    private void star(int pos, FeedItem fi, boolean flag, int item) {
        NewsItem ni = new NewsItem();
        ni.link = fi.Link;
        ni.mlink = fi.mLink;
        if (state.feeds.get(pos).feedData.multisite) {
            ni.newsfeed = fi.Category.toString();
        } else {
            ni.newsfeed = state.feeds.get(pos).FeedTitle;
        }
        ni.title = fi.Title;
        ni.content = null;
        ni.date = fi.PubDate;
        ni.img = fi.getImg();

        PagerAdapter pAdapter = viewPager.getAdapter();
        String browsedFrom = pAdapter != null
                ? ((InterfaceElement) pAdapter).getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem())
                : null;

        ReadItemManager ritm = ReadItemManager.getInstance();
        notifyItemStarred(flag, flag ? ritm.star(ni, true) : ritm.star(ni, false));
        MobileServices.getInstance(this).appsFlyerLogEvent(this, "articleFavorited", null);

        JSONObject json = new JSONObject();
        try {
            json.put("article_title", ni.title).put("sponsored", false)
                    .put("browsed_from", browsedFrom).put("source", ni.newsfeed)
                    .put("from_menu", false).put("unmark", !flag);
            if (item > -1) {
                json.put("browse_depth", item);
            }
            MobileServices.logEvent(this, "article:saved_to_favorites", json);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void starNewsItem(int pos, int item, boolean starred) {
        if (isNewsItemInvalid(pos, item)) {
            return;
        }
        star(pos, state.feeds.get(pos).feedData.feed.get(item), starred, item);
    }

    /**
     * Whether a snackbar shows is decided by Globals; the read-later counter is refreshed either
     * way.
     */
    public void notifyItemReadLater(boolean added, boolean error) {
        notifyItemReadLater(added, error, Globals.getInstance().shouldNotifyUserItemReadLater());
    }

    public void notifyItemReadLater(boolean added, boolean error, boolean snackBar) {
        if (snackBar) {
            // Picks one of four messages from added (mark or unmark) and error.
            String message = added
                    ? !error
                    ? getString(R.string.snack_message_marked_read_later)
                    : getString(R.string.snack_message_marked_read_later_error)
                    : !error
                    ? getString(R.string.snack_message_unmarked_read_later)
                    : getString(R.string.snack_message_unmarked_read_later_error);
            Snackbar.make(getSnackBarAnchor(), message, Snackbar.LENGTH_SHORT).show();
        }
        updateReadLaterItemCounter();
    }

    public void notifyItemStarred(boolean added, boolean error) {
        notifyItemStarred(added, error, Globals.getInstance().shouldNotifyUserItemFavorite());
    }

    public void notifyItemStarred(boolean added, boolean error, boolean snackBar) {
        if (snackBar) {
            String message = added
                    ? !error
                    ? getString(R.string.snack_message_saved_favorite)
                    : getString(R.string.snack_message_saved_favorite_error)
                    : !error
                    ? getString(R.string.snack_message_removed_favorite)
                    : getString(R.string.snack_message_removed_favorite_error);
            Snackbar.make(getSnackBarAnchor(), message, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the URL in another app; when none can handle it, a toast names currentUrl.
     */
    private void OpenInExternalBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    getString(R.string.errorActivityNotFoundMessage, Uri.parse(currentUrl)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void OpenInExternalBrowser() {
        OpenInExternalBrowser(currentUrl);
    }

    /**
     * Shares a list entry by its title and link, with its list position as browse depth.
     */
    public void shareNewsItem(int pos, int item) {
        if (isNewsItemInvalid(pos, item)) {
            return;
        }
        FeedItem fi = state.feeds.get(pos).feedData.feed.get(item);

        InterfaceElement pagerAdapter = (InterfaceElement) viewPager.getAdapter();
        PagerAdapter pAdapter = viewPager.getAdapter();
        String browsedFrom = pagerAdapter.getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem());

        share(fi.Title.toString(), fi.Link, browsedFrom, item, false);
    }

    /**
     * Opens a share chooser with the title as subject and the link plus an app promotion as text,
     * sends stats, and logs analytics. From API 22 the chooser reports the chosen target through
     * the same broadcast used by the invite flow.
     */
    public void share(String title, String link, String browsed_from, int posItem, boolean fromMenu) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, Html.fromHtml(title).toString());
        i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(link).toString() + "\n\n"
                + getString(R.string.shareMessage, getString(R.string.app_name), getString(R.string.config_app_market_link)));
        Intent sendIntent;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent receiver = new Intent("it.lannorio.share.SHARE_ACTION");
            receiver.putExtra("eventName", "article:share:sent");
            receiver.putExtra("source", currentFeed);
            receiver.putExtra("browsed_from", browsed_from);
            PendingIntent pendingIntent;
            if (sdk >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            sendIntent = Intent.createChooser(i, getString(R.string.ShareNews), pendingIntent.getIntentSender());
        } else {
            sendIntent = Intent.createChooser(i, getString(R.string.ShareNews));
        }
        startActivity(sendIntent);

        Utils.sendStats(getApplicationContext(), "share", link, null,
                null, null, null, null, null);


        // Long values are shortened for the analytics bundle: a 150-character title keeps its
        // first 99 characters; one of exactly 100 is kept whole.
        String shortTitle;
        if (title == null) {
            shortTitle = "";
        } else if (title.length() > 100) {
            shortTitle = title.substring(0, 99);
        } else {
            shortTitle = title;
        }
        String shortLink;
        if (link == null) {
            shortLink = "";
        } else if (link.length() > 100) {
            shortLink = link.substring(0, 99);
        } else {
            shortLink = link;
        }

        MobileServices ms = MobileServices.getInstance(this);

        Bundle params = new Bundle();
        params.putString("item_id", shortLink);
        params.putString("item_name", shortTitle);
        params.putString("content_type", "article");

        ms.AnalyticsLogEvent(this, "share", params);
        ms.appsFlyerLogEvent(this, "articleShared", null);

        JSONObject json = new JSONObject();
        try {
            json.put("article_title", title).put("sponsored", false)
                    .put("browsed_from", browsed_from)
                    .put("from_menu", fromMenu);
            json.put("source", currentFeed).put("url", link);
            if (posItem > -1) {
                json.put("browse_depth", posItem);
            }
            MobileServices.logEventOpt(this, "article:share:clicked", json);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens entry item of feed pos. The entry's content, or its summary when content is null, is
     * wrapped in a styled HTML page with a title link, the source, and a read-on-site link; the
     * NewsItem built from it is passed on to the main showNewsItem.
     */
    public void showNewsItem(int pos, int item) {
        if (isNewsItemInvalid(pos, item)) {
            return;
        }
        FeedItem fi = state.feeds.get(pos).feedData.feed.get(item);
        // Entries without a date use the current time when passed to Globals.setUri.
        Date pubDate = fi.PubDate == null ? new Date() : fi.PubDate;
        Globals.getInstance().setUri(fi.Link, pubDate.getTime());
        String content = fi.getContent();
        if (content == null) {
            content = fi.getSummary();
        }
        boolean hasLink = fi.Link != null && !"".equalsIgnoreCase(fi.Link);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String link = fi.Link;
        // The AMP link replaces the normal one when it is an http(s) URL and 'pref_prefer_amp' is
        // on (default).
        if (fi.mLink != null && fi.mLink.startsWith("http") && prefs.getBoolean("pref_prefer_amp", true)) {
            link = fi.mLink;
        }
        if (content != null) {
            // Wrap the feed content in a minimal styled HTML page
            String bgColor;
            String textColor;
            // The page colors follow dark mode, and the font face follows 'fontText': 'D' uses the
            // WebView font, 'L' the regular bundled font, anything else the bold one.
            if (Globals.getInstance().darkModeEnabled) {
                bgColor = "#1F2023";
                textColor = "rgba(255,255,255,0.85)";
            } else {
                bgColor = "#e6e6e6";
                textColor = "#000000";
            }
            String fontFace;
            if ("D".equals(prefs.getString("fontText", "L"))) {
                fontFace = "";
            } else if ("L".equals(prefs.getString("fontText", "L"))) {
                fontFace = "@font-face { font-family: 'Noto'; src: url('file:///android_asset/fonts/NotoSansUI-Regular.ttf');}";
            } else {
                fontFace = "@font-face { font-family: 'Noto'; src: url('file:///android_asset/fonts/NotoSansUI-Bold.ttf');}";
            }
            content = new StringBuilder()
                    .append("<html><head><meta name=\"viewport\" content=\"width=device-width\"><style type=\"text/css\">a {color: ")
                    .append("#006ea7").append(";}body {color: ").append(textColor).append("; background-color:").append(bgColor)
                    .append(";}img {display: block; margin: auto;max-width:98%;height:auto;}h2 {text-align: center;max-width:98%;height:auto;}h3 {text-align: center;max-width:98%;height:auto;}")
                    .append(fontFace)
                    .append("body {text-align: justify;padding: 4px;font-family: 'Noto';}</style></head><body><h2>")
                    .append(hasLink ? "<a href=\"" + link + "\">" : "").append(fi.Title)
                    .append(hasLink ? "</a>" : "").append("</h2><h3>").append(getString(R.string.Source)).append(": ")
                    .append(hasLink ? "<a href=\"" + link + "\">" : "")
                    .append(state.feeds.get(pos).feedData.multisite ? fi.Category.toString()
                            : state.feeds.get(pos).getFeedDesc()).append(hasLink ? "</a>" : "").append("</h3>").append(content)
                    .append("<br><center>")
                    .append(hasLink ? "<a href=\"" + link + "\">" + getString(R.string.ReadOnSite) + "</a>" : "")
                    .append("</center><br><br><br></body></html>").toString();
        }
        // The NewsItem keeps the original link; the preferred link is chosen again in the main
        // showNewsItem.
        NewsItem ni = new NewsItem();
        ni.link = fi.Link;
        ni.mlink = fi.mLink;
        if (state.feeds.get(pos).feedData.multisite) {
            ni.newsfeed = fi.Category.toString();
        } else {
            ni.newsfeed = state.feeds.get(pos).FeedTitle;
        }
        ni.title = fi.Title;
        ni.content = content;
        ni.date = fi.PubDate;
        ni.img = fi.getImg();
        ni.ampcontent = fi.getAmpContent();
        showNewsItem(ni, pos, state.feeds.get(pos).FeedTitle, item);
    }

    /**
     * Opens a bare URL with no feed, source or position.
     */
    public void showNewsItem(String link) {
        MyLog.d("ShowNewsItem url", link);
        NewsItem ni = new NewsItem();
        ni.link = link;
        showNewsItem(ni, -1, null, -1);
    }

    /**
     * Shows the given NewsItem, using the feed whose title matches its newsfeed when present
     *
     * @param ni The NewsItem instance to be shown
     */
    public void showNewsItem(NewsItem ni, String browsedFrom, int posItem) {
        if (ni == null) {
            MyLog.d("showNewsItem", "Error: showNewsItem called with null item");
            return;
        }

        // The first feed whose title equals the item's newsfeed gives the position; with no match,
        // -1 skips the per-feed options.
        for (int i = 0; i < state.feeds.size(); i++) {
            if (state.feeds.get(i).getFeedTitle().equals(ni.newsfeed)) {
                showNewsItem(ni, i, browsedFrom, posItem);
                return;
            }
        }

        //No feed was found with the same name
        showNewsItem(ni, -1, browsedFrom, posItem);
    }

    public void showNewsItem(NewsItem ni) {
        showNewsItem(ni, null, -1);
    }

    /**
     * Main article display. It sets the article state, records the item as read, prepares the
     * WebView, loads feed HTML, AMP content or the live page, slides the article layer up over the
     * list, switches to toolbar2, logs events and prepares an interstitial. pos is a state.feeds
     * index or -1, from names the source for analytics, and posItem is the list position or -1.
     */
    public void showNewsItem(NewsItem ni, int pos, String from, int posItem) {
        status = STATE_ITEM_VISIBLE;
        HigherAPILevelFunctions.onResumeWebView(wv);
        Date now = new Date();
        timeStartReadingArticle = now.getTime();
        articlesOpenedInWebview = 0;

        String nfName = ni.nfname;
        String nf = ni.newsfeed;
        if (nfName != null) {
            toolbar2.setTitle(nfName);
        } else if (nf != null) {
            toolbar2.setTitle(nf);
        }

        selectedArticle = ni;
        navigatedAway = false;

        if (adStatus == AdsManager.ADS_PERSONALIZED) {
            mAdsImpl.trackUrl(ni.link, ni.date);
        }

        // Every opened article is stored as a read item.
        ReadItemManager.getInstance().saveReadItem(ni);

        wvpb.setVisibility(View.VISIBLE);
        timesBack = 0;
        // The progress bar is centered over the article while it loads.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        wvpb.setLayoutParams(layoutParams);

        // The WebView is used only after the latch confirms it exists.
        waitWV();
        wv.prepare();

        boolean imageLoading = LannorioRssReaderActivity.automaticImageLoading(imagesLoad, this);
        wv.getSettings().setLoadsImagesAutomatically(imageLoading);

        myWebChromeClient.progress = 20;
        wv.setWebChromeClient(myWebChromeClient);

        // Without recycling, the WebView still has the history-clearing client that
        // performBackImpl installed, so it gets the normal client back here.
        if (!getResources().getBoolean(R.bool.recycleWebViewBetweenArticles)) {
            wv.setWebViewClient(new PineWebViewClient(this));
        }
        wv.onResume();
        Utils.sendStats(this, "read", ni);
        String title = "Article Open: " + (ni.title != null ? ni.title.toString() : "null");
        if (title.length() > 100) {
            title = title.substring(0, 99);
        }

        if (mAdsImpl != null) {
            if (mAdsImpl.isBannerWithArticlesEnabled()) {
                // The article banner is hidden when the title contains any listed word, compared
                // in lower case. Example: a list with 'war' hides it for 'Article Open: War news'.
                String[] adsBlockedTxts = getResources().getStringArray(R.array.ads_bl);
                if (adsBlockedTxts != null && adsBlockedTxts.length > 0) {
                    String checkText = title.toLowerCase();
                    boolean nativeContainerShow = true;
                    for (String blocked : adsBlockedTxts) {
                        if (checkText.contains(blocked.toLowerCase())) {
                            nativeContainerShow = false;
                        }
                    }
                    if (!nativeContainerShow) {
                        articleAdContainerView.setVisibility(View.GONE);
                    } else {
                        articleAdContainerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    articleAdContainerView.setVisibility(View.VISIBLE);
                }
            }
        }

        boolean ignoreContent = false;
        // Hardware acceleration is off when the preference disables it; otherwise it is on for
        // flagged feeds or when the resource default enables it. Unknown feeds (pos -1) keep the
        // current setting.
        if (pos > -1) {
            if (hwAccelDisabled) {
                wv.setHwAccel(false);
                MyLog.d("HWACCEL", "Disabled for preferences");
            } else if (state.feeds.get(pos).hasFlag(FeedInfo.FLAG_HW_ACCEL) || getResources().getBoolean(R.bool.defaultHWAccel)) {
                wv.setHwAccel(true);
            }
            if (state.feeds.get(pos).isIgnoreContent()) {
                ignoreContent = true;
            }
        }

        // From API 29, dark mode darkens pages: from API 33 through the platform setting,
        // otherwise through force dark or the WebView library's features, whichever is supported;
        // light mode turns force dark off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (Globals.getInstance().darkModeEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    wv.getSettings().setAlgorithmicDarkeningAllowed(true);
                } else {
                    wv.setForceDarkAllowed(true);
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                        WebSettingsCompat.setAlgorithmicDarkeningAllowed(wv.getSettings(), true);
                    } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                        WebSettingsCompat.setForceDark(wv.getSettings(), WebSettings.FORCE_DARK_ON);
                    }
                }
            } else {
                wv.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }

        }

        String link = ni.link;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (ni.mlink != null && ni.mlink.startsWith("http") &&
                preferences.getBoolean("pref_prefer_amp", true)) {
            link = ni.mlink;
        }

        // Three load paths. Feed HTML, unless the feed ignores content, loads with the 'LANNORIO'
        // base and the link as history URL. AMP content loads with the link as base. Anything else
        // loads the live page.
        if (ni.content != null && !ignoreContent) {

            if (Globals.getInstance().darkModeEnabled) {
                wv.setBackgroundColor(0xFF1F2023);
            } else {
                wv.setBackgroundColor(0xFFFFFFFF);
            }
            wv.setInitialScale(0);
            currentContent = ni.content;
            read_on_web = false;
            // read_on_web starts false for feed HTML; onPageStarted sets it once the user follows
            // a real link.
            wv.loadDataWithBaseURL("LANNORIO", ni.content, "text/html", "utf-8", link);
        } else {
            if (ni.ampcontent != null) {
                MyLog.d_always("AMP","Using AMP Content");
                currentContent = null;
                read_on_web = true;
                wv.loadDataWithBaseURL(link, ni.ampcontent, "text/html", "utf-8",
                        null);
                if (Globals.getInstance().darkModeEnabled) {
                    wv.setBackgroundColor(0xFF1F2023);
                } else {
                    wv.setBackgroundColor(0xFFFFFFFF);
                }
            } else {
                currentContent = null;
                if (pos > -1) {
                    if (state.feeds.get(pos).hasFlag(FeedInfo.FLAG_FAKE_AGENT)) {
                        // Feeds flagged for a fake agent get a fixed older mobile browser user
                        // agent before the live load.
                        wv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
                    }
                }

                if (requestHeaders == null) {
                    requestHeaders = new HashMap<String, String>();
                    // The header map carries X-Requested-With with a null value for every direct
                    // page load.
                    requestHeaders.put("X-Requested-With", null);
                }
                read_on_web = true;
                wv.loadUrl(link, requestHeaders);

                if (Globals.getInstance().darkModeEnabled) {
                    wv.setBackgroundColor(0xFF1F2023);
                } else {
                    wv.setBackgroundColor(0xFFFFFFFF);
                }
            }
        }

        Animation anim;
        anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                linearLayoutLV.setVisibility(View.INVISIBLE);
                relativeLayoutWV.setVisibility(View.VISIBLE);


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        relativeLayoutWV.startAnimation(anim);
        setSupportActionBar(toolbar2);
        supportInvalidateOptionsMenu();
        // currentUrl keeps the original link, not the AMP one, so sharing and the outside browser
        // use it.
        status = STATE_ITEM_VISIBLE;
        currentUrl = ni.link;
        if (ni.title != null) {
            // Spanned titles are turned back into HTML so share can pass them through
            // Html.fromHtml.
            if (ni.title instanceof Spanned) {
                currentTitle = Html.toHtml((Spanned) ni.title);
            } else {
                currentTitle = ni.title.toString();
            }
        }
        if (ni.newsfeed != null) {
            currentFeed = ni.newsfeed;
        }
        currentDepth = posItem;
        MobileServices services = MobileServices.getInstance(this);
        services.appsFlyerLogEvent(getApplicationContext(), "articleOpened", null);

        // The first-article events are sent once per install, guarded by a preference.
        if (preferences.getBoolean("firstTimeArticleOpenedSent", false)) {
            //Ok, sent previously
        } else {
            //Send
            services.appsFlyerLogEvent(getApplicationContext(), "firstTimeArticleOpened", null);
            services.AnalyticsLogEvent(getApplicationContext(), "first_time_article_viewed", null);
            preferences.edit().putBoolean("firstTimeArticleOpenedSent", true).apply();
        }
        JSONObject json = new JSONObject();
        try {
            PagerAdapter pAdapter = viewPager.getAdapter();

            json.put("article_title", ni.title).put("sponsored", false)
                    .put("source", ni.newsfeed);
            String browsed_from = from;
            // With no explicit source, browsed_from is built from the current screen and tab
            // title.
            if (browsed_from == null && pAdapter != null) {
                browsed_from = ((InterfaceElement) pAdapter).getScreenName() + ":" + pAdapter.getPageTitle(viewPager.getCurrentItem());
            }
            json.put("browsed_from", browsed_from);
            if (currentDepth >= 0) {
                json.put("browse_depth", currentDepth);
            }
            MobileServices.logEventOpt(this, "article_viewed", json);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        checkAndLoadInterstitial(preferences);

    }

    /**
     * Snackbars are anchored to the ad container of the visible layer, the article one or the list
     * one.
     */
    public View getSnackBarAnchor() {
        if (status == STATE_ITEM_VISIBLE) {
            return articleAdContainerView;
        } else {
            return newsAdContainerView;
        }
    }

    /**
     * Runs on the main thread, because onCreate creates it there. It stores fetched feed data: the
     * feed's data, timestamp and a new list adapter, then rebinds the page through setFeed.
     */
    public class ThreadHandler extends Handler {
        private ThreadHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_FEED_DATA) {
                FeedData fd = (FeedData) msg.obj;
                // Results for an index outside the current list, for example after the feeds were
                // rebuilt with fewer entries, are dropped; the refresh spinner is still stopped.
                if (fd.idx < state.feeds.size()) {
                    state.feeds.get(fd.idx).feedData = fd;
                    state.feeds.get(fd.idx).setLastUpdated(new Date());
                    ReadItemManager.getInstance().updateOldestTime(fd.oldestDate);
                    state.feeds.get(fd.idx).singleFeedAdapter = new SingleFeedAdapter(LannorioRssReaderActivity.this, fd.idx);
                    state.feeds.get(fd.idx).feedTask = null;
                    setFeed(fd.idx);
                }
                // A pull-to-refresh that started the fetch is ended here, whether or not the data
                // was stored.
                SwipeRefreshLayout rl = fd.rl;
                if (rl != null && rl.isRefreshing()) {
                    fd.rl.setRefreshing(false);
                }
            }
        }
    }
}
