/*
 * Wraps WebViewScripts' static script injection calls in instance methods, passing each argument,
 * including the set and callback, through unchanged.
 */
package com.iab.omid.library.tappx.utils;

import android.webkit.WebView;

import java.util.Set;

import unnamed.WebViewScripts;

public class ScriptInjector {
    public void injectScript(final WebView webView, final String script) {
        WebViewScripts.injectScript(webView, script);
    }

    public void injectScriptWithCallback(WebView webView, String script, Set<String> set, WebViewScripts.Callback callback) {
        WebViewScripts.injectScriptWithCallback(webView, script, set, callback);
    }
}
