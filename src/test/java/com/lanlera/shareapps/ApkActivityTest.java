/*
 * Robolectric tests of the APK screens. ApkActivity must list an archive copied into the backup
 * folder. AppUtils.installApk must open an APK on a removable volume with ACTION_VIEW by its file
 * path. An ApkActivityFragment removed while it scans must still dismiss its progress dialog.
 * Polling loops idle the main looper between 20 ms sleeps, for about 5 s at most, while they wait
 * for work that ends off the main thread.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import app.share.AppUtils;
import app.share.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ApkActivityTest {
    @Test
    public void listsTheApkArchivesInTheBackupFolder() throws Exception {
        File backup = new File(FileUtils.getBackupDirPath());
        backup.mkdirs();
        // A real APK archive that every machine building this app has (Debian's android-framework-res).
        File apk = new File(backup, "Framework_1.0.apk");
        Files.copy(new File("/usr/share/android-framework-res/framework-res.apk").toPath(), apk.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        ApkActivity activity = Robolectric.buildActivity(ApkActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Waits until the adapter exists and lists something; the count is asserted after cleanup.
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int listed = list.getAdapter().getCount();
        // The copy is deleted before the assertion, so it is removed even when the count is wrong.
        apk.delete();
        assertEquals(1, listed);
    }

    /** An apk on an SD card goes to the installer by its path on that card. */
    @Test
    public void apkOnAnSdCardOpensInTheInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        // The document id names volume 1234-5678 and the path Download/Maps_1.0.apk on it; the
        // expected path joins both under storage.
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "1234-5678:Download/Maps_1.0.apk");
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Collections.singletonList(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
        name.setResults(new Object[][]{{"Maps_1.0.apk"}});
        // The resolver answers a query on this URI with the display name Maps_1.0.apk.
        shadowOf(app.getContentResolver()).setCursor(document, name);

        AppUtils.installApk(app, DocumentFile.fromSingleUri(app, document), null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("/root/storage/1234-5678/Download/Maps_1.0.apk", install.getData().getPath());
    }

    /** A list removed from its screen while it scans still closes the scan's progress dialog. */
    @Test
    public void removedListClosesItsProgressDialog() throws Exception {
        ApkActivity activity = Robolectric.buildActivity(ApkActivity.class).setup().get();
        ApkActivityFragment fragment = new ApkActivityFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Adding the fragment opened its scan's progress dialog, which is the latest dialog shown.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // After the fragment is gone, the loop waits for the dialog to close, for up to about 5 s.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        for (int i = 0; i < 250 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }
}
