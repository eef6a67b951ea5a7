/* Stand-in for a loaded Google Mobile Ads banner (the ads SDK is not served; none is ever loaded). */
package com.google.android.libraries.ads.mobile.sdk.banner;

public class BannerAd {
    public void setAdEventCallback(BannerAdEventCallback callback) {
        // No banner is ever loaded here, so no event is ever reported.
    }
}
