// Stand-in for com.google.android.ump.UserMessagingPlatform (Google User Messaging Platform, not
// served here). It plays a user to whom no consent regulation applies: the consent update
// succeeds with status NOT_REQUIRED, ads may be requested, no privacy options entry is required,
// and like a consent platform it records that GDPR does not apply (IABTCF_gdprApplies = 0 in the
// default SharedPreferences). Forms are never needed: they close at once, with no error.
// Listeners are called on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Entry point of the User Messaging Platform.
 */
public final class UserMessagingPlatform {
    private static Information information;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (information == null || information.context != app) {
            information = new Information(app);
        }
        return information;
    }

    /**
     * Shows the consent form when consent is required; here it never is, so the listener is
     * called with no error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        dismiss(listener);
    }

    /**
     * Shows the privacy options form; with no options to offer it closes at once, with no error.
     */
    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        dismiss(listener);
    }

    private static void dismiss(final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    /**
     * The consent state of the app: not required.
     */
    private static final class Information implements ConsentInformation {
        private final Context context;
        private final int consentStatus = ConsentStatus.NOT_REQUIRED;
        private final PrivacyOptionsRequirementStatus privacyOptions = PrivacyOptionsRequirementStatus.NOT_REQUIRED;

        Information(Context context) {
            this.context = context;
        }

        @Override
        public int getConsentStatus() {
            return consentStatus;
        }

        @Override
        public boolean canRequestAds() {
            return consentStatus == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return privacyOptions;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("IABTCF_gdprApplies", 0)
                    .apply();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }
    }
}
