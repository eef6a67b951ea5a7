/*
 * Builds a two-entry .apks archive, opens InstallApksActivity on it, and counts sessions created
 * on the package installer through a session callback. The test passes when both entries go into a
 * single session and the activity finishes after the install.
 */
package com.lanlera.shareapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstallApksActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bundleIsWrittenToOneSessionAndFinishesOnSuccess() throws Exception {
        // The byte contents of the entries are arbitrary; only the entry names and their count
        // matter here.
        File apks = folder.newFile("Demo_1.0.apks");
        // try-with-resources closes the stream, which finishes the archive before the activity
        // reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apks))) {
            zip.putNextEntry(new ZipEntry("base.apk"));
            zip.write(new byte[]{1, 2, 3});
            zip.putNextEntry(new ZipEntry("split_config.en.apk"));
            zip.write(new byte[]{4, 5});
        }
        // The shadow installer commits at once and reports success through the status receiver.
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        List<Integer> created = new ArrayList<>();
        // The handler delivers callbacks on the main looper, which the wait loop idles; only
        // onCreated records anything.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) { created.add(sessionId); }
            @Override public void onBadgingChanged(int sessionId) { }
            @Override public void onActiveChanged(int sessionId, boolean active) { }
            @Override public void onProgressChanged(int sessionId, float progress) { }
            @Override public void onFinished(int sessionId, boolean success) { }
        }, new Handler(Looper.getMainLooper()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallApksActivity.class)
                .setData(Uri.fromFile(apks)).putExtra("name", "Demo");
        InstallApksActivity activity = Robolectric.buildActivity(InstallApksActivity.class, intent).setup().get();
        // Waits up to 500 rounds of 20 ms, about ten seconds.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One entry in the list means both entries went into a single session.
        assertEquals(1, created.size());
        assertTrue(activity.isFinishing());
    }
}
