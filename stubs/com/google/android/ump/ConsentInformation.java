// Stand-in for com.google.android.ump.ConsentInformation (Google User Messaging Platform, not
// served here). The stand-in's information (UserMessagingPlatform) says consent is not required
// (status NOT_REQUIRED, ads may be requested, no privacy options entry needed) unless a stored
// consent record says GDPR applies.
package com.google.android.ump;

import android.app.Activity;

/**
 * The user's consent state and its update.
 */
public interface ConsentInformation {

    /** Consent status values returned by getConsentStatus. */
    @interface ConsentStatus {
        /**
         * Unlike the UMP SDK, this has no UNKNOWN (0), the status there before any update.
         */
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    /** Whether the app must offer an entry point to the privacy options form. */
    enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /** One of the {@link ConsentStatus} values. */
    int getConsentStatus();

    boolean canRequestAds();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    /**
     * Updates the consent information; one of the listeners is then called on the main thread.
     */
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);
}
