package CustomWebView;

import android.webkit.CookieManager;
import android.webkit.WebSettings;

import it.lannorio.newsengine.LannorioRssReaderActivity;

/**
 * The article WebView with the settings that exist from API 21: https pages may show their http
 * images, and the pages' third-party cookies are accepted as in a browser.
 */
public class MyWebViewAPI21 extends MyWebView {

    public MyWebViewAPI21(LannorioRssReaderActivity activity) {
        super(activity);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Applies to this WebView only; the shared CookieManager keeps other WebViews' setting.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
    }
}
