package ftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lanlera.shareapps.MainApplication;
import com.lanlera.shareapps.swiftp.FsService;

public class FtpIntentReceiver extends BroadcastReceiver {
    static final String tag = "e";

    private void showStorageWarning() {
        String state = Environment.getExternalStorageState();
        // This only warns. The server is still started when storage is not mounted.
        if(!state.equals("mounted")) {
            Log.v(tag, "Warning due to storage state " + state);
            Toast storageToast = Toast.makeText(MainApplication.getAppContext(), 2131886213, 1);
            storageToast.setGravity(17, 0, 0);
            storageToast.show();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(tag, "Received: " + intent.getAction());

        // Any exception, including the one from a null action, is only logged, so handling the
        // broadcast never fails.
        try {
            if(intent.getAction().equals("com.lanlera.shareapps.swiftp.ACTION_START_FTPSERVER")) {
                Intent serverService = new Intent(context, FsService.class);
                // Start is skipped while the service already runs, so the warning shows only on an
                // actual start.
                if(!FsService.isRunning()) {
                    showStorageWarning();
                    context.startService(serverService);
                }
            } else if(intent.getAction().equals("com.lanlera.shareapps.swiftp.ACTION_STOP_FTPSERVER")) {
                Intent serverService1 = new Intent(context, FsService.class);
                context.stopService(serverService1);
            }
        } catch (Exception e) {
            Log.e(tag, "Failed to start/stop on intent " + e.getMessage());
        }

    }
}
