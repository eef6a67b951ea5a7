package com.lanlera.shareapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstallApksActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bundleIsWrittenToOneSessionAndFinishesOnSuccess() throws Exception {
        File apks = folder.newFile("Demo_1.0.apks");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apks))) {
            zip.putNextEntry(new ZipEntry("base.apk"));
            zip.write(new byte[]{1, 2, 3});
            zip.putNextEntry(new ZipEntry("split_config.en.apk"));
            zip.write(new byte[]{4, 5});
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallApksActivity.class)
                .setData(Uri.fromFile(apks)).putExtra("name", "Demo");
        InstallApksActivity activity = Robolectric.buildActivity(InstallApksActivity.class, intent).setup().get();

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        ShadowPackageInstaller shadowInstaller = shadowOf(installer);
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        for (int i = 0; i < 500 && sessions.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            sessions = installer.getAllSessions();
        }
        assertEquals(1, sessions.size());
        // Wait for the commit of the background task, then report success through the installer.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                shadowInstaller.setSessionSucceeds(sessions.get(0).getSessionId());
            } catch (RuntimeException notCommittedYet) {
                Thread.sleep(20);
                continue;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}
