package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * The app's stored user, ad and prompt settings in the default SharedPreferences, shared by the
 * ad screens, the profile and the sort dialogs. Keys that app.settings.AppSettings also reads are
 * the same, so both see one store. The static fields hold the remote-config values of this run.
 */
public class AdManager {
    public static long maxAdClicksDaily = 10L;
    public static boolean canUseApp = true;
    public static boolean applovinEnabled = false;

    private static AdManager instance;
    private final SharedPreferences prefs;

    private AdManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    public long getVersionCode() {
        return prefs.getLong("LatestVersionCode", 0L);
    }

    public void setVersionCode(long value) {
        prefs.edit().putLong("LatestVersionCode", value).apply();
    }

    public void setOpenCount(int value) {
        prefs.edit().putInt("enter_main_count", value).apply();
    }

    public void setPromptShown(boolean value) {
        prefs.edit().putBoolean("prompt_shown", value).apply();
    }

    public String getGaid() {
        return prefs.getString("ga_id", "");
    }

    public void setAdvertisingId(String value) {
        prefs.edit().putString("ga_id", value).apply();
    }

    public void setBlacklisted(boolean value) {
        prefs.edit().putBoolean("gaid_in_blacklist", value).apply();
    }

    /** Stays false until a purchase is stored; nothing but a completed purchase sets it. */
    public boolean isUpgraded() {
        return prefs.getBoolean("is_upgraded", false);
    }

    public boolean shouldShowAds() {
        return !isUpgraded();
    }

    /** Ads show to users who did not upgrade, are not blacklisted and stay under today's click cap. */
    public boolean canShowAds() {
        if (!shouldShowAds() || prefs.getBoolean("gaid_in_blacklist", false)) {
            return false;
        }
        return !isToday(prefs.getLong("today_ad_click_time", 0L))
                || prefs.getInt("today_ad_clicks", 0) < maxAdClicksDaily;
    }

    public boolean isBannerEnabled() {
        return canShowAds();
    }

    /** A click on a new calendar day restarts the count at 1. */
    public void recordAdClick() {
        long now = System.currentTimeMillis();
        int clicks = isToday(prefs.getLong("today_ad_click_time", 0L)) ? prefs.getInt("today_ad_clicks", 0) + 1 : 1;
        prefs.edit().putLong("today_ad_click_time", now).putInt("today_ad_clicks", clicks).apply();
    }

    private static boolean isToday(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    public long getLastInterstitialTime() {
        return prefs.getLong("LastInterstitialAdShowTime", 0L);
    }

    public void setLastInterstitialTime(long value) {
        prefs.edit().putLong("LastInterstitialAdShowTime", value).apply();
    }

    public int getSortMode() {
        return prefs.getInt("file_sort_mode", 0);
    }

    public void setSortMode(int value) {
        prefs.edit().putInt("file_sort_mode", value).apply();
    }

    public int getSortOrder() {
        return prefs.getInt("apk_sort_type", 0);
    }

    public void setSortOrder(int value) {
        prefs.edit().putInt("apk_sort_type", value).apply();
    }

    /** The folder tree that the HTTP server shares from API 30, as picked in HttpServerActivity. */
    public String getTreeUri(String defValue) {
        return prefs.getString("http_tree_uri", defValue);
    }

    public void setTreeUri(String value) {
        prefs.edit().putString("http_tree_uri", value).apply();
    }

    public String getName() {
        return prefs.getString("ProfileName", android.os.Build.MODEL);
    }

    public String getUserName() {
        return getName();
    }

    public void setName(String value) {
        prefs.edit().putString("ProfileName", value).apply();
    }

    public int getAvatarIndex() {
        return prefs.getInt("profile_id", 0);
    }

    public int getAvatar() {
        return getAvatarIndex();
    }

    public void setAvatarIndex(int value) {
        prefs.edit().putInt("profile_id", value).apply();
    }

    public void setAvatar(int value) {
        setAvatarIndex(value);
    }

    public boolean isNotifyEnabled() {
        return prefs.getBoolean("app_auto_backup_notify", false);
    }

    /** Stored as a string by the settings screen. */
    public int getMaxBackups() {
        return Integer.parseInt(prefs.getString("max_backup_files_apk", "0"));
    }

    public long getFirstLaunchTime(long defValue) {
        return prefs.getLong("InstallTime", defValue);
    }

    public void saveFirstLaunchTime() {
        prefs.edit().putLong("InstallTime", System.currentTimeMillis()).apply();
    }

    public void setCrossPromoEnabled(boolean value) {
        prefs.edit().putBoolean("cross_promo_enabled", value).apply();
    }

    public int getLaunchCount() {
        return prefs.getInt("launch_count", 0);
    }

    public void setLaunchCount(int value) {
        prefs.edit().putInt("launch_count", value).apply();
    }

    public boolean isExitRequested() {
        return prefs.getBoolean("exit_requested", false);
    }

    public boolean isRated() {
        return prefs.getBoolean("has_rate", false);
    }

    public void setRated(boolean value) {
        prefs.edit().putBoolean("has_rate", value).apply();
    }

    public boolean isRatingShown() {
        return prefs.getBoolean("has_show_rate", false);
    }

    public void setRatingShown(boolean value) {
        prefs.edit().putBoolean("has_show_rate", value).apply();
    }
}
