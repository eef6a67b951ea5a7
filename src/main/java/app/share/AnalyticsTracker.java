/*
 * Holds one process-wide FirebaseAnalytics handle so callers can log named events. The public
 * string fields are event names that callers pass to logEvent or logEventWithBundle. The ad-click
 * names are used only by logAdClicks, which buckets a click count, logs the matching event and
 * sets a user property to the bucket's lower bound. getInstance must run before any logging
 * method, since those are instance methods.
 */
package app.share;

import android.content.Context;
import android.os.Bundle;

import app.settings.AppSettings;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    public static String clickRemoveAdsEvent = "click_remove_ads";

    public static String clickSendEvent = "click_send";
    public static String clickReceiveEvent = "click_receive";
    public static String clickReceivedEvent = "click_received";
    public static String clickWifiShareEvent = "click_wifi_share";
    public static String wifiShareFinishedEvent = "wifi_share_finished";
    public static String wifiShareTimeoutEvent = "wifi_share_timeout";
    public static String clickShareEvent = "click_share";
    public static String showMainEvent = "show_main";
    public static String showSelectFilesEvent = "show_select_files";
    public static String showSelectFilesAltEvent = "show_select_files_alt";
    public static String adsClicks5Event = "ads_clicks_5";
    public static String adsClicks10Event = "ads_clicks_10";
    public static String adsClicks20Event = "ads_clicks_20";
    public static String adsClicks50Event = "ads_clicks_50";

    /**
     * Created on the first getInstance call and kept for the process; the Context given on that
     * first call is the one kept, and later calls reuse it whatever Context they pass.
     */
    public static AnalyticsTracker instance;
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Synchronized so two threads racing on the first call cannot each build an instance; the null
     * check and the assignment are only atomic because of this lock.
     */
    public static synchronized AnalyticsTracker getInstance(Context appContext) {
        if (instance == null) {
            instance = new AnalyticsTracker(appContext);
        }
        return instance;
    }

    private AnalyticsTracker(Context appContext) {
        context = appContext;
        firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
    }

    /**
     * Counts below 5 log nothing. The buckets are half-open: 5–9, 10–19, 20–49, and 50 or more;
     * for example 12 logs the ads_clicks_10 event and sets the property to "10". The bundle
     * carries the value from AppSettings.getGaId() and the raw count.
     */
    public void logAdClicks(int adClicks) {
        Bundle bundle = new Bundle();
        AppSettings settings = AppSettings.getInstance(context);
        bundle.putString("aid", settings.getGaId());
        bundle.putInt("ad_clicks", adClicks);
        if (adClicks >= 5 && adClicks < 10) {
            firebaseAnalytics.logEvent(AnalyticsTracker.adsClicks5Event, bundle);
            firebaseAnalytics.setUserProperty("ES_AdHighRisk", "5");
        } else if (adClicks >= 10 && adClicks < 20) {
            firebaseAnalytics.logEvent(AnalyticsTracker.adsClicks10Event, bundle);
            firebaseAnalytics.setUserProperty("ES_AdHighRisk", "10");
        } else if (adClicks >= 20 && adClicks < 50) {
            firebaseAnalytics.logEvent(AnalyticsTracker.adsClicks20Event, bundle);
            firebaseAnalytics.setUserProperty("ES_AdHighRisk", "20");
        } else if (adClicks >= 50) {
            firebaseAnalytics.logEvent(AnalyticsTracker.adsClicks50Event, bundle);
            firebaseAnalytics.setUserProperty("ES_AdHighRisk", "50");
        }
    }

    /**
     * Passes an empty Bundle rather than none, so the event goes out with no parameters.
     */
    public void logEvent(String event) {
        firebaseAnalytics.logEvent(event, new Bundle());
    }

    public void logEventWithBundle(String event, Bundle bundle) {
        firebaseAnalytics.logEvent(event, bundle);
    }

}
