/*
 * Keeps a static reference to the application so static getters can reach the ad helper and
 * application context from anywhere. onCreate sets that reference, loads the ad preferences,
 * resets per-version prompt counters after an app update, and below Android 11 registers two
 * in-process receivers for FTP server control and status broadcasts; on every version it registers
 * the auto-backup receiver for newly installed apps. The static getters work only after onCreate
 * has run.
 */
package com.lanlera.shareapps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanlera.billing.BillingActivity;
import com.lanlera.shareapps.swiftp.gui.FsNotification;

import app.core.BaseApplication;

import app.settings.AppSettings;

import java.io.IOException;

import ftp.FtpIntentReceiver;
import receiver.AppInstallReceiver;

public class MainApplication extends BaseApplication {
    private static MainApplication instance;
    private AppSettings prefs;
    private AdHelper adHelper;
    private FtpIntentReceiver ftpControlReceiver;
    private FsNotification ftpStatusReceiver;

    public static MainApplication getInstance() {
        return instance;
    }

    /** The "get VIP" entry shows only while the user has not upgraded. */
    public boolean isVipEntryEnabled() {
        return !prefs.isPurchased();
    }

    /** Opens the premium screen from the given activity. */
    public void openVipPage(ComponentActivity activity) {
        BillingActivity.Companion.start(activity, 0, null);
    }

    public static AdHelper getAdHelper() {
        return instance.adHelper;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Overrides the base tracking hook with an empty body, so page names passed here are dropped.
     */
    @Override
    public void track(String pageName) {
    }

    /**
     * Stores the advertising ID in the preferences, withholding it when limit ad tracking is on.
     * The Play services lookup blocks and must not run on the main thread; any of the three lookup
     * failures is logged and leaves the stored value unchanged.
     */
    void loadAdvertisingId() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainApplication.this);
            prefs.setGaId(adInfo.isLimitAdTrackingEnabled() ? "" : adInfo.getId());
        } catch (IOException e) {
            Log.w("ShareAppsAds", "Advertising ID unavailable", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.w("ShareAppsAds", "Advertising ID unavailable", e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.w("ShareAppsAds", "Advertising ID unavailable", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = AppSettings.getInstance(this);

        adHelper = new AdHelper(MainApplication.this);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Runs once per installed version: when the stored code differs, the open count and
            // prompt flag restart and the new code is saved, so later launches of the same version
            // skip this block.
            if (packageInfo.versionCode != prefs.getVersionCode()) {
                prefs.setEnterMainCount(0);
                prefs.setHasShowRate(false);
                prefs.setVersionCode(packageInfo.versionCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Below Android 11 the FTP server broadcasts are wired up through LocalBroadcastManager,
        // so only senders inside this process reach these receivers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ftpControlReceiver = new FtpIntentReceiver();
            IntentFilter controlFilter = new IntentFilter();
            controlFilter.addAction("com.lanlera.shareapps.swiftp.ACTION_START_FTPSERVER");
            controlFilter.addAction("com.lanlera.shareapps.swiftp.ACTION_STOP_FTPSERVER");
            LocalBroadcastManager.getInstance(this).registerReceiver(ftpControlReceiver, controlFilter);
            ftpStatusReceiver = new FsNotification();
            IntentFilter statusFilter = new IntentFilter();
            statusFilter.addAction("com.lanlera.shareapps.swiftp.FTPSERVER_STARTED");
            statusFilter.addAction("com.lanlera.shareapps.swiftp.FTPSERVER_STOPPED");
            LocalBroadcastManager.getInstance(this).registerReceiver(ftpStatusReceiver, statusFilter);
        }
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        registerReceiver(new AppInstallReceiver(), packageFilter);
    }
}
