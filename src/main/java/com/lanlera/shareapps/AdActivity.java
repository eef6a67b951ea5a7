package com.lanlera.shareapps;

import app.settings.AppSettings;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Base for screens with a banner ad. A banner requested before consent allows ads is deferred and
 * loaded once consent gathering finishes.
 */
public abstract class AdActivity extends PermissionActivity  {

    protected AdView adView;
    protected ConsentInformation consentInfo;
    private boolean pendingAdRequest = false;
    protected ViewGroup adContainer;

    // Called when consent gathering is complete.
    private void loadAdsIfAllowed(FormError error) {
        if (error != null) {
            Log.w("BaseActivity", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
        }

        if (pendingAdRequest && consentInfo.canRequestAds()) {
            this.loadBannerAd(getBannerAdId(), this.adContainer);
            pendingAdRequest = false;
        }
    }

    // Loads and shows the consent form if it is required.
    private void showConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                this::loadAdsIfAllowed
        );
    }

    // Called when the consent info update fails.
    private static void logFormError(FormError error) {
        Log.w("BaseActivity", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
    }

    /**
     * Each call clears the container and builds a fresh banner view, so an earlier banner in that
     * container is replaced.
     */
    private AdView loadBannerAd(String adUnitId, final ViewGroup container) {
        // Remove existing ad
        container.removeAllViews();

        // Create a new ad view
        adView = new AdView(this);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                if (AdActivity.this.adView != null) {
                    AdActivity.this.adView.destroy();
                    AdActivity.this.adView = null;
                }
            }
            @Override
            public void onAdLoaded() {
                // Visibility follows the settings at the moment the ad loads.
                boolean shouldShowAds = AppSettings.getInstance(appContext).shouldShowInterstitial() ;
                if(shouldShowAds)
                    container.setVisibility(View.VISIBLE);
                else
                    container.setVisibility(View.GONE);
            }
            @Override   public void onAdOpened() {
                super.onAdOpened();
                // Each ad opening counts as one ad click for the daily total.
                AppSettings.getInstance(appContext).incrementAdClicks();
            }
        });
        adView.setAdUnitId(adUnitId);
        container.addView(adView);

        adView.setAdSize(getAdSize());

        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Determine the adaptive ad size to use for the screen width.
     *
     * @return The ad size to use.
     */
    public AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp, truncating: 1080 px at density 2.75 gives 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Return the adaptive banner ad size based on the adWidth
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The container is kept for a deferred load and for onResume hiding. consentInfo is set in
     * onCreate, which must have run first.
     */
    public void showBannerAd(ViewGroup container) {
        // Request an ad once ads may be requested under the current consent.
        pendingAdRequest = true;
        this.adContainer = container;
        if (consentInfo.canRequestAds()) {
            this.loadBannerAd(getBannerAdId(), container);
            pendingAdRequest = false;
        }
    }

    protected void requestConsentInfo() {
        new ConsentDebugSettings.Builder(this)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId("YOUR_TEST_DEVICE_HASHED_ID")
                .build();

        // Set tag for under age of consent. Here false means users are not under age of consent
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Request an update of the consent information.
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                // Consent info update success.
                this::showConsentForm,
                // Consent info update failure.
                AdActivity::logFormError
        );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned even when consent is not requested, so canRequestAds can always be called.
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        if(settings.shouldShowInterstitial())
            requestConsentInfo();
        fetchRemoteConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroy the ad view to prevent memory leaks.
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a banner that is already shown is hidden once ads are turned
        // off.
        hideAdIfDisabled(this.adContainer);
    }

}
