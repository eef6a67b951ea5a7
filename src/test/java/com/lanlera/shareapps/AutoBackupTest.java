/*
 * A Robolectric test of auto-backup after an install. A PACKAGE_ADDED broadcast must start
 * MainService for the package, which copies the package's source file into the backup folder as
 * Label_1.0.apk. backUp sends the broadcast and runs the started service until it stops itself,
 * then returns the copy's bytes and deletes it. The test checks the copy with the notify setting
 * unset and then on, then turns auto-backup off and expects no service start.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import app.settings.AppSettings;
import app.share.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installedAppIsBackedUpAndNotifiedAsSetUnlessAutoBackupIsOff() throws Exception {
        // AppSettings keeps the preferences of the test that first asked for it; this test has its own.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        // Any bytes will do, since the copy is compared with them byte for byte.
        byte[] bytes = {'P', 'K', 3, 4, 'a', 'p', 'k'};
        File apk = tmp.newFile("base.apk");
        Files.write(apk.toPath(), bytes);
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.label";
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Label";
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // The backup is named from the label and the versionName set above, joined by an
        // underscore.
        File copy = new File(FileUtils.getBackupDirPath(), "Label_1.0.apk");
        // Removes a copy left by an earlier run, so a stale file cannot pass the check.
        copy.delete();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.label"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        assertArrayEquals(bytes, backUp(app, added, copy));
        // With app_auto_backup_notify unset, no notification is posted.
        assertEquals(0, shadowOf(notifications).size());

        // commit writes at once, so the service started next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_auto_backup_notify", true).commit();
        assertArrayEquals(bytes, backUp(app, added, copy));
        assertEquals(1, shadowOf(notifications).size());
        // The title is the label, Label, followed by the words backed up.
        assertEquals("Label backed up", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // With auto-backup off the receiver starts nothing, so getNextStartedService returns null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_auto_backup", false).commit();
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Sends PACKAGE_ADDED, runs the service that it starts and returns the backup's bytes. */
    private byte[] backUp(Application app, Intent added, File copy) throws Exception {
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("org.example.label", started.getStringExtra("packageName"));
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        // Waits up to 250 rounds of 20 ms for the service to stop itself before the copy is read.
        for (int i = 0; i < 250 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        byte[] copied = Files.readAllBytes(copy.toPath());
        // Deleted so that the next call has to make a fresh copy.
        copy.delete();
        return copied;
    }
}
