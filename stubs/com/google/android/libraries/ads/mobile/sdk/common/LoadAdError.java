/* Stand-in for the Google Mobile Ads load error (the ads SDK is not served). */
package com.google.android.libraries.ads.mobile.sdk.common;

public class LoadAdError {
    public static final int CODE_NO_FILL = 3;
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The answer of this build: no ad network is there, so nothing is filled. */
    public static LoadAdError noFill() {
        return new LoadAdError(CODE_NO_FILL, "No ad: the ads SDK is a stand-in in this build");
    }
}
