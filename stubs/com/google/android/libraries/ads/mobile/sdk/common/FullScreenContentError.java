/* Stand-in for the Google Mobile Ads full-screen show error (the ads SDK is not served). */
package com.google.android.libraries.ads.mobile.sdk.common;

public class FullScreenContentError {
    private final String message;

    public FullScreenContentError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
