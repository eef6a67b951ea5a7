/*
 * Records each banner click through the activity's preferences on the UI thread; the e override
 * only logs.
 */
package com.lanlera.shareapps;

import android.util.Log;

import p3.d_2;

class BannerEventListener implements d_2 {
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
    public void e() {
        Log.d(TAG, "Banner impression");
    }

    private void notifyClick() {
        loadCallback.activity.preferences.recordAdClick();
    }
}
