/*
 * Starts the FTP server screen and idles the main looper so the banner's load callback runs. It
 * then checks that a "Banner load failed" entry was logged under ShareAppsAds and that the ad
 * container holds no child and is GONE.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanlera.shareapps.swiftp.gui.FTPServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerNoFillTest {
    @Test
    public void bannerWithNoFillLeavesTheContainerEmptyAndHidden() {
        FTPServerActivity activity = Robolectric.buildActivity(FTPServerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup container = activity.findViewById(R.id.nativeExpressAdContainer);
        assertTrue(ShadowLog.getLogsForTag("ShareAppsAds").stream()
                .anyMatch(log -> log.msg.startsWith("Banner load failed")));
        // After a failed load, no ad view may be added and the empty container must not take up
        // space.
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }
}
