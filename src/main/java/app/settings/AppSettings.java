/*
 * Keeps the app's persisted user and ad settings in the default SharedPreferences behind a
 * process-wide singleton, with a getter and often a setter per key. Every setter writes through
 * one shared editor and calls apply, so the in-memory preferences change at once and the disk
 * write happens in the background. The static flags are runtime switches that are not persisted.
 * The daily ad-click counter is shared by incrementAdClicks and shouldShowInterstitial, which both
 * reset it when the stored timestamp falls on a different calendar day.
 */
package app.settings;

import billing.BillingManager;

import app.share.AnalyticsTracker;
import app.share.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Calendar;

public class AppSettings {
    private static AppSettings instance;
    /**
     * These static switches are not stored in preferences, so they return to these defaults in
     * each new process.
     */
    public static boolean trackingEnabled = true;
    /**
     * Daily cap compared against the int click count; with the default 10, shouldShowInterstitial
     * stops returning true once today's count reaches 10.
     */
    public static long maxAdClicksPerDay = 10L;
    public static boolean gaidBlacklistEnabled = true;
    public static boolean canUseApp = true;
    public static boolean applovinEnabled = false;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Created once in the constructor and reused by every setter, each put being followed straight
     * by apply.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Compares year and day-of-year in the default time zone; 23:59 and 00:01 on consecutive days
     * give false though two minutes apart, and a stored time of 0 falls in 1970, so it does not
     * match a present-day time.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private AppSettings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefsEditor = this.prefs.edit();
    }

    /**
     * Only the first call's context is kept; later calls get the same instance whatever context
     * they pass. Synchronized so two threads cannot each create one.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public int getEnterMainCount() {
        return this.prefs.getInt("enter_main_count", 0);
    }

    public void setEnterMainCount(int value) {
        this.prefsEditor.putInt("enter_main_count", value).apply();
    }

    public boolean hasRate() {
        return this.prefs.getBoolean("has_rate", false);
    }

    public void setHasRate(boolean value) {
        this.prefsEditor.putBoolean("has_rate", value).apply();
    }

    public boolean hasShowRate() {
        return this.prefs.getBoolean("has_show_rate", false);
    }

    public void setHasShowRate(boolean value) {
        this.prefsEditor.putBoolean("has_show_rate", value).apply();
    }

    public String getGaId() {
        return this.prefs.getString("ga_id", "");
    }

    public void setGaId(String value) {
        this.prefsEditor.putString("ga_id", value).apply();
    }

    public long getInstallTime(long defVal) {
        return this.prefs.getLong("InstallTime", defVal);
    }

    public void initInstallTime() {
        // A stored 0 is treated as unset, so repeated calls keep the first recorded time.
        long installTime = this.prefs.getLong("InstallTime", 0L);
        if (installTime == 0L) {
            installTime = System.currentTimeMillis();
            this.prefsEditor.putLong("InstallTime", installTime).apply();
        }
    }

    public void setCrossPromoEnabled(boolean value) {
        this.prefsEditor.putBoolean("cross_promo_enabled", value).apply();
    }

    public boolean isExitRequested() {
        return this.prefs.getBoolean("exit_requested", false);
    }

    public int getVersionCode() {
        return this.prefs.getInt("version_code", 0);
    }

    public void setVersionCode(int value) {
        this.prefsEditor.putInt("version_code", value).apply();
    }

    public boolean isAdsBlocked() {
        // Blocked only when the static switch is on and the stored blacklist flag is set.
        return gaidBlacklistEnabled && isGaidInBlacklist();
    }

    public boolean isGaidInBlacklist() {
        return this.prefs.getBoolean("gaid_in_blacklist", false);
    }

    public void setGaidInBlacklist(boolean value) {
        this.prefsEditor.putBoolean("gaid_in_blacklist", value).apply();
    }

    public long getLastInterstitialAdShowTime() {
        return this.prefs.getLong("LastInterstitialAdShowTime", 0L);
    }

    public void setLastInterstitialAdShowTime(long value) {
        this.prefsEditor.putLong("LastInterstitialAdShowTime", value).apply();
    }

    public int getMaxBackupFilesApk() {
        // The value is stored as a string and parsed here; a missing key yields 0, and a stored
        // value that is not a whole number throws NumberFormatException.
        return new Integer(this.prefs.getString("max_backup_files_apk", "0")).intValue();
    }

    public void setLatestVersionCode(long value) {
        this.prefsEditor.putLong("LatestVersionCode", value).apply();
    }

    public String getRootFolderUri(String def) {
        return this.prefs.getString("root_folder_uri", def);
    }

    public void setRootFolderUri(String value) {
        this.prefsEditor.putString("root_folder_uri", value).apply();
    }

    public boolean isAppAutoBackup() {
        return this.prefs.getBoolean("app_auto_backup", true);
    }

    public void setAppAutoBackup(boolean value) {
        this.prefsEditor.putBoolean("app_auto_backup", value).apply();
    }

    public boolean isAppAutoBackupNotify() {
        return this.prefs.getBoolean("app_auto_backup_notify", false);
    }


    public boolean isShowSystemApp() {
        return this.prefs.getBoolean("show_system_app", false);
    }

    /**
     * A stored ProfileName wins; otherwise the default is the system Bluetooth name, or
     * Build.MODEL followed by Build.PRODUCT when that name is empty, null or unreadable.
     */
    public String getDefaultProfileName() {
        String blueToothName = "";
        try {
            blueToothName = Settings.Secure.getString(this.context.getContentResolver(), "bluetooth_name");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String profileName = TextUtils.isEmpty(blueToothName) ? Build.MODEL + Build.PRODUCT : blueToothName;
        return this.prefs.getString("ProfileName", profileName);
    }

    public void setProfileName(String value) {
        this.prefsEditor.putString("ProfileName", value).apply();
    }

    public int getProfileId() {
        return this.prefs.getInt("profile_id", 0);
    }

    public void setProfileId(int value) {
        this.prefsEditor.putInt("profile_id", value).apply();
    }

    public int getApkSortType() {
        return this.prefs.getInt("apk_sort_type", 0);
    }

    public void setApkSortType(int value) {
        this.prefsEditor.putInt("apk_sort_type", value).apply();
    }

    public int getAppSortType() {
        return this.prefs.getInt("app_sort_type", 0);
    }

    public void setAppSortType(int value) {
        this.prefsEditor.putInt("app_sort_type", value).apply();
    }

    public int getDeviceSortType() {
        return this.prefs.getInt("device_sort_type", 0);
    }

    public void setDeviceSortType(int value) {
        this.prefsEditor.putInt("device_sort_type", value).apply();
    }

    public int getMusicSortType() {
        // Music, picture and video sort types default to 5, the other sort types to 0.
        return this.prefs.getInt("music_sort_type", 5);
    }

    public void setMusicSortType(int value) {
        this.prefsEditor.putInt("music_sort_type", value).apply();
    }

    public int getPicsSortType() {
        return this.prefs.getInt("pics_sort_type", 5);
    }

    public void setPicsSortType(int value) {
        this.prefsEditor.putInt("pics_sort_type", value).apply();
    }

    public int getVideoSortType() {
        return this.prefs.getInt("video_sort_type", 5);
    }

    public void setVideoSortType(int value) {
        this.prefsEditor.putInt("video_sort_type", value).apply();
    }

    public long getTodayAdClickTime() {
        return this.prefs.getLong("today_ad_click_time", 0L);
    }

    public void setTodayAdClickTime(long value) {
        this.prefsEditor.putLong("today_ad_click_time", value).apply();
    }

    public int getTodayAdClicks() {
        return this.prefs.getInt("today_ad_clicks", 0);
    }

    public void setTodayAdClicks(int value) {
        this.prefsEditor.putInt("today_ad_clicks", value).apply();
    }

    /**
     * If the stored click time is today the count goes up by one; otherwise the click time becomes
     * now and the count restarts at 1. Only the same-day branch reports to analytics.
     */
    public void incrementAdClicks() {
        int todayAdClicks = getTodayAdClicks();
        long current = Calendar.getInstance().getTimeInMillis();
        long todayAdClickTime = getTodayAdClickTime();
        // Same-day clicks leave the stored click time alone, so it keeps the first click or reset
        // time of the day.
        if (isSameDay(current, todayAdClickTime)) {
            todayAdClicks++;
            DebugLog.logErrorWithTag("AdClick", "setTodayAdClicks=" + todayAdClicks);
            setTodayAdClicks(todayAdClicks);
            // Analytics hears only when the count hits exactly the cap, 20 or 50; with cap 10 that
            // is the 10th, 20th and 50th click of the day. If the cap is itself 20 or 50, the
            // first branch takes that value and it is logged once.
            if (todayAdClicks == maxAdClicksPerDay) {
                AnalyticsTracker.getInstance(this.context).logAdClicks(todayAdClicks);
            } else if (todayAdClicks == 20) {
                AnalyticsTracker.getInstance(this.context).logAdClicks(todayAdClicks);
            } else if (todayAdClicks == 50) {
                AnalyticsTracker.getInstance(this.context).logAdClicks(todayAdClicks);
            }

        } else {
            setTodayAdClickTime(current);
            setTodayAdClicks(1);
        }
    }

    /**
     * Purchasers never get an interstitial. For others, the first check on a new day logs the
     * previous count if it stayed under the cap, resets the count to 0 with today's time and
     * returns true; on the same day it returns true while clicks are under the cap. With cap 10, 9
     * clicks yesterday are logged and cleared, then ads show until today's 10th click.
     */
    public boolean shouldShowInterstitial() {
        if (!isPurchased()) {
            long current = Calendar.getInstance().getTimeInMillis();
            int todayAdClicks = getTodayAdClicks();
            long todayAdClickTime = getTodayAdClickTime();
            if (!isSameDay(current, todayAdClickTime)) {
                if (todayAdClicks < maxAdClicksPerDay) {
                    AnalyticsTracker.getInstance(this.context).logAdClicks(todayAdClicks);
                }
                setTodayAdClickTime(current);
                setTodayAdClicks(0);
                return true;
            }
            return todayAdClicks < maxAdClicksPerDay;
        }
        return false;
    }

    public boolean isPurchased() {
        // VIP status is read from BillingManager on every call; nothing is cached here.
        boolean isAvailable = BillingManager.INSTANCE.isVipAvailable();
        return isAvailable;
    }
}
