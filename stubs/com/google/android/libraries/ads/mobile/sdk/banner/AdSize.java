/* Stand-in for the Google Mobile Ads banner size (the ads SDK is not served). */
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    public static final AdSize BANNER = new AdSize(320, 50);

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner of the given width in dp, 50 dp high. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
