/*
 * Back-press step of the home screen: asks for the runtime permissions still listed, and when none
 * is left, leaves the screen, first through an interstitial for users who see ads.
 */
package permissions;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.List;

import app.ads.InterstitialCache;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static void request(Activity activity, boolean showAds, List<String> permissions) {
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 0);
        } else if (showAds) {
            InterstitialCache.getInstance(activity).show(activity, activity::finish);
        } else {
            activity.finish();
        }
    }
}
