package it.lannorio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the IAB TCF values stored in shared preferences to decide whether ads or personalized ads
 * may be shown.
 */
public class ConsentManagement {

    private static String TAG ="ConsentMNGT";
    /**
     * To check if the user has given their consent for personalized ads
     *
     * @return boolean
     */
    public static boolean canShowPersonalizedAds(Context context) {
        // When privacy options are not required, no consent checks are applied and the method
        // returns true straight away.
        if(isOutsideEEA(context)){
            // No consent checks are applied outside the EEA
            return true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // A missing key becomes an empty string, and hasAttribute treats that as every bit being
        // 0.
        String purposeAllowed = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorAllowed = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // Vendor consent and legitimate interest bits for vendor 755.
        boolean hasGoogleVendorConsent = hasAttribute(vendorAllowed, 755);
        boolean hasGoogleVendorLI = hasAttribute(vendorLI, 755);

        // Purposes 1, 3 and 4 require consent.
        List<Integer> purposes = new ArrayList<>();
        purposes.add(1);
        purposes.add(3);
        purposes.add(4);

        // Purposes 1, 3 and 4 need explicit consent and vendor consent. Legitimate interest does
        // not count for them.
        if (!hasConsentFor(purposes, purposeAllowed, hasGoogleVendorConsent)) {
            return false;
        }

        // Purposes 2, 7, 9 and 10 accept either consent or legitimate interest.
        List<Integer> positions = new ArrayList<>();
        positions.add(2);
        positions.add(7);
        positions.add(9);
        positions.add(10);

        if (!hasConsentOrLegitimateInterestFor(
                positions, purposeAllowed, purposeLI, hasGoogleVendorConsent, hasGoogleVendorLI)) {
            return false;
        }
        // If we get here, we can show personalized ads.
        return true;
    }

    /**
     * Same checks as canShowPersonalizedAds, except that only purpose 1 needs strict consent.
     */
    public static boolean canShowAds(Context context) {
        // To check for consent, check the vendor bit and if the relevant purposes'
        // bits have consent and legitimate interest (if required).

        if(isOutsideEEA(context)){
            // No consent checks are applied outside the EEA
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeAllowed = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorAllowed = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // Vendor consent and legitimate interest bits for vendor 755.
        boolean hasGoogleVendorConsent = hasAttribute(vendorAllowed, 755);
        boolean hasGoogleVendorLI = hasAttribute(vendorLI, 755);

        // Purpose 1 requires consent.
        List<Integer> purposes = new ArrayList<>();
        purposes.add(1);

        if (!hasConsentFor(purposes, purposeAllowed, hasGoogleVendorConsent)) {
            return false;
        }

        // Purposes 2, 7, 9 and 10 accept either consent or legitimate interest.
        List<Integer> positions = new ArrayList<>();
        positions.add(2);
        positions.add(7);
        positions.add(9);
        positions.add(10);

        if (!hasConsentOrLegitimateInterestFor(
                positions, purposeAllowed, purposeLI, hasGoogleVendorConsent, hasGoogleVendorLI)) {
            return false;
        }
        // If we get here, we can show ads.
        return true;
    }

    /**
     * Index is 1-based: bit n is the character at position n-1. A string shorter than index counts
     * as no consent.
     */
    private static boolean hasAttribute(String input, int index) {
        //If the provided input is null, it represents the string of 0 bits.
        if (input ==  null) {
            return false;
        }
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    /**
     * Returns true only if the vendor has consent and every listed purpose bit is '1'. The loop
     * keeps going after a denial so each denied purpose gets logged.
     */
    private static boolean hasConsentFor(List<Integer> myPurposes, String purposesBits,
                                         boolean hasVendorConsent) {
        MyLog.d(TAG, "hasVendorConsent: "+ hasVendorConsent);

        // If a given purpose does not have consent, consent is denied.
        for (int p : myPurposes) {
            if (!hasAttribute(purposesBits, p) ) {
                MyLog.d(TAG, "hasConsentFor: denied for purpose #"+p);
                hasVendorConsent = false;
            }
        }
        return hasVendorConsent;
    }

    private static boolean hasConsentOrLegitimateInterestFor(List<Integer> myPurposes,
                                                             String purposesConsentBits,
                                                             String purposesLIBits,
                                                             boolean hasVendorConsent,
                                                             boolean hasVendorLI) {

        boolean ok = true;

        // Iterate over the array of purposes, verifying for each, if the user has provided either
        // consent or, if allowed, legitimate interests.
        for (int purpose : myPurposes) {
            // Each purpose passes if it has legitimate interest together with vendor legitimate
            // interest, or consent together with vendor consent.
            boolean hasLegitInterestPurpose = hasAttribute(purposesLIBits, purpose) && hasVendorLI;
            boolean hasConsentPurpose = hasAttribute(purposesConsentBits, purpose) && hasVendorConsent;

            if( !(hasLegitInterestPurpose || hasConsentPurpose) )  {
                MyLog.d(TAG, "hasConsentOrLegitimateInterestFor: denied for #"+purpose);
                ok=false;
            }
        }
        return ok;
    }

    /**
     * To check if the user has given their consent
     *
     * @return boolean
     */
    public static boolean isConsentObtained(Context context) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        // 3 = consent obtained
        return consentInformation.getConsentStatus()==ConsentInformation.ConsentStatus.OBTAINED;
    }

    /**
     * To check if the user in Non-EEA countries.
     *
     * @return boolean
     */
    public static boolean isOutsideEEA(Context context) {
        // Privacy options are not required outside the EEA.
        return UserMessagingPlatform.getConsentInformation(context).getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
    
    /**
     * Decodes six base64url characters after the first one into a number, then multiplies it by 100.
     * For example, "AAAAAB" gives 1 × 100 = 100. A string shorter than 7 characters throws.
     */
    public static long getTCStringDate(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tcString = prefs.getString("IABTCF_TCString", null);

        if (tcString == null) return 0;
        // Base64 characters 1-6 after the version character, scaled by 100
        String base64Tenths = tcString.substring(1,7);

        final String base64abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

        long out = 0;
        for (int i=0; i<base64Tenths.length(); i++) {
            out *= 64;
            // A character outside the base64 alphabet returns -1 from indexOf and skews the
            // result.
            out += base64abc.indexOf(base64Tenths.charAt(i));
        }
        out*=100;
        
        return out;
    }

}
