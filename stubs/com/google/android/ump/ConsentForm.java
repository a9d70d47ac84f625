// Stand-in for com.google.android.ump.ConsentForm (Google User Messaging Platform, not served
// here): the app only uses its dismissal listener, which the stand-in's forms call at once.
package com.google.android.ump;

/**
 * A consent or privacy options form.
 */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
