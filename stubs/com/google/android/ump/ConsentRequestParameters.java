// Stand-in for com.google.android.ump.ConsentRequestParameters (Google User Messaging Platform,
// not served here): the parameters of a consent information update; the app sets none.
package com.google.android.ump;

/**
 * Parameters sent with a consent information update.
 */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    /**
     * The builder takes no settings here, unlike the UMP SDK's.
     */
    public static class Builder {
        public Builder() {
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
