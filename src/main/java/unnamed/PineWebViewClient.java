/*
 * Drives a WebView for a LannorioRssReaderActivity: it logs page, resource and error events, shows
 * the activity's progress view wvpb while a page loads, and redraws the MyWebView after loads and
 * zoom changes. Link navigation passes through shouldOverrideUrlLoading, which blocks blacklisted
 * URLs, drops file links, sends mailto, youtube.com and store links to other apps, and lets other
 * http and https pages load in place. The request-based overload applies those handoff rules only
 * to user-gesture navigations and records in navigatedAway whether the link leaves currentUrl. A
 * crashed renderer is logged to analytics and, for the main WebView, rebuilt.
 */
package unnamed;

import CustomWebView.MyWebView;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.lannorio.MobileServices;
import it.lannorio.newsengine.Blacklist;
import it.lannorio.newsengine.CrashWrapperApp;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

public class PineWebViewClient extends WebViewClient {
	
	/**
	 * The activity whose progress view, WebView reference, URL state and startActivity calls these
	 * handlers use; most callbacks dereference it, so it must be non-null.
	 */
	public LannorioRssReaderActivity activity;
	
	public PineWebViewClient(LannorioRssReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		MyLog.d_always("NEWSWEBVIEW", "onLoadResource : " + url);
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// The cast assumes every WebView using this client is a MyWebView; any other type throws
		// ClassCastException.
		MyWebView mwv = (MyWebView)view;
		MyLog.i_always("NEWSWEBVIEW", "Page Finished");
		mwv.redraw();
		// Hides the progress view that onPageStarted made visible, after the view has been
		// redrawn.
		activity.wvpb.setVisibility(View.GONE);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		MyWebView mwv = (MyWebView)view;
		MyLog.i_always("NEWSWEBVIEW", "Page Started: " + url);
		activity.wvpb.setVisibility(View.VISIBLE);
		// The activity is told which URL began loading only after the progress view is shown.
		activity.onPageStarted(url);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		MyLog.i_always("NEWSWEBVIEW", "onReceivedError " + failingUrl + " " + errorCode + " " + description);
		// The toast text is the localized errorMessage string, then a colon, then the description
		// WebView supplied.
		Toast.makeText(activity, activity.getString(R.string.errorMessage) + ": " + description, Toast.LENGTH_SHORT).show();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request,
			WebResourceError error) {
		MyLog.i_always("NEWSWEBVIEW", "onReceivedError " + request.getUrl().toString() + " " + error.toString());
		// The superclass forwards main-frame errors to the older overload above, so on newer
		// platforms the toast still appears for page-level failures.
		super.onReceivedError(view, request, error);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request,
			WebResourceResponse errorResponse) {
		MyLog.i_always("NEWSWEBVIEW", "onReceivedHttpError " + request.getUrl().toString());
		super.onReceivedHttpError(view, request, errorResponse);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		MyLog.i_always("NEWSWEBVIEW", "onReceivedSslError " + error.toString());
		// Delegating to super keeps the default handling, which cancels the load instead of
		// proceeding past the SSL error.
		super.onReceivedSslError(view, handler, error);
	}
	

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		// The renderer crashed: log it and rebuild the main WebView
		MobileServices.getInstance(activity).AnalyticsLogEvent(activity, "webview_crashed_prevented", null);
		// Only the activity's main WebView wv is recreated; a crash in any other WebView is only
		// logged to analytics.
		if (view == activity.wv) {
			activity.reCreateWebView();		
		}

	    // return true instead of crashing
	    return true;
	}
	
	@TargetApi(Build.VERSION_CODES.O_MR1)
	@Override
	public void onSafeBrowsingHit(WebView view, WebResourceRequest request,
			int threatType, SafeBrowsingResponse callback) {
		MyLog.d_always("NEWSWEBVIEW", "onSafeBrowsingHit url:" + 
		request.getUrl().toString() + " threatType:" + threatType);
		
		// After logging the threat type, the decision is left to the default safe-browsing
		// behaviour.
		super.onSafeBrowsingHit(view, request, threatType, callback);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		MyWebView mwv = (MyWebView)view;
		// Redraws at the new zoom level before the superclass handles the change.
		mwv.redraw();
		super.onScaleChanged(view, oldScale, newScale);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view,
			WebResourceRequest request) {
		MyLog.d_always("NEWSWEBVIEW", "shouldInterceptRequest " + request.getUrl());
		// Only logs; returning super's result lets the WebView fetch every request normally.
		return super.shouldInterceptRequest(view, request);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null) {
            MyLog.d("NEWSWEBVIEW", "url null");
            // Returning false leaves a null URL to the WebView's own handling.
            return false;
        }
        
        Uri uri = Uri.parse(url);
        // The "LANNORIO" marker URL is exempt from the blacklist check.
        if (!"LANNORIO".equals(url) && Blacklist.isUrlBlacklisted(((CrashWrapperApp)activity.getApplication()), uri)) {
        MyLog.d_always("NEWSWEBVIEW", "shouldOverrideUrlLoading url blacklisted " + url);
            // Returning true cancels the navigation, so a blacklisted page never loads.
            return true;
        }
        
        MyLog.d_always("NEWSWEBVIEW", "shouldOverrideUrlLoading " + url);
        // Local file links are dropped: returning true stops the load, and nothing else opens
        // them.
        if (url.startsWith("file:///")) {
        	return true;
        }

        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            // The mailto address, subject, body and cc become an email Intent, and the WebView
            // itself stays on its current page.
            Intent i = Utils.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
            activity.startActivity(i);
            return true;
        }
        
        if (uri.getHost() != null && uri.getHost().contains("youtube.com")) {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url));
        	try {
        	activity.startActivity(intent);
        	}catch (ActivityNotFoundException e) {
                Toast.makeText(activity, activity.getString(R.string.errorActivityNotFoundMessage, Uri.parse(url)), Toast.LENGTH_SHORT).show();
        	}
        	return true;
        }


        // Store links open in the market app, falling back to the plain URL
        if (url.startsWith("http://market.android.com/details?") ||
        		url.startsWith("https://market.android.com/details?") ||
                url.startsWith("http://play.google.com/store/apps/details?") ||
                url.startsWith("https://play.google.com/store/apps/details?")) {
        	try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + url.substring(url.indexOf("details?"))));
            activity.startActivity(i);
        	}catch(ActivityNotFoundException e) {
        		// The fallback hands the original web URL to another app, so the store page never
        		// loads inside this WebView.
        		Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(i2);
        	}
            return true;
        } 
        
        if (url.startsWith("https://") || url.startsWith("http://")) {
            // Let that site (url) load
            return false;
        }
        
        MyLog.d_always("NEWSWEBVIEW", "Unrecognized scheme " + url);
        // Any other scheme, for example tel:, is logged and blocked by returning true.
        return true;
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		String url = request.getUrl().toString();
		if (url == null) {
			MyLog.d("NEWSWEBVIEW", "url null");
			return false;
		}

		MyLog.d_always("NEWSWEBVIEW", "shouldOverrideUrlLoading2 " + url);
		Uri uri = Uri.parse(url);

		// Applies the same blacklist rule as the string overload, with the LANNORIO marker exempt.
		if (!"LANNORIO".equals(url) && Blacklist.isUrlBlacklisted(((CrashWrapperApp)activity.getApplication()), uri)) {
			MyLog.d_always("NEWSWEBVIEW", "shouldOverrideUrlLoading2 url blacklisted " + url);
			return true;
		}
		
        MyLog.d_always("NEWSWEBVIEW", "shouldOverrideUrlLoading2 " + url);
		// Handoff to other apps applies only to user-initiated navigations. Redirects and
		// script-driven loads skip to the http/https check at the end, so a youtube.com or store
		// link without a gesture loads in place.
		if (request.hasGesture()) {
			if (url.startsWith("file:///")) {
				return true;
			}

			if (url.startsWith("mailto:")) {
				MailTo mailTo = MailTo.parse(url);
				Intent i = Utils.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
				activity.startActivity(i);
				return true;
			}
			
	    	// Set before the youtube and store checks, so a tapped link that leaves currentUrl
	    	// marks navigatedAway even when another app then opens it.
	    	if(url.equals(activity.currentUrl)==false) {
	    		activity.navigatedAway = true;
	    	}else {
	    		activity.navigatedAway = false;
	    	}
	    	
			if (uri.getHost() != null && uri.getHost().contains("youtube.com")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity, activity.getString(R.string.errorActivityNotFoundMessage, Uri.parse(url)), Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			
			// Store links open in the market app, falling back to the plain URL
			if (url.startsWith("http://market.android.com/details?") ||
					url.startsWith("https://market.android.com/details?") ||
					url.startsWith("http://play.google.com/store/apps/details?") ||
					url.startsWith("https://play.google.com/store/apps/details?")) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + url.substring(url.indexOf("details?"))));
					activity.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(i2);
				}
				return true;
			}
			
			if (url.startsWith("https://") || url.startsWith("http://")) {
				// Let that site (url) load
				return false;
			}
		}
		
        // Non-gesture navigations arrive here directly, and only http and https loads may proceed.
        if (url.startsWith("https://") || url.startsWith("http://")) {
			// Let that site (url) load
			return false;
		}

		MyLog.d_always("NEWSWEBVIEW", "Unrecognized scheme " + url);
		// Anything else, including file: and mailto: links without a gesture, is logged and
		// blocked.
		return true;
	}
}
