/*
 * Auto-backup of new apps: on PACKAGE_ADDED (an install or an update) it starts MainService for
 * the package the broadcast names, while the app's auto-backup setting is on. MainApplication
 * registers it, as no manifest receiver gets this broadcast from Android 8 on.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlera.shareapps.MainService;

import app.settings.AppSettings;

public class AppInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppSettings.getInstance(context.getApplicationContext()).isAppAutoBackup()) {
            Intent backup = new Intent(context, MainService.class);
            backup.putExtra("packageName", intent.getData().getSchemeSpecificPart());
            context.startService(backup);
        }
    }
}
