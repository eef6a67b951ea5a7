/*
 * Started service that exports the base APK of one installed app, named in the "packageName"
 * extra, into the document folder returned by FileUtils. The work runs on a new thread, which
 * stops the service when it ends. exportApk names the copy after the app label and version,
 * deletes an older file named after the package, skips the copy when a file of the new name
 * exists, and drops one earlier backup when the preference's backup limit would be exceeded.
 * When a copy is made and the "notify" setting is on, it posts a notification naming the app.
 */
package com.lanlera.shareapps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import app.settings.AppSettings;

import java.io.File;
import java.util.List;

import app.share.AppUtils;
import app.share.FileUtils;

public class MainService extends Service {
    private Context appContext;
    private AppSettings prefs;

    /**
     * Binding is not supported; clients can only start the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        prefs = AppSettings.getInstance(getApplicationContext());

    }

    /**
     * Without a packageName extra nothing is exported. The export reads the package manager and
     * writes to storage, hence the separate thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("packageName")) {
            final String packageName = intent.getStringExtra("packageName");
            new Thread() {
                @Override
                public void run() {
                    DocumentFile dir = FileUtils.getBackupDocument();
                    // The result only decides whether the notification block below runs.
                    boolean result = exportApk(appContext, packageName, dir);

                    if (result && prefs.isAppAutoBackupNotify()) {
                        try {
                            PackageManager pm = appContext.getPackageManager();
                            PackageInfo pi = pm.getPackageInfo(packageName, 0);
                            String appName = pi.applicationInfo.loadLabel(pm).toString();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                appContext.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                                        "app_backup", getString(R.string.app_backups), NotificationManager.IMPORTANCE_LOW));
                            }
                            NotificationManagerCompat.from(appContext).notify(packageName.hashCode(),
                                    new NotificationCompat.Builder(appContext, "app_backup")
                                            .setContentTitle(getString(R.string.app_backed_up, appName))
                                            .setSmallIcon(R.drawable.ic_stat_ic_notification).setAutoCancel(true).build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Called once the export attempt finishes, whatever its outcome.
                    stopSelf();
                }
            }.start();
        }
        return START_STICKY;
    }

    /**
     * Returns true only when a new file was created and the copy succeeded; a null folder, an
     * existing file of the same name or any exception yields false.
     */
    private boolean exportApk(Context context, String packageName, DocumentFile exportDir) {
        boolean copied = false;
        if (exportDir == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(packageName, 0);
            String version = pi.versionName;
            String appName = pi.applicationInfo.loadLabel(pm).toString();

            // Slashes would act as path separators, so they become spaces: label "A/B" with
            // version "1.0" gives "A B_1.0.apk".
            String filename = appName.replaceAll("/", " ") + "_" + version.replaceAll("/", " ") + ".apk";
            // A file named after the package plus ".apk" is deleted before the new export is
            // written.
            DocumentFile oldFile = exportDir.findFile(packageName + ".apk");
            if (oldFile != null) {
                oldFile.delete();
            }
            DocumentFile apkFile = exportDir.findFile(filename);
            if (apkFile == null) {
                try {
                    int maxBackups = prefs.getMaxBackupFilesApk();
                    List<AppUtils.ApkInfo> list = null;
                    // Earlier backups with the same label prefix are listed before the new file is
                    // created, so the list never includes the new copy.
                    if (maxBackups > 0) {
                        list = AppUtils.listApksWithPrefix(appContext, appName.replaceAll("/", " ") + "_");
                    }

                    // The display name is passed without ".apk", and the MIME type marks the file
                    // as an APK.
                    DocumentFile newApkFile = exportDir.createFile("application/vnd.android.package-archive", filename.replace(".apk", ""));
                    if (newApkFile != null && newApkFile.exists()) {
                        File apkSource = new File(pi.applicationInfo.publicSourceDir);
                        copied = AppUtils.copyUriToFile(context, Uri.fromFile(apkSource), newApkFile);
                        // keep at most maxBackups backups by dropping the oldest listed ones
                        if (copied && maxBackups > 0) {
                            // The list is sorted oldest first. With a limit of 3 and 3 earlier
                            // backups listed, the new copy makes 4, so one listed file is removed,
                            // leaving 3; with 5 listed, three are removed.
                            for (int i = 0; i <= list.size() - maxBackups; i++) {
                                list.get(i).file.delete();
                            }
                        }

                        return copied;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copied;
    }
}
