/*
 * Starts or stops the FsService FTP server when a broadcast carrying one of two action strings
 * arrives; any other action is only logged.
 */
package ftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lanlera.shareapps.MainApplication;
import com.lanlera.shareapps.R;
import com.lanlera.shareapps.swiftp.FsService;

public class FtpIntentReceiver extends BroadcastReceiver {
    static final String TAG = "FtpIntentReceiver";

    /**
     * Shows a centred long toast when external storage is in any state other than mounted; the
     * server start goes ahead either way.
     */
    private void showStorageWarning() {
        String state = Environment.getExternalStorageState();
        if(!state.equals("mounted")) {
            Log.v(TAG, "Warning due to storage state " + state);
            Toast storageToast = Toast.makeText(MainApplication.getAppContext(), R.string.storage_not_mounted, Toast.LENGTH_LONG);
            storageToast.setGravity(Gravity.CENTER, 0, 0);
            storageToast.show();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Received: " + intent.getAction());

        // A null action makes the equals calls throw. That, and any failure from starting or
        // stopping the service, is caught and only logged.
        try {
            if(intent.getAction().equals("com.lanlera.shareapps.swiftp.ACTION_START_FTPSERVER")) {
                Intent serverService = new Intent(context, FsService.class);
                // Starting is skipped while the service already runs, so the storage warning
                // appears only on a real start.
                if(!FsService.isRunning()) {
                    showStorageWarning();
                    context.startService(serverService);
                }
            } else if(intent.getAction().equals("com.lanlera.shareapps.swiftp.ACTION_STOP_FTPSERVER")) {
                Intent serverService = new Intent(context, FsService.class);
                context.stopService(serverService);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start/stop on intent " + e.getMessage());
        }

    }
}
