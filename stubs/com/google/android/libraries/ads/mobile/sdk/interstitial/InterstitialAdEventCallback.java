/* Stand-in for the Google Mobile Ads interstitial event callback (the ads SDK is not served). */
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public interface InterstitialAdEventCallback {
    default void onAdShown() {
    }

    default void onAdClicked() {
    }

    default void onAdFailedToShow(FullScreenContentError error) {
    }

    default void onAdDismissed() {
    }
}
