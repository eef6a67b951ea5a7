/*
 * Gives subclasses a common base: onCreate stores the application context and the AppSettings and
 * InterstitialCache instances, each setContentView call pads the new layout for window insets, and
 * permission requests run from ensurePermission through onRequestPermissionsResult to
 * onPermissionGranted. The permission being asked for is held in pendingPermission, which both the
 * result callback and the settings dialog read. fetchRemoteConfig copies fetched values into the
 * ad unit IDs, the static AppSettings fields and the stored blacklist flag. PendingShareData is a
 * process-wide holder for two lists handed between screens, and each slot is emptied when taken.
 */
package com.lanlera.shareapps;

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

import androidx.activity.OnBackPressedCallback;
import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.settings.AppSettings;

import app.ads.InterstitialCache;

import app.share.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.NEARBY_WIFI_DEVICES;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public abstract class BaseAdActivity extends AppCompatActivity {
    /**
     * Application context rather than this activity, assigned in onCreate and null before that;
     * every getInstance call and permission check in this class uses it.
     */
    protected Context context;
    protected InterstitialCache adManager;
    protected AppSettings preferences;
    protected boolean isActive = false;
    /**
     * Initial ad unit IDs; a successful fetchRemoteConfig replaces all of them, and getBannerId
     * returns whatever bannerId holds at the time of the call.
     */
    protected String bannerId = "YOUR_BANNER_AD_UNIT_ID";
    protected String bannerId2 = "YOUR_BANNER_AD_UNIT_ID_2";
    protected String bannerId3 = "YOUR_BANNER_AD_UNIT_ID_3";
    protected String interstitialId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    protected String nativeAdId;
    /**
     * Last permission passed to ensurePermission or hasPermission. Only one is kept, so a later
     * call made before a request's result arrives changes which permission the result and the
     * dialog refer to.
     */
    private String pendingPermission;

    private void enableEdgeToEdge() {
        EdgeToEdge.enable(this);
    }

    /**
     * Parses the 'gaid_black_list' value as a JSON object and compares its 'gaids' string with the
     * GAID from AppSettings. An empty value, invalid JSON, a missing 'gaids' key (getString throws
     * JSONException), an empty list or an empty local GAID all yield false.
     */
    private boolean isGaidBlacklisted(FirebaseRemoteConfig config) {
        String blackList = config.getString("gaid_black_list");
        DebugLog.logWithTag("updateRemoteConfig", "blackList= " + blackList);
        boolean result = false;
        if (!TextUtils.isEmpty(blackList)) {
            String localGAID;
            try {
                JSONObject object = new JSONObject(blackList);
                String gaids = object.getString("gaids");
                localGAID = AppSettings.getInstance(context).getGaId();
                DebugLog.logWithTag("updateRemoteConfig", "gaids= " + gaids);
                DebugLog.logWithTag("updateRemoteConfig", "localGAID= " + localGAID);
                // This is a substring test on the whole 'gaids' string, so with gaids "abc,def" a
                // local id "def" matches, and so would "bc".
                result = !TextUtils.isEmpty(gaids) && !TextUtils.isEmpty(localGAID) && gaids.contains(localGAID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableEdgeToEdge();
        // Must stay before the two getInstance calls, which both receive this context.
        this.context = getApplicationContext();
        this.isActive = true;
        preferences = AppSettings.getInstance(context);
        adManager = InterstitialCache.getInstance(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.isActive = false;
    }

    /**
     * Clears and hides the container only when canShowAds is false; when ads are allowed, or the
     * container is null, nothing changes, so callers may call it unconditionally.
     */
    protected void removeAdContainer(ViewGroup adContainerView) {
        if (!MainApplication.getAdHelper().canShowAds()) {
            if (adContainerView != null) {
                adContainerView.removeAllViews();
                adContainerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ensure a runtime permission is granted before executing a protected action.
     *
     * <p>If the permission is already granted, the method returns {@code true}.
     * Otherwise, it requests the permission from the user and returns {@code false}.
     *
     * @param permission the runtime permission required for the action.
     * @return {@code true} if the permission is granted, {@code false} if the request is pending.
     */
    public boolean ensurePermission(String permission) {
        // Recorded before the check, so onRequestPermissionsResult and showPermissionRationale
        // know which permission this request was for.
        this.pendingPermission = permission;

        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.

            requestPermissions(new String[]{permission}, 0);

            // False means a request with code 0 is outstanding; if the user grants it,
            // onRequestPermissionsResult calls onPermissionGranted.
            return false;
        }

        return true;
    }

    /**
     * Checks without asking the user, but still overwrites pendingPermission, so a dialog shown
     * later picks the message for this permission.
     */
    public boolean hasPermission(String permission) {
        this.pendingPermission = permission;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called when a required permission has been granted successfully.
     *
     * @param permission the permission that was granted
     */
    protected void onPermissionGranted(String permission) {
        // Default implementation does nothing.
    }

    /**
     * Registers a back callback. When {@code callback} returns {@code false},
     * the back press is passed on to the default handling.
     *
     * @param callback returns {@code true} when it handled the back press
     */
    protected void registerBackCallback(BooleanSupplier callback) {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When the supplier returns false, this callback is disabled around the dispatcher
                // call so it does not receive that same press again, then re-enabled so later
                // presses still reach the supplier.
                if (!callback.getAsBoolean()) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    /**
     * Unlike registerBackCallback, the action handles every back press itself, and nothing is
     * passed on to default handling.
     */
    protected void registerBackHandler(Runnable action) {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                action.run();
            }
        });
    }

    /**
     * Picks what to ask for by API level: 33 and above returns true with no request, 30 to 32 asks
     * for READ_EXTERNAL_STORAGE, and below 30 asks for WRITE_EXTERNAL_STORAGE. On API 31 without
     * the grant, for example, it returns false, and onPermissionGranted follows only if the user
     * grants it.
     */
    protected boolean ensureStoragePermission() {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean hasPermission;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission = true;
        } else if (sdkInt >= Build.VERSION_CODES.R) {
            hasPermission = ensurePermission(READ_EXTERNAL_STORAGE);
        } else {
            hasPermission = ensurePermission(WRITE_EXTERNAL_STORAGE);
        }
        return hasPermission;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an external-storage-manager state that is set, on API 30 and above, counts as a
        // grant, and it is reported as WRITE_EXTERNAL_STORAGE; a refusal or an older API does
        // nothing here.
        if (requestCode == 4768) {
            // Returning from the "All Files Access" permission page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    // Permission granted.
                    onPermissionGranted(WRITE_EXTERNAL_STORAGE);
                }
            }
        }
    }

    /**
     * A shared holder for two lists handed from one screen to another.
     * Each take method returns its list and clears the slot.
     */
    public enum PendingShareData {
        /**
         * The single constant carries both slots and every static method goes through it, so all
         * callers in the process share the same two lists, passed by reference without copying.
         */
        INSTANCE;

        private ArrayList firstList;
        private ArrayList secondList;

        /**
         * Hands the list over once: a second call without a new setFirstList returns null.
         */
        public static ArrayList takeFirstList() {
            ArrayList list = INSTANCE.firstList;
            INSTANCE.firstList = null;
            return list;
        }

        public static ArrayList takeSecondList() {
            ArrayList list = INSTANCE.secondList;
            INSTANCE.secondList = null;
            return list;
        }

        /**
         * Reads the size without taking the list, and gives 0 when the slot is empty.
         */
        public static int getSecondSize() {
            return INSTANCE.secondList != null ? INSTANCE.secondList.size() : 0;
        }

        public static boolean hasFirstList() {
            return INSTANCE.firstList != null;
        }

        public static void setFirstList(ArrayList list) {
            INSTANCE.firstList = list;
        }

        public static void setSecondList(ArrayList list) {
            INSTANCE.secondList = list;
        }
    }

    // Depth-first search for the first AppBarLayout in the view tree.
    private View findAppBarLayout(View root) {
        // A match is returned before its children are searched, and children are walked in index
        // order, so the first AppBarLayout in a depth-first pre-order walk wins; the result is
        // null when there is none.
        if (root instanceof AppBarLayout) return root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = findAppBarLayout(vg.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    // Offset content, app bar and footer so edge-to-edge content does not draw under the system bars.
    private void applyWindowInsets() {
        ViewGroup contentParent = findViewById(android.R.id.content);
        // Returns without registering anything when no content view is attached, which is why each
        // setContentView override calls this only after super has set the layout.
        if (contentParent == null || contentParent.getChildCount() == 0) return;
        View root = contentParent.getChildAt(0);
        View scrollContent = root.findViewById(R.id.scroll_content);
        // Insets go to the child with id scroll_content when the layout has one, and otherwise to
        // the root view itself.
        View scrollTarget = scrollContent != null ? scrollContent : root;
        // Base paddings are captured once, before any inset is applied, and the listener reuses
        // them, so repeated inset passes add to the same base instead of stacking: a top padding
        // of 8 with a top inset of 24 becomes 32 on every pass, not 56 and then 80.
        Padding scrollPadding = Padding.fromView(scrollTarget);

        // appBar and footer may be null; fromView then returns zeros and applyInsets skips those
        // views.
        View appBar = findAppBarLayout(root);
        Padding appBarPadding = Padding.fromView(appBar);
        View footer = root.findViewById(R.id.footer);
        Padding footerPadding = Padding.fromView(footer);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> applyInsets(appBar, scrollTarget, scrollPadding, appBarPadding, footer, footerPadding, v, windowInsets));
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Adds the inset values to the captured bases and returns the insets it was given. The scroll
     * target's top gains the top inset only when no app bar was found, and otherwise the app bar gains
     * it, so that amount is applied only once. With a base top of 16 and a top inset of 24, the
     * scroll target gets 40 without an app bar, or stays at 16 while the app bar's top becomes its
     * own base plus 24.
     */
    private WindowInsetsCompat applyInsets(View appBar, View scrollContent, Padding scrollPadding,
                             Padding appBarPadding, View footer, Padding footerPadding,
                             View v, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        boolean hasAppBar = appBar != null;
        WindowCompat.getInsetsController(getWindow(), v).setAppearanceLightStatusBars(!hasAppBar);
        WindowCompat.getInsetsController(getWindow(), v).setAppearanceLightNavigationBars(true);
        // scrollContent: add system inset on top of existing padding; when appBar present let it handle the status bar, do not double-apply
        scrollContent.setPadding(
                scrollPadding.left + insets.left,
                scrollPadding.top + (hasAppBar ? 0 : insets.top),
                scrollPadding.right + insets.right,
                scrollPadding.bottom + insets.bottom);
        // appBar: same — add system inset on top of existing padding (handles status bar itself)
        if (appBar != null) {
            appBar.setPadding(appBarPadding.left, appBarPadding.top + insets.top,
                    appBarPadding.right, appBarPadding.bottom);
        }
        // footer: add the bottom system inset to its existing bottom padding; the top inset belongs to
        // the app bar or the scroll target
        if (footer != null) {
            footer.setPadding(footerPadding.left, footerPadding.top,
                    footerPadding.right, footerPadding.bottom + insets.bottom);
        }
        return windowInsets;
    }

    /**
     * All three setContentView variants reapply insets after the layout is set, and each call
     * registers a listener on the new root with paddings captured from the fresh layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applyWindowInsets();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyWindowInsets();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applyWindowInsets();
    }

    /**
     * Immutable snapshot of a view's four padding values; fromView gives all zeros for a null
     * view, so callers need no null check.
     */
    private static class Padding {
        final int left, top, right, bottom;

        private Padding(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        static Padding fromView(View v) {
            if (v == null) return new Padding(0, 0, 0, 0);
            return new Padding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), v.getPaddingBottom());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only request code 0, the one ensurePermission uses, is handled; any other code gets
            // just the super call.
            case 0: {
                // Only grantResults[0] is read, which matches the one-permission requests that
                // ensurePermission makes, and a grant is reported with pendingPermission rather
                // than permissions[0]. After a denial, the settings dialog appears only when the
                // rationale check on pendingPermission returns false, and a null pendingPermission
                // skips it.
                if (permissions != null && permissions.length > 0) {
                    // If request is cancelled, the result arrays are empty.

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //permission granted
                        onPermissionGranted(pendingPermission);
                    } else if (pendingPermission != null) {
                        // permission denied

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermission)) {
                            // No rationale to show: send the user to the app settings.
                            showPermissionRationale();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Picks a string resource for the builder from pendingPermission: location, nearby Wi-Fi
     * devices, read or write storage, media images or video, media audio and notifications each
     * have one, and any other or null permission passes none. The ok button's listener opens the
     * app settings, and the cancel button gets a null listener.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (pendingPermission != null && pendingPermission.equals(ACCESS_FINE_LOCATION)) {
            builder.setMessage(R.string.msg_need_location_permission);
        } else if (pendingPermission != null && pendingPermission.equals(NEARBY_WIFI_DEVICES)) {
            builder.setMessage(R.string.msg_need_nearby_wifi_devices_permission);
        } else if (pendingPermission != null && (pendingPermission.equals(READ_EXTERNAL_STORAGE) || pendingPermission.equals(WRITE_EXTERNAL_STORAGE))) {
            builder.setMessage(R.string.permission_explain_read_storage);
        } else if (pendingPermission != null && (pendingPermission.equals(Manifest.permission.READ_MEDIA_IMAGES) || pendingPermission.equals(Manifest.permission.READ_MEDIA_VIDEO))) {
            builder.setMessage(R.string.permission_explain_read_media_images);
        } else if (pendingPermission != null && pendingPermission.equals(Manifest.permission.READ_MEDIA_AUDIO)) {
            builder.setMessage(R.string.permission_explain_read_media_audio);
        } else if (pendingPermission != null && pendingPermission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
            builder.setMessage(R.string.permission_explain_post_notification);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int idx) {
                        openAppSettings();
                    }
                }
        );

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.create().show();
    }

    /**
     * Targets this package's details page in system settings through a package: URI; any
     * exception, such as no activity to handle the intent, is printed and the call returns
     * normally.
     */
    public void openAppSettings() {
        try {
            Intent settingIntent = new Intent();
            settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            settingIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(settingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the initial value before a successful fetch and the fetched one after it; loadBanner
     * reads it for each new banner.
     */
    public String getBannerId() {
        return bannerId;
    }

    /**
     * Called from onCreate, reading ads info from remote config
     */
    protected void fetchRemoteConfig() {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        config.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(1)) // 1 hour
                        .build());

        // 从 XML 配置文件加载默认值
        config.setDefaultsAsync(R.xml.remote_config_defaults);

        // Assigned here before the fetch and again in the listener, so the flag has a value even
        // if the fetch fails.
        AppSettings.applovinEnabled = config.getBoolean("is_applovin_enable");
        // 获取远程配置
        config.fetchAndActivate()
                .addOnCompleteListener(
                        this,
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                // The Activity overload of addOnCompleteListener ties the listener
                                // to this activity, so it is removed if the activity stops first.
                                // On failure nothing is changed and the ad IDs keep their previous
                                // values.
                                if (task.isSuccessful()) {
                                    // Only a true result recomputes and stores the blacklist flag;
                                    // a completed fetch that returns false still applies the other
                                    // values but leaves the stored flag as it was.
                                    boolean updated = (boolean) task.getResult();
                                    AppSettings.maxAdClicksPerDay = config.getLong("es_max_ad_clicks_daily");
                                    AppSettings.canUseApp = config.getBoolean("es_can_use_app");
                                    bannerId = config.getString("admob_banner_id");
                                    bannerId2 = config.getString("admob_banner_id2");
                                    bannerId3 = config.getString("admob_banner_id3");
                                    nativeAdId = config.getString("admob_native_id");
                                    interstitialId = config.getString("admob_interstitial_id");
                                    InterstitialCache.getInstance(context).setAdUnitId(interstitialId);
                                    AppSettings.applovinEnabled = config.getBoolean("is_applovin_enable");
                                    long vcode = config.getLong("es_vcode");
                                    AppSettings.getInstance(context).setLatestVersionCode(vcode);

                                    //blacklist
                                    if (updated) {
                                        AppSettings prefs = AppSettings.getInstance(context);
                                        boolean blackListed = isGaidBlacklisted(config);
                                        prefs.setGaidInBlacklist(blackListed);
                                    }
                                    DebugLog.logWithTag("updateRemoteConfig", "Config params updated: " + updated + " " + AppSettings.maxAdClicksPerDay + AppSettings.canUseApp);
                                } else {
                                    DebugLog.logWithTag("updateRemoteConfig", "Config fetchAndActivate false ");
                                }

                            }
                        });
    }
}
