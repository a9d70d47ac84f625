/*
 * Chooses which localized feed list to use by matching the device locale against the
 * supportedLanguagesValues resource array. Its entries line up by index with
 * supportedLocalizationsFeeds. The order of preference is the value selected before, then exact
 * language-country, then country only, then language prefix, and otherwise the first entry. The
 * result carries the feed resource name, a preference name with the matched value appended, the
 * index and a match code, and the detected locale is also sent as a user property.
 */
package it.lannorio.utils;

import android.content.Context;
import android.content.res.Resources;

import it.lannorio.MobileServices;

import java.util.Locale;

public class LocaleDetect {

    public static DetectedLocale autoDetectLocale(Context context, String lastSelected) {
        // autodetect with priority to lang+country, only lang, else more generic challenge
        Resources resources = context.getResources();
        DetectedLocale res = new DetectedLocale();

        String[] loc = {};
        String[] nl={"feedsInfo_no_loc"};
        int resId = 0;
        // check feedsInfo_no_loc
        try {
            resId = resources.getIdentifier("feedsInfo_no_loc", "array", context.getPackageName());
            // An app that ships a feedsInfo_no_loc array gets null back rather than a result
            // object, so the matchCode set here is discarded.
            if (resId!=0) {
                res.matchCode = DetectedLocale.NOLOCALIZATION;
                return null;
            }
        } catch (Exception e) {
            resId = 0;
        }
        // check supportedLanguagesValues
        if (resId==0) try {
            resId = resources.getIdentifier("supportedLanguagesValues", "array", context.getPackageName());
            if (resId!=0) {
                loc = resources.getStringArray(resId);
                // With a single value, matchCode stays 0 and nl keeps its placeholder, so index 0
                // later resolves to feedsInfo_no_loc.
                if (loc.length > 1) {
                    res.matchCode = DetectedLocale.LANGUAGEMATCH;
                    //check if we have country in values
                    for(String val : loc){
                        if (val.contains("-")) {
                            res.matchCode = DetectedLocale.COUNTRYMATCH;
                            break;
                        }   
                    }
                    // If the feeds array is missing, getStringArray throws, and the catch turns
                    // this into resId 0 and the no-localization result.
                    nl = resources.getStringArray(resources.getIdentifier("supportedLocalizationsFeeds", "array", context.getPackageName()));
                    loc = resources.getStringArray(resId);
                }
            }
            
        } catch (Exception e) {
            resId = 0;
        }
        if (resId==0) {
            res.matchCode = DetectedLocale.NOLOCALIZATION;
            //abbiamo solo una feed per tutte le lingue
            return res;
        }

        String lang = Locale.getDefault().getLanguage();
        // The country is lowercased, so values must be written like it-it for the country searches
        // to match.
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        MyLog.d_always("LocaleDetect", "autodetect "+lang+"-"+country);
        MobileServices.getInstance(context).AnalyticsSetUserProperty(context, "LocaleAutodetect", lang + "-" + country);
        // A saved choice wins, but it leaves matchCode as detected above and foundCountry unset.
        if (lastSelected!=null && (!lastSelected.equals(""))) {
            for (int i=0;i<loc.length;i++) {
                if (loc[i].equals(lastSelected)) {
                    res.feedResName = nl[i];
                    res.rssFeedsPrefName+="-"+loc[i];
                    res.langIndex=i;
                    res.matchValue=loc[i];
                    return res;
                }
            }
        }
        // Reached only when at least one value contains a dash. Example: a device set to de_CH
        // with values fr-ch and it-it finds no de-ch, then picks fr-ch by its -ch suffix, giving
        // COUNTRYMATCH.
        if(res.matchCode==DetectedLocale.COUNTRYMATCH) {
            for (int i = 0; i < loc.length; i++) { // lang-AA search
                if (loc[i].equals(lang + "-" + country)) {
                    res.feedResName = nl[i];
                    res.rssFeedsPrefName += "-" + loc[i];
                    res.foundCountry = country;
                    res.langIndex = i;
                    res.matchCode = DetectedLocale.PERFECTMATCH;
                    res.matchValue = loc[i];
                    return res;
                }
            }
            for (int i = 0; i < loc.length; i++) { // aa+AA search (no lang)
                if (loc[i].endsWith("-" + country)) {
                    res.feedResName = nl[i];
                    res.rssFeedsPrefName += "-" + loc[i];
                    res.foundCountry = country;
                    res.langIndex = i;
                    res.matchValue = loc[i];
                    res.matchCode = DetectedLocale.COUNTRYMATCH;
                    return res;
                }
            }
        }            
        for (int i=0;i<loc.length;i++) { // aa search
            // This is a prefix test, so language en matches en-us, and the country part, if
            // present, becomes foundCountry.
            if (loc[i].startsWith(lang)) {
                res.feedResName = nl[i];
                res.rssFeedsPrefName+="-"+loc[i];
                String[] locPart=loc[i].split("-");
                if(locPart.length>1)
                    res.foundCountry=locPart[1];
                res.langIndex=i;
                res.matchCode = DetectedLocale.LANGUAGEMATCH;
                res.matchValue=loc[i];
                return res;
            }            
        }
        // default value for error cases
        res.feedResName=nl[0];
        // The fallback takes the first entry and keeps whatever matchCode was set earlier.
        res.rssFeedsPrefName+="-"+loc[0];
        res.langIndex=0;
        res.matchValue=loc[0];
        return res;
    }

    public static class DetectedLocale {
        /*
        perfect match: lang+country autodetected
        countrymatch: only country autodetect (lang is different)
        languagematch: only language autodetect
        nolocalization: no localized feeds available
		 */
        public static final int PERFECTMATCH = 10;
        public static final int COUNTRYMATCH = 2;
        public static final int LANGUAGEMATCH = 1;
        public static final int NOLOCALIZATION=20;
        public String rssFeedsPrefName="RSSFEEDS";
        public String feedResName ="feedsInfo";
        /**
         * Stays 0 when the values array had fewer than two entries and the saved choice or the
         * fallback was used.
         */
        public int matchCode =0;
        public int langIndex =0;
        public String matchValue;
        public String foundCountry=null;
    }
}
