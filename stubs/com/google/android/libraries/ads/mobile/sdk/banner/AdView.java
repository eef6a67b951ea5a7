/*
 * Stand-in for the Google Mobile Ads banner view (the ads SDK is not served). It is an empty view;
 * every load answers "no fill" on the main thread, so the app runs its no-ad path.
 */
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends FrameLayout {
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) {
                callback.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    public BannerAd getBannerAd() {
        return null;
    }

    public void destroy() {
        destroyed = true;
    }
}
