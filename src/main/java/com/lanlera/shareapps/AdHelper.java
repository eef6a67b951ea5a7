package com.lanlera.shareapps;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import app.settings.AppSettings;

/**
 * Application-wide ad state: whether ads may show now, and the banner width in dp of the
 * activity in front, which banner screens compare with the width they loaded at.
 */
public class AdHelper {
    private final Context context;
    private Activity resumedActivity;

    public AdHelper(Context context) {
        this.context = context;
    }

    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    public void onActivityPaused(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    public boolean shouldShowAds() {
        return !AppSettings.getInstance(context).isPurchased();
    }

    public boolean canShowAds() {
        AppSettings settings = AppSettings.getInstance(context);
        return !settings.isAdsBlocked() && settings.shouldShowInterstitial();
    }

    /** Full display width in dp, of the resumed activity when there is one. */
    public int getAdWidth() {
        Context source = resumedActivity != null ? resumedActivity : context;
        DisplayMetrics metrics = source.getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density);
    }
}
