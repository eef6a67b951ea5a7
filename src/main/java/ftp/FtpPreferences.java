/*
 * Reads the FTP server's settings from the application's default shared preferences, each with a
 * built-in default: user and password ftp, anonymous access on, stay awake off, port 2121.
 */
package ftp;

import app.share.FileUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanlera.shareapps.MainApplication;

import java.io.File;

public abstract class FtpPreferences {
    private static final String TAG = "FtpPreferences";

    static private SharedPreferences getSharedPreferences() {
        Context context = MainApplication.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getUsername() {
        return getSharedPreferences().getString("username", "ftp");
    }

    public static String getPassword() {
        return getSharedPreferences().getString("password", "ftp");
    }

    /**
     * Uses the stored chroot path if it names an existing directory. Otherwise it picks /storage
     * when there are several storage roots, the single root when there is one, or / when external
     * storage isn't mounted. If the choice still isn't a directory, it falls back to the app's
     * files directory.
     */
    public static File getChrootDir() {
        // The return value is discarded; the branch below reads FileUtils.storageRoots instead.
        FileUtils.getStorageRoots(MainApplication.getAppContext());
        String chrootDirAsString = getSharedPreferences().getString("chrootDir", "");
        File chrootDir = new File(chrootDirAsString);
        if(chrootDirAsString.equals("") || !chrootDir.isDirectory()) {
            if(Environment.getExternalStorageState().equals("mounted")) {
                if(FileUtils.storageRoots.size() > 1) {
                    chrootDir = new File("/storage");
                } else {
                    chrootDir = new File((String)FileUtils.storageRoots.get(0));
                }
            } else {
                chrootDir = new File("/");
            }
        }

        if(!chrootDir.isDirectory()) {
            Log.e(TAG, "getChrootDir: not a directory");
            chrootDir = MainApplication.getAppContext().getFilesDir();
        }

        return chrootDir;
    }

    public static boolean isAllowAnonymous() {
        return getSharedPreferences().getBoolean("allow_anonymous", true);
    }

    public static boolean isStayAwake() {
        return getSharedPreferences().getBoolean("stayAwake", false);
    }

    public static int getPortNumber() {
        String portNumberAsString = getSharedPreferences().getString("portNum", "2121");
        // The port is stored as text, and a non-numeric value makes Integer.valueOf throw
        // NumberFormatException to the caller.
        int portNumber = Integer.valueOf(portNumberAsString);
        Log.v(TAG, "Using port: " + portNumber);
        return portNumber;
    }

}
