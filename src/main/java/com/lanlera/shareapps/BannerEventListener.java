/*
 * Records each banner click through the activity's preferences on the UI thread; the impression override
 * only logs.
 */
package com.lanlera.shareapps;

import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;

class BannerEventListener implements BannerAdEventCallback {
    private static final String TAG = "ShareAppsAds";

    final BannerLoadCallback loadCallback;

    BannerEventListener(BannerLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdClicked() {
        loadCallback.activity.runOnUiThread(this::notifyClick);
    }


    @Override
    public void onAdImpression() {
        Log.d(TAG, "Banner impression");
    }

    private void notifyClick() {
        loadCallback.activity.preferences.incrementAdClicks();
    }
}
