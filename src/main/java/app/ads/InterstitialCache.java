/*
 * Keeps at most one loaded interstitial in a shared singleton and shows it on demand, gating both
 * loading and showing through canShow. load runs one request at a time, tagged with requestId, and
 * its callbacks post to the main-thread handler and drop results whose id has since been replaced
 * by release or a newer load. show hands the cached ad off and marks showing. Its event callback
 * records the show time in prefs, which canShow compares against the two-hour gap.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.lanlera.shareapps.MainApplication;

import app.settings.AppSettings;

import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;

/** Loads and shows the next interstitial while limiting ad frequency. */
public class InterstitialCache {
    private static InterstitialCache instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private final AppSettings prefs;
    private InterstitialAd loadedAd;
    private long loadedTime;
    private boolean loading;
    private boolean showing;
    /**
     * Increments on every release and load; a load callback whose captured id no longer matches
     * knows its request was cancelled or replaced.
     */
    private int requestId;

    private InterstitialCache(Context appContext) {
        prefs = AppSettings.getInstance(appContext.getApplicationContext());
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore context.
     */
    public static synchronized InterstitialCache getInstance(Context context) {
        if (instance == null) instance = new InterstitialCache(context);
        return instance;
    }

    /**
     * Bumping requestId makes any in-flight load callback discard its ad, and clearing loading
     * lets the next load start at once.
     */
    public void release() {
        requestId++;
        loading = false;
        if (loadedAd != null) {
            loadedAd.destroy();
            loadedAd = null;
        }
    }

    /**
     * Has side effects. It releases everything when the ad helper forbids ads and drops a cached
     * ad older than one hour by the elapsedRealtime clock. It returns false while an ad is
     * showing, and until more than two hours of wall-clock time have passed since the last
     * recorded show.
     */
    private boolean canShow() {
        if (!MainApplication.getAdHelper().canShowAds()) {
            release();
            return false;
        }
        if (loadedAd != null
                && !AdTiming.isFresh(loadedTime, SystemClock.elapsedRealtime())) {
            release();
        }
        long now = System.currentTimeMillis();
        long lastShown = prefs.getLastInterstitialAdShowTime();
        // Device clock moved backwards => reset lastShown to now, treat as not expired.
        if (now < lastShown) {
            prefs.setLastInterstitialAdShowTime(now);
        }
        return !showing && AdTiming.isExpired(lastShown, now);
    }

    public void load() {
        // Loading is also refused until the show gap has expired, so an ad is only fetched when
        // one could be shown.
        if (!canShow() || loading || loadedAd != null) return;
        loading = true;
        // The id is captured so the callbacks below can tell whether release or a newer load
        // happened meanwhile.
        final int id = ++requestId;
        InterstitialAd.load(
                new AdRequest.Builder(adUnitId).build(),
                new AdLoadCallback<InterstitialAd>() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loaded(ad);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        handler.post(
                                () -> {
                                    // A stale failure must not clear loading, which now belongs to
                                    // the newer request.
                                    if (id != requestId) return;
                                    loading = false;
                                    Log.w("ShareAppsAds", "Interstitial load failed: " + error.getMessage());
                                });
                    }

                    public void loaded(InterstitialAd ad) {
                        handler.post(
                                () -> {
                                    // Superseded results are destroyed rather than cached.
                                    if (id != requestId) {
                                        ad.destroy();
                                        return;
                                    }
                                    loading = false;
                                    // Rechecked because conditions can change during the request,
                                    // for example canShowAds turning false.
                                    if (!canShow()) {
                                        ad.destroy();
                                        return;
                                    }
                                    loadedAd = ad;
                                    // elapsedRealtime is monotonic, so the one-hour freshness
                                    // check is unaffected by wall-clock changes.
                                    loadedTime = SystemClock.elapsedRealtime();
                                    Log.d("ShareAppsAds", "Interstitial loaded");
                                });
                    }
                });
    }

    public void setAdUnitId(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty() || adUnitId.equals(this.adUnitId)) return;
        // Captured before release clears loading and loadedAd; the reload only happens if the old
        // id had a request in flight or an ad cached.
        boolean hadPendingLoad = loading || loadedAd != null;
        release();
        this.adUnitId = adUnitId;
        if (hadPendingLoad) load();
    }

    public void show(Activity activity, Runnable onClosed) {
        // Every early exit still runs onClosed, so callers continue their flow whether or not an
        // ad appears.
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()
                || !canShow()
                || loadedAd == null) {
            if (onClosed != null) onClosed.run();
            return;
        }

        final InterstitialAd ad = loadedAd;
        // Cleared before showing so the same ad is never handed out twice; finish destroys it
        // afterwards.
        loadedAd = null;
        showing = true;
        ad.setAdEventCallback(
                new InterstitialAdEventCallback() {
                    private boolean done;

                    @Override
                    public void onAdShown() {
                        // This timestamp starts the two-hour gap that canShow checks.
                        handler.post(() -> prefs.setLastInterstitialAdShowTime(System.currentTimeMillis()));
                    }

                    @Override
                    public void onAdClicked() {
                        handler.post(prefs::incrementAdClicks);
                    }

                    @Override
                    public void onAdFailedToShow(FullScreenContentError error) {
                        Log.w("ShareAppsAds", "Interstitial show failed: " + error.getMessage());
                        handler.post(this::finish);
                    }

                    @Override
                    public void onAdDismissed() {
                        handler.post(this::finish);
                    }

                    private void finish() {
                        // done makes finish run once even if both failure and dismissal are
                        // reported; resetting showing lets canShow pass again.
                        if (done) return;
                        done = true;
                        showing = false;
                        ad.destroy();
                        if (onClosed != null) onClosed.run();
                    }
                });
        ad.show(activity);
    }
}
