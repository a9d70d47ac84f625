/*
 * Static helpers that choose a resource or WebView call by API level and prepare web views: a
 * cookie-synced custom web view, pause and resume forwarding, and an app-private database path.
 */
package it.lannorio.newsengine;

import CustomWebView.MyWebView;
import CustomWebView.MyWebViewAPI21;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

/**
 * Wraps calls whose availability depends on the API level.
 */
public class HigherAPILevelFunctions {

	public static int getColor(Resources resources, int resId){
		// From M on, the two-argument getColor with a null theme is used; older levels fall back
		// to the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return resources.getColor(resId, null);
		else
			return resources.getColor(resId);
	}

	public static MyWebView getMyWebView(LannorioRssReaderActivity activity){
        // The API 21 subclass is returned whatever the device level.
        MyWebView result = new MyWebViewAPI21(activity);



        // The cookie sync singleton must be created before getInstance is called on it, or that
        // call throws.
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().sync();

        CookieManager.getInstance();

		return result;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void onPauseWebView(WebView webView){
		webView.onPause();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void onResumeWebView(WebView webView){
		webView.onResume();
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static void setWebViewDatabasePath(WebView wv, Context activity) {
		// Web storage databases go under the app-private "databases" directory.
		wv.getSettings().setDatabasePath(activity.getDir("databases", Context.MODE_PRIVATE).getPath());
	}


}
