/*
 * Decides whether a link's host is on the URL blacklist held in Globals. isUrlBlacklisted reduces
 * the host to a registrable domain plus one deeper subdomain. isUrlBlacklistedImpl then checks the
 * full host, then the domain, then the subdomain against the list, and stops at the first hit.
 */
package it.lannorio.newsengine;

import android.net.Uri;
import android.util.Patterns;

import it.lannorio.globals.Globals;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Collections;

public class Blacklist {
    public static boolean isUrlBlacklisted(CrashWrapperApp myApp, Uri applicationUri) {
        if (applicationUri == null) return false;
        String host = applicationUri.getHost();
        String subDomain = null;
        if (host != null) {
            // IP addresses are not split, so the whole address is passed on as the domain and no
            // subdomain is set.
            if (!Patterns.IP_ADDRESS.matcher(host).matches()) {
                String[] aList = host.split("\\.");
                // A single-label host such as localhost returns false without any lookup.
                if (aList.length < 2) return false;
                host = aList[aList.length - 2] + "." + aList[aList.length - 1];
                if (aList.length > 2) {
                    // Example: for news.bbc.co.uk the last two labels give co.uk, a listed suffix,
                    // so the domain becomes bbc.co.uk and the subdomain news.bbc.co.uk; for
                    // a.b.example.com the domain stays example.com and the subdomain is
                    // b.example.com.
                    String threeLevelDomain = aList[aList.length - 3] + "." + host;
                    // country second-level domains (e.g. co.uk) take one more label
                    if ("co.uk".equals(host) ||
                            "co.id".equals(host) ||
                            "com.tw".equals(host) ||
                            "com.ar".equals(host) ||
                            "com.br".equals(host) ||
                            "com.my".equals(host) ||
                            "com.mx".equals(host) ||
                            "net.au".equals(host) ||
                            "com.au".equals(host) ||
                            "com.uy".equals(host) ) {
                        if (aList.length > 3) {
                            subDomain = aList[aList.length - 4] + "." + threeLevelDomain;
                        }
                        host = threeLevelDomain;
                    } else {
                        subDomain = threeLevelDomain;
                    }
                }
            }
        } else host = null;

        return isUrlBlacklistedImpl(myApp, applicationUri, host, subDomain);
    }

    private static boolean isUrlBlacklistedImpl(CrashWrapperApp myApp, Uri applicationUri, String DomainName, String SubDomainName) {
        boolean blisted = false;
        // The lookups below use binarySearch, which only gives a defined answer if this list is
        // sorted ascending; matches are exact and case-sensitive.
        ArrayList<String> urls_blacklist = Globals.getInstance().getUrlBlacklist();
        // Until the list has been loaded, or while it is empty, every URL is allowed.
        if ((urls_blacklist == null) || (urls_blacklist.size() == 0)) {
            MyLog.i("BLIST", "blacklist not loaded " + DomainName);
            return false;
        }
        // mailto links are never blacklisted, but any other URI without a host is.
        if (applicationUri.getScheme() != null && applicationUri.getScheme().contains("mailto")) {
            blisted = false;
        } else if (applicationUri.getHost() == null) {
            blisted = true;
            // TODO trackUrlBlacklisted : capire perchè capita
            trackUrlBlacklisted(myApp, applicationUri.toString(), "Host Null");
        } else if (Collections.binarySearch(urls_blacklist, applicationUri.getHost()) >= 0) {
            MyLog.i_always("BLIST", "blisted " + applicationUri.getHost());
            blisted = true;
            trackUrlBlacklisted(myApp, applicationUri.toString(), applicationUri.getHost());
        } else if (DomainName != null) {
            if (Collections.binarySearch(urls_blacklist, DomainName) >= 0) {
                blisted = true;
                MyLog.i_always("BLIST", "blisted " + DomainName);
                trackUrlBlacklisted(myApp, applicationUri.toString(), DomainName);
            } else if (SubDomainName != null && Collections.binarySearch(urls_blacklist, SubDomainName) >= 0) {
                blisted = true;
                MyLog.i_always("BLIST", "blisted " + SubDomainName);
                trackUrlBlacklisted(myApp, applicationUri.toString(), DomainName);
            } else {
                MyLog.i_always("BLIST", "not blisted " + DomainName);
            }
        }
        return blisted;
    }

    private static void trackUrlBlacklisted(CrashWrapperApp myApp, String url, String hostName) {
    }
}
