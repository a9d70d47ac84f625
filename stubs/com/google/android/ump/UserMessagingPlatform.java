// Stand-in for com.google.android.ump.UserMessagingPlatform (Google User Messaging Platform, not
// served here). It plays a user to whom no consent regulation applies: the consent update
// succeeds with status NOT_REQUIRED, ads may be requested, no privacy options entry is required.
// Where a consent tool has recorded that GDPR applies (IABTCF_gdprApplies = 1 in the default
// SharedPreferences), the privacy options entry is required and consent counts as obtained once
// a TC string (IABTCF_TCString) is stored. Forms close at once, with no error. Listeners are
// called on the main looper.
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
        // This closes with no error even when the status is REQUIRED; the UMP SDK shows the form
        // then.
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

        Information(Context context) {
            this.context = context;
        }

        private boolean gdprApplies() {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", 0) == 1;
        }

        @Override
        public int getConsentStatus() {
            if (!gdprApplies()) {
                return ConsentStatus.NOT_REQUIRED;
            }
            return PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", null) != null
                    ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        }

        @Override
        public boolean canRequestAds() {
            return getConsentStatus() != ConsentStatus.REQUIRED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return gdprApplies() ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            // This always succeeds and never calls onFailure; the UMP SDK can report a failure.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }
    }
}
