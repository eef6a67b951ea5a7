/* Stand-in for the Google Mobile Ads banner event callback (the ads SDK is not served). */
package com.google.android.libraries.ads.mobile.sdk.banner;

public interface BannerAdEventCallback {
    default void onAdImpression() {
    }

    default void onAdClicked() {
    }
}
