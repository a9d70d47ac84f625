/*
 * Fetches the first line of a remote text resource over HTTP and logs an info message when it
 * differs, ignoring case, from the version string written in this code. Any failure is silently
 * ignored.
 */
package com.torroza.android.internal;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionChecker {
    /**
     * Does blocking network I/O with a 2 s connect timeout and a 2 s read timeout. On Android's
     * main thread the attempt throws and the catch swallows it, so the check only works when
     * called from a background thread.
     */
    public static void check() {
        HttpURLConnection c = null;
        try {
            URL url = new URL("http://files.sdk-vendor.example/SDK/android/latest");
            c = (HttpURLConnection)url.openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            int sc = c.getResponseCode();
            // Any other status code ends the check without logging.
            if (sc == 200 || sc == 201) {
                InputStream inputStream = c.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 4 * 1024); // 4KB
                String version = reader.readLine();
                if (version != null) {
                    if ("5.6.3(227)" != null) {
                        // Only the first line is compared, so trailing whitespace on it counts as
                        // a mismatch.
                        if(!version.equalsIgnoreCase("5.6.3(227)")){
                            Log.i("Torroza","Torroza SDK Version is not current. Please email our Publisher services publisher-services@sdk-vendor.example for latest SDK. Latest version:"+ version +". Your SDK version: "+ "5.6.3(227)");
                          }
                    }
                }
            }
        }
        catch (Exception e) { }
        finally {
            // Disconnecting also closes the response stream the reader wraps.
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
