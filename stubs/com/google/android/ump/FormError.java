// Stand-in for com.google.android.ump.FormError (Google User Messaging Platform, not served
// here): the error passed to the failure and dismissal listeners (the stand-in reports none).
package com.google.android.ump;

/**
 * An error of a consent update or form.
 */
public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
