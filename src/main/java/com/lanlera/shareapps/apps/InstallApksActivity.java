/*
 * Installs an APK handed to the activity as a URI and reports the outcome. onCreate takes the URI
 * from the intent data or from EXTRA_STREAM, shows a display name, registers InstallResultReceiver
 * and then runs InstallApkTask. The task opens the URI's stream and passes it to
 * AppUtils.installFromStream, along with a PendingIntent aimed at this app's ACTION_INSTALL_COMMIT
 * broadcast. The receiver reads the PackageInstaller status from that broadcast and then launches
 * a confirmation screen, shows a toast or shows a dialog, finishing the activity in most branches.
 * apkUri and appContext are shared by the activity, the task and the receiver, and the receiver is
 * unregistered in onDestroy.
 */
package com.lanlera.shareapps.apps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanlera.shareapps.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.share.AppUtils;
import app.share.FileUtils;
import app.share.ThreadPoolTask;
import app.share.DebugLog;

public class InstallApksActivity extends AppCompatActivity {
    private Uri apkUri;
    private TextView messageView;
    private InstallResultReceiver resultReceiver;
    private Context appContext;

    /**
     * Derives a display name from the URI. A file URI gives the last path segment through
     * File.getName, and a content URI gives the DISPLAY_NAME column of the first row returned by
     * the content resolver. Any other scheme, an empty cursor or a missing column leaves the
     * result null, which onCreate treats as having no name to show.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("file")) {
            String path = uri.getPath();
            File file = new File(path);
            result = file.getName();
        } else if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null,
                    null, null);
            // The finally block closes the cursor even when reading the row throws.
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // getColumnIndex returns -1 when the provider does not expose DISPLAY_NAME, so
                    // in that case the read is skipped.
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Sends the install request and handles only its immediate outcome; the final result arrives
     * later through InstallResultReceiver.
     */
    private class InstallApkTask extends ThreadPoolTask {
        /**
         * Returns 0 once AppUtils.installFromStream returns without throwing, and -1 on any exception,
         * such as a URI that cannot be opened. The stream is closed on both paths.
         */
        protected Integer installInBackground(Void... voids) {
            InputStream in = null;
            try {
                in = appContext.getContentResolver().openInputStream(apkUri);
                // This action must match the one registered in registerInstallReceiver and checked
                // in onReceive, or the status broadcast is never handled.
                Intent intent = new Intent("com.android.packageinstaller.ACTION_INSTALL_COMMIT");
                // Limits the broadcast to this app's own package, so the status reaches receivers
                // inside it.
                intent.setPackage(getPackageName());
                // Request code 1889 identifies this PendingIntent. FLAG_MUTABLE lets the installer
                // add its status extras to the intent, and FLAG_UPDATE_CURRENT reuses an existing
                // matching PendingIntent with the new intent's extras.
                PendingIntent sender = PendingIntent.getBroadcast(
                        appContext, 1889, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                AppUtils.installFromStream(appContext, in, sender);
                in.close();
                in = null;
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return -1;
        }

        /**
         * Only the failure value -1 is acted on here, with a toast and finish. A result of 0
         * leaves the activity open to wait for the status broadcast.
         */
        protected void showInstallResult(Integer result) {
            super.onPostExecute(result);
            if (result == -1) {
                Toast.makeText(appContext, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        /**
         * Bridges ThreadPoolTask's raw Object signatures to the typed methods above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // execute() on the raw task hands over an Object[], which is not a Void[]; the task reads
            // no parameters.
            return installInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            showInstallResult((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Handles the install status broadcast. The status extra defaults to -999 when it is absent,
     * and that value falls through to the default branch as a failure.
     */
    public class InstallResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.android.packageinstaller.ACTION_INSTALL_COMMIT".equals(intent.getAction())) {
                return;
            }
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            DebugLog.logWithTag("ApkFragment", "APKInstallService status = " + status);
            switch (status) {
                // The installer needs the user to confirm. Its confirmation intent is launched
                // only when it resolves to an activity in a package that AppUtils.isSystemApp
                // accepts. An unresolved intent or a non-system target falls through to the
                // failure toast.
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    Log.d("ApkFragment", "Requesting user confirmation for installation");
                    Intent installIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    ComponentName componentName = installIntent.resolveActivity(
                            appContext.getPackageManager());
                    Log.d("ApkFragment", "confirmationIntent ComponentName = " + componentName);
                    if (componentName != null) {
                        if (AppUtils.isSystemApp(appContext, componentName.getPackageName())) {
                            try {
                                startActivity(installIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Leaves the switch without finishing, so the activity stays open
                            // while the confirmation screen runs and a later status broadcast is
                            // handled here again.
                            break;
                        }
                    }
                    Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                // The toast needs the installed package's info; if AppUtils.getInstalledAppInfo
                // returns null, the activity finishes without showing it.
                case PackageInstaller.STATUS_SUCCESS:
                    String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                    AppUtils.InstalledAppInfo fileInfo = AppUtils.getInstalledAppInfo(context, packageName);
                    if (fileInfo != null) {
                        Toast.makeText(context, context.getString(R.string.app_installed) + "(" + fileInfo.name + ")", Toast.LENGTH_LONG).show();
                        Log.d("ApkFragment", "Installation succeed " + intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
                    }
                    finish();
                    break;
                // When FileUtils.isMiui() is true, a dialog replaces the toast and the
                // activity finishes only after its button runs onHelpClicked. Otherwise the toast
                // and finish follow at once.
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                    if (FileUtils.isMiui()) {
                        Log.d("ApkFragment", "Installation failed isMIUI = true");
                        AlertDialog.Builder builder = new AlertDialog.Builder(InstallApksActivity.this);
                        builder.setTitle(R.string.something_went_wrong);
                        builder.setMessage(R.string.miui_permission_message);
                        builder.setPositiveButton(android.R.string.ok, this::onHelpClicked);
                        builder.create().show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;

                default:
                    Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    Log.d("ApkFragment", "Installation failed");
                    finish();
                    break;
            }
        }

        /**
         * Opens a fixed web page with ACTION_VIEW, then finishes the outer activity.
         */
        private void onHelpClicked(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://youtu.be/bHIAWe7fjYA"));
            startActivity(intent);
            InstallApksActivity.this.finish();
        }
    }

    /**
     * Must run before the task starts so the receiver is in place when the status arrives. From
     * API 33 the receiver is registered as not exported; older levels use the plain overload.
     */
    private void registerInstallReceiver() {
        resultReceiver = new InstallResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.packageinstaller.ACTION_INSTALL_COMMIT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_install_apk);
        messageView = findViewById(R.id.message);
        Intent intent = getIntent();
        final String action = intent.getAction();
        final String mimeType = intent.getType();
        String displayName = intent.getStringExtra("name");
        // The URI may come as the intent data or as EXTRA_STREAM, and data is checked first. With
        // neither present, the activity finishes at once.
        apkUri = intent.getData();
        if (apkUri == null) {
            apkUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (apkUri == null) {
            finish();
            return;
        }
        // A non-empty "name" extra takes priority over the name looked up from the URI. If both
        // are empty, the message view keeps its layout text.
        if (TextUtils.isEmpty(displayName)) {
            displayName = getFileName(apkUri);
        }
        if (!TextUtils.isEmpty(displayName)) {
            messageView.setText(getString(R.string.install_apk, displayName));
        }
        registerInstallReceiver();
        new InstallApkTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // resultReceiver is null when onCreate returned early for a missing URI, and unregistering
        // a receiver that was never registered would throw.
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
    }

}
