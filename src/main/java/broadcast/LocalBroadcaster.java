/*
 * Sends and receives the app's own broadcasts. Below Android 11 they stay in the process through
 * LocalBroadcastManager, where MainApplication registers the FTP receivers; from Android 11 on they
 * go to this package only, where the manifest's receivers and unexported registrations get them.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcaster {
    private final Context context;

    private LocalBroadcaster(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocalBroadcaster getInstance(Context context) {
        return new LocalBroadcaster(context);
    }

    private static boolean isLocal() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    public void sendBroadcast(Intent intent) {
        if (isLocal()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (isLocal()) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } else {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (isLocal()) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } else {
            context.unregisterReceiver(receiver);
        }
    }
}
