/*
 * Keeps at most one adaptive banner per activity, inside the container given to attachContainer.
 * refreshBanner runs only while the activity is resumed; it destroys the banner when the helper's
 * ad width has changed or ads should not show, and it loads a new banner when a container is set
 * but none exists. When a load finishes, BannerLoadCallback reads the current banner and its
 * recorded width through the static accessors. onCreate also starts the remote config fetch.
 */
package com.lanlera.shareapps;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;

/**
 * Base class for activities with a banner ad.
 */
public abstract class BaseBannerActivity extends BaseAdActivity {
    private AdView bannerView;
    private ViewGroup bannerContainer;
    /**
     * Set by requestBannerRefresh, and cleared only when a refresh gets past the shouldShowAds
     * check.
     */
    private boolean pendingReload;
    private boolean resumed;
    private int lastAdWidth;

    static AdView getBanner(BaseBannerActivity activity) {
        return activity.bannerView;
    }

    static ViewGroup getContainer(BaseBannerActivity activity) {
        return activity.bannerContainer;
    }

    static int getLastWidth(BaseBannerActivity activity) {
        return activity.lastAdWidth;
    }

    static void destroyBannerInstance(BaseBannerActivity activity) {
        activity.destroyBanner();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchRemoteConfig();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy; the current container always matches, so any banner is
        // destroyed and the container reference cleared.
        detachContainer(bannerContainer);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;
        MainApplication.getAdHelper().onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        MainApplication.getAdHelper().onActivityResumed(this);
        refreshBanner();
    }

    // refreshBanner can be called more than once
    protected void onBannerRefresh() {
    }


    /**
     * A new container first tears down the banner in the old one and starts out hidden; it is
     * shown only after a successful load. Attaching the same container again just refreshes when
     * resumed.
     */
    public final void attachContainer(ViewGroup container) {
        if (container == null) {
            return;
        }

        if (container != bannerContainer) {
            detachContainer(bannerContainer);
            bannerContainer = container;
            container.setVisibility(View.GONE);
        }

        if (resumed) {
            refreshBanner();
        }

    }

    final void detachContainer(ViewGroup container) {
        if (container != bannerContainer) {
            return;
        }
        destroyBanner();
        bannerContainer = null;
    }

    protected final void requestBannerRefresh() {
        pendingReload = true;
        if (resumed) {
            refreshBanner();
        }
    }

    /**
     * A width change destroys the banner first, so the null check below loads one at the new
     * width: with 320 loaded and the helper now at 360, the banner is destroyed and loadBanner
     * records 360. When ads should not show, it returns before pendingReload is cleared.
     */
    final void refreshBanner() {
        onBannerRefresh();
        AdHelper adHelper = MainApplication.getAdHelper();
        if (lastAdWidth != adHelper.getAdWidth()) {
            // For reloading ads on width changes
            destroyBanner();
        }

        if (!adHelper.shouldShowAds()) {
            destroyBanner();
            return;
        }

        if (bannerContainer != null && bannerView == null) {
            loadBanner();
        }

        if (pendingReload) {
            pendingReload = false;
            adManager.load();
        }

    }

    /**
     * The field is cleared before the view is removed; this relies on bannerContainer being set
     * whenever bannerView is, which attachContainer and detachContainer keep true.
     */
    private void destroyBanner() {
        AdView adView = bannerView;
        if (adView == null) {
            return;
        }
        bannerView = null;
        bannerContainer.removeView(adView);
        bannerContainer.setVisibility(View.GONE);
        adView.destroy();
    }

    /**
     * lastAdWidth is recorded before the request, so BannerLoadCallback can detect a width change
     * during the load.
     */
    private void loadBanner() {
        final AdView bannerView = new AdView(this);
        this.bannerView = bannerView;
        lastAdWidth = MainApplication.getAdHelper().getAdWidth();
        bannerContainer.addView(bannerView);
        bannerView.loadAd(
                new BannerAdRequest.Builder(getBannerId(), this.computeAdSize()).build(),
                new BannerLoadCallback(this, bannerView));
    }

    /**
     * Starts from the display width, switches to the parent's inner width once the parent is laid
     * out, subtracts the container's margins and padding, then converts to dp: a 1080px parent
     * with 16+16 margins at density 2.625 gives 1048/2.625 = 399 dp.
     */
    public AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int adWidthPixels = metrics.widthPixels;
        if (bannerContainer.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) bannerContainer.getParent();
            if (parent.getWidth() > 0) {
                adWidthPixels = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            }
        }
        if (bannerContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bannerContainer.getLayoutParams();
            adWidthPixels -= (lp.leftMargin + lp.rightMargin);
        }
        adWidthPixels -= (bannerContainer.getPaddingLeft() + bannerContainer.getPaddingRight());

        float density = metrics.density;
        int adWidth = (int) (adWidthPixels / density); //The width in DP of the view

        // Determine the adaptive ad size.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
