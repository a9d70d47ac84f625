package com.iab.omid.library.tappx.utils;

import android.webkit.WebView;

import java.util.Set;

import unnamed.WebViewScripts;

public class i {
    public void a(final WebView webView, final String str) {
        WebViewScripts.injectScript(webView, str);
    }

    public void a(WebView webView, String str, Set<String> set, WebViewScripts.Callback callback) {
        WebViewScripts.injectScriptWithCallback(webView, str, set, callback);
    }
}
