/*
 * Handles the banner load result on the UI thread and acts only if its banner is still the
 * activity's current one. A success is dropped and the banner destroyed when the activity is
 * finishing, when ads should not show, or when the ad width changed after the load began;
 * otherwise the event listener is set and the container shown.
 */
package com.lanlera.shareapps;

import android.util.Log;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.common.u_2;

import p3.b_2;

class BannerLoadCallback implements com.google.android.libraries.ads.mobile.sdk.common.g_2 {
    private static final String TAG = "ShareAppsAds";

    final BaseBannerActivity activity;
    final b_2 banner;

    BannerLoadCallback(BaseBannerActivity activity, b_2 banner) {
        this.activity = activity;
        this.banner = banner;
    }

    @Override
    public void onAdLoaded(Object ad) {
        handleBannerLoaded((p3.c_2) ad);
    }

    @Override
    public void onAdFailedToLoad(u_2 loadAdError) {
        activity.runOnUiThread(() -> onLoadFailed(banner, loadAdError));
    }

    private void onLoadFailed(b_2 ad, u_2 loadAdError) {
        // A newer banner replaced this one during the load, so this result is ignored.
        if (BaseBannerActivity.getBanner(activity) != ad) {
            return;
        }

        Log.w(TAG, "Banner load failed: " + loadAdError.c());

        if (ad.getBannerAd() == null) {
            BaseBannerActivity.destroyBannerInstance(activity);
        }
    }

    public void handleBannerLoaded(p3.c_2 bannerAd) {
        activity.runOnUiThread(() -> onLoadSucceeded(banner, bannerAd));
    }

    private void onLoadSucceeded(b_2 ad, p3.c_2 bannerAd) {
        if (BaseBannerActivity.getBanner(activity) != ad) {
            //view changed
            return;
        }

        if (activity.isFinishing() || !MainApplication.getAdHelper().shouldShowAds()
                // Size mismatch
                || BaseBannerActivity.getLastWidth(activity) != MainApplication.getAdHelper().getAdWidth()
        ) {
            BaseBannerActivity.destroyBannerInstance(activity);
            return;
        }

        bannerAd.setAdEventCallback(new BannerEventListener(this));

        BaseBannerActivity.getContainer(activity).setVisibility(View.VISIBLE);
        Log.d(TAG, "Banner loaded");
    }
}
