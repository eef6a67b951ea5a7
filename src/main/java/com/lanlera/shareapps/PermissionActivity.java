/*
 * Base activity that handles runtime permissions, holds shared app objects and pulls ad and
 * feature settings from Firebase Remote Config. onCreate sets appContext, settings and
 * interstitial, which the other methods depend on, so subclasses must call through to it first. A
 * permission request remembers its permission in pendingPermission. The result callback then
 * either reports a grant through onPermissionGranted, which subclasses override, or, when the
 * system will not show a rationale, offers a dialog that leads to the app's settings page.
 * fetchRemoteConfig replaces the default ad unit IDs and writes limits and flags into AppSettings
 * when a fetch succeeds.
 */
package com.lanlera.shareapps;

import ads.InterstitialManager;
import app.settings.AppSettings;
import app.share.DebugLog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PermissionActivity extends AppCompatActivity {
    /**
     * Only one pending permission is remembered; a second request before the first result arrives
     * overwrites it, and the result handler reports this value rather than the permissions array.
     */
    private String pendingPermission;
    protected Context appContext;
    protected InterstitialManager interstitial;
    protected AppSettings settings;
    /**
     * Enum singleton that hands URI lists between screens without putting them in an Intent. The
     * take methods return a list and clear it, so each list is read once and a second take returns
     * null. Lists are raw ArrayList, so their element type is not checked.
     */
    public enum ShareDataHolder {
        INSTANCE; // Singleton instance

        private ArrayList uris;
        private ArrayList altUris;
        public static ArrayList takeUris() {
            ShareDataHolder holder = INSTANCE;
            ArrayList uris = holder.uris;
            holder.uris = null;
            return uris;
        }
        public static ArrayList takeAltUris() {
            ShareDataHolder holder = INSTANCE;
            ArrayList altUris = holder.altUris;
            holder.altUris = null;
            return altUris;
        }
        /**
         * Reads without clearing, and returns 0 when no list is set.
         */
        public static int getAltCount() {
            ArrayList altUris = INSTANCE.altUris;
            if (altUris != null)
                return altUris.size();
            return 0;
        }
        public static boolean hasUris() {
            return INSTANCE.uris != null;
        }
        public static void setUris(ArrayList uris) {
            INSTANCE.uris = uris;
        }

        public static void setAltUris(ArrayList altUris) {
            INSTANCE.altUris = altUris;
        }
    }
    /**
     * True from onCreate until onDestroy.
     */
    protected boolean created =  false;
    /**
     * Default ad unit IDs, used until a successful remote config fetch replaces them;
     * getBannerAdId returns the current bannerAdId.
     */
    protected String bannerAdId = "YOUR_ADMOB_BANNER_ID";
    protected String bannerAdId2 = "YOUR_ADMOB_BANNER_ID_2";
    protected String bannerAdId3 = "YOUR_ADMOB_BANNER_ID_3";
    protected String nativeAdId;
    protected String interstitialAdId = "YOUR_ADMOB_INTERSTITIAL_ID";

    /**
     * Parses the gaid_black_list value as JSON and looks for the device's ad ID in its gaids
     * string by substring match; for example, gaids "id1,id2" with local ID "id2" gives true. An
     * empty config value, a missing key, bad JSON or an empty local ID all give false.
     */
    private boolean isGaidBlackListed(FirebaseRemoteConfig remoteConfig) {
        String  blackList = remoteConfig.getString("gaid_black_list");
        DebugLog.logWithTag("updateRemoteConfig", "blackList= "+blackList);

        if(!TextUtils.isEmpty(blackList)) {
            try {
                JSONObject jsonObject = new JSONObject(blackList);
                String  gaids = jsonObject.getString("gaids");
                String  localGAID = AppSettings.getInstance(appContext).getGaId();
                DebugLog.logWithTag("updateRemoteConfig", "gaids= "+gaids);
                DebugLog.logWithTag("updateRemoteConfig", "localGAID= "+localGAID);

                if(!TextUtils.isEmpty(gaids) && !TextUtils.isEmpty(localGAID))
                    return gaids.contains(localGAID);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Requests the permission if it has not been granted yet.
     *
     * @return true if the permission is already granted, false if a request was started.
     */
    public boolean requestPermissionIfNeeded(final String permission) {
        pendingPermission = permission;
        // Requests use code 0, which onRequestPermissionsResult checks for.
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, 0);
            return false;
        }
        return true;
    }

    private void showPermissionRationale() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Picks the message for the pending permission; any other permission shows the dialog with
        // no message.
        if(pendingPermission != null && pendingPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
            dialog.setMessage(R.string.enable_location_setting);
        else if(pendingPermission != null && pendingPermission.equals(Manifest.permission.NEARBY_WIFI_DEVICES))
            dialog.setMessage(R.string.enable_nearby_setting);
        else if(pendingPermission != null && (pendingPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || pendingPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
            dialog.setMessage(R.string.read_external_storage_denied);
        else if(pendingPermission != null && (pendingPermission.equals(Manifest.permission.READ_MEDIA_IMAGES) || pendingPermission.equals(Manifest.permission.READ_MEDIA_VIDEO)))
            dialog.setMessage(R.string.manage_external_storage_denied);
        else if(pendingPermission != null && (pendingPermission.equals(Manifest.permission.READ_MEDIA_AUDIO)))
            dialog.setMessage(R.string.audio_permission_denied);
        else if(pendingPermission != null && (pendingPermission.equals(Manifest.permission.POST_NOTIFICATIONS)))
            dialog.setMessage(R.string.need_notification_permission);
        // OK opens the app's system settings so the user can grant the permission there.
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.create().show();
    }

    public void openAppSettings() {
        try
        {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The package URI makes the settings screen open on this app's details page; a failure
            // to start it is printed and ignored.
            i.setData(Uri.parse("package:" + getPackageName()));

            startActivity(i);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults is checked, which matches the single permission
        // that requestPermissionIfNeeded asks for.
        if (requestCode == 0 &&
                permissions != null && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(pendingPermission);
            }else{
                // We do not have the permission..
                if (pendingPermission != null && !ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermission)) {
                    // After a denial, the dialog appears only when the system reports that no
                    // rationale should be shown, so it points the user to settings instead of
                    // asking again.
                    showPermissionRationale();
                }
            }
        }
    }

    /**
     * Empty hook; subclasses override it to continue work that needed the permission.
     */
    protected void onPermissionGranted(String permission) {

    }

    /**
     * Empties and hides the container when AppSettings says ads should not show; a null container
     * is skipped.
     */
    protected void hideAdIfDisabled(ViewGroup adContainer) {
        boolean shouldShowAds = AppSettings.getInstance(appContext).shouldShowInterstitial();
        if(!shouldShowAds && adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    protected void fetchRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetches are throttled to at most one per 3600 seconds, an hour; calls in between get the
        // cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Read before the fetch, so the flag takes its value from the config active at this point;
        // it is read again once the fetch succeeds.
        AppSettings.trackingEnabled = remoteConfig.getBoolean("is_applovin_enable");
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // On success the values are read whether or not new ones were activated; only the
                // blacklist check waits for updated to be true.
                if (task.isSuccessful()) {
                    boolean updated = task.getResult();
                    AppSettings.maxAdClicksPerDay = remoteConfig.getLong("es_max_ad_clicks_daily");
                    AppSettings.gaidBlacklistEnabled = remoteConfig.getBoolean("es_can_use_app");
                    bannerAdId = remoteConfig.getString("admob_banner_id");
                    bannerAdId2 = remoteConfig.getString("admob_banner_id2");
                    bannerAdId3 = remoteConfig.getString("admob_banner_id3");
                    nativeAdId = remoteConfig.getString("admob_native_id");
                    interstitialAdId = remoteConfig.getString("admob_interstitial_id");
                    // Passes the interstitial unit ID to InterstitialManager so later interstitial
                    // loads use it.
                    InterstitialManager.getInstance(appContext).setAdUnitId(interstitialAdId);
                    AppSettings.trackingEnabled = remoteConfig.getBoolean("is_applovin_enable");
                    long latestVersionCode = remoteConfig.getLong("es_vcode");
                    AppSettings.getInstance(appContext).setLatestVersionCode(latestVersionCode);
                    if (updated) {
                        AppSettings.getInstance(appContext).setGaidInBlacklist(isGaidBlackListed(remoteConfig));
                    }
                    DebugLog.logWithTag("updateRemoteConfig", "Config params updated: " + updated+ " "+AppSettings.maxAdClicksPerDay+AppSettings.gaidBlacklistEnabled);
                } else {
                    DebugLog.logWithTag("updateRemoteConfig", "Config fetchAndActivate false ");
                }
            }
        });
    }

    /**
     * Returns true when no request is needed. From API 33 no storage permission is asked; API 30
     * to 32 asks for READ_EXTERNAL_STORAGE, and older versions ask for WRITE_EXTERNAL_STORAGE. A
     * false return means a request has started and a grant arrives later through
     * onPermissionGranted.
     */
    protected boolean requestStoragePermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  {
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            return requestPermissionIfNeeded(permission);
        }else {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            return requestPermissionIfNeeded(permission);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles an activity started with code 4768; from API 30, granted all-files access is
        // reported as WRITE_EXTERNAL_STORAGE.
        if (requestCode == 4768) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                onPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }
    public String getBannerAdId() {
        return bannerAdId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Makes sure the window decor is installed before the activity is created.
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        created = true;

        // settings and interstitial are only available after this point, so subclasses must call
        // super.onCreate before using them.
        settings = AppSettings.getInstance(appContext);
        interstitial = InterstitialManager.getInstance(appContext);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        created = false;
    }
}
