/*
 * Handles the banner load result on the UI thread and acts only if its banner is still the
 * activity's current one. A success is dropped and the banner destroyed when the activity is
 * finishing, when ads should not show, or when the ad width changed after the load began;
 * otherwise the event listener is set and the container shown.
 */
package com.lanlera.shareapps;

import android.util.Log;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

class BannerLoadCallback implements AdLoadCallback<BannerAd> {
    private static final String TAG = "ShareAppsAds";

    final BaseBannerActivity activity;
    final AdView banner;

    BannerLoadCallback(BaseBannerActivity activity, AdView banner) {
        this.activity = activity;
        this.banner = banner;
    }

    @Override
    public void onAdLoaded(BannerAd ad) {
        handleBannerLoaded(ad);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        activity.runOnUiThread(() -> onLoadFailed(banner, loadAdError));
    }

    private void onLoadFailed(AdView ad, LoadAdError loadAdError) {
        // A newer banner replaced this one during the load, so this result is ignored.
        if (BaseBannerActivity.getBanner(activity) != ad) {
            return;
        }

        Log.w(TAG, "Banner load failed: " + loadAdError.getMessage());

        if (ad.getBannerAd() == null) {
            BaseBannerActivity.destroyBannerInstance(activity);
        }
    }

    public void handleBannerLoaded(BannerAd bannerAd) {
        activity.runOnUiThread(() -> onLoadSucceeded(banner, bannerAd));
    }

    private void onLoadSucceeded(AdView ad, BannerAd bannerAd) {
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
