/*
 * Runs an HTTP server on port 8080 inside an Android service driven by command intents.
 * createCommandIntent puts one of three command codes in the "command" extra, and onStartCommand
 * dispatches on it: start, stop, or go foreground with a notification. The server class depends on
 * API level, HttpServer from API 30 and LegacyHttpServer below it, and the started flag records
 * whether one is running. Outcomes are posted to the default EventBus as Boolean.TRUE or Boolean.FALSE.
 * Static helpers report whether Wi-Fi or a hotspot is active and find the device's local IPv4
 * address.
 */
package com.lanlera.shareapps.http;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanlera.shareapps.MainApplication;
import com.lanlera.shareapps.R;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import http.HttpServer;
import http.LegacyHttpServer;
import http.ServerNotification;

import app.share.DebugLog;

import org.greenrobot.eventbus.EventBus;

public class HttpService extends Service {
    public static final int ACTION_START_SERVER = 0;
    public static final int ACTION_STOP_SERVER = 1;
    public static final int ACTION_START_FOREGROUND_SERVICE = 2;
    private static final String EXTRA_KEY_COMMAND = "command";
    /**
     * The ID the foreground notification is posted under; reposting with the same ID replaces the
     * running or idle notification.
     */
    private static final int NOTIFICATION_ID = 8890;

    /**
     * Only one of these two fields is used on a given device, chosen by the same API 30 test in
     * both start and stop.
     */
    private HttpServer server;
    private LegacyHttpServer legacyServer;
    private Context context;
    /**
     * True only after a server's start() has returned. It prevents a second start on the same port
     * and decides between the running and idle notifications.
     */
    private boolean started = false;

    public static Intent createCommandIntent(Context context, int action) {
        Intent intent = new Intent(context, HttpService.class);
        intent.putExtra(EXTRA_KEY_COMMAND, action);
        return intent;
    }

    public static InetAddress getWifiIpAddress() {
        if (!isWifiOrHotspotActive()) {
            return null;
        }
        InetAddress address = null;
        try {
            Iterable<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                String name = intf.getName();

                // Only ethernet and wifi interfaces are considered
                if (!name.matches("^(eth|wlan|swlan).*")) {
                    continue;
                }

                Iterable<InetAddress> addrs = Collections.list(intf
                        .getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        if (addr instanceof Inet4Address) {
                            if (address != null) {
                                DebugLog.logInfo("Found more than one valid address local inet address, why???");
                            }
                            address = addr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return address;
    }

    /**
     * Runs three checks in order, each only if the earlier ones found nothing: the active
     * network's type, then the access point state, then any interface whose display name starts
     * with "rndis".
     */
    public static boolean isWifiOrHotspotActive() {
        Context ctx = MainApplication.getAppContext();
        boolean isWifiConnected = false;
        NetworkInfo activeNetwork = ((ConnectivityManager) ctx
                .getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                isWifiConnected = true;
            }
        }
        if (!isWifiConnected) {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            try {
                // check if wifi access point is enabled
                boolean isAccessPointEnabled = (Boolean) wifi.getClass().getDeclaredMethod("isWifiApEnabled").invoke(wifi);
                if (isAccessPointEnabled) {
                    isWifiConnected = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!isWifiConnected) {
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (ni.getDisplayName().startsWith("rndis")) {
                        isWifiConnected = true;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return isWifiConnected;
    }

    /**
     * Posts a notification only below API 33 or when the notification permission is granted;
     * otherwise the service is not moved to the foreground. From API 34 the data-sync service type
     * is passed to startForeground. If going foreground throws, the server is stopped, the service
     * stops itself and Boolean.FALSE is passed on so the UI leaves the running state.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            Notification notification;
            if (started) {
                notification = ServerNotification.showRunningNotification(context);
            } else {
                notification = ServerNotification.showIdleNotification(context);
            }
            if (notification != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    } else {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logErrorWithTag("HttpService", "Failed to start foreground service: " + e.getMessage());
                    // Show a toast to inform the user
                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                    // Stop the service since we can't run in foreground
                    stopServerInternal();
                    stopSelf();
                    EventBus.getDefault().post(Boolean.FALSE);
                }
            }
        }
    }

    /**
     * started is set, and Boolean.TRUE passed on, only after start() returns. An IOException, for
     * example from a port already in use, tears the server down and passes Boolean.FALSE instead.
     */
    private void startServerInternal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            server = new HttpServer(context, 8080);
            try {
                server.start();
                started = true;
                EventBus.getDefault().post(Boolean.TRUE);
            } catch (IOException e) {
                e.printStackTrace();
                stopServerInternal();
                server = null;
                EventBus.getDefault().post(Boolean.FALSE);
            }
        } else {
            legacyServer = new LegacyHttpServer(context, 8080);
            try {
                legacyServer.start();
                started = true;
                EventBus.getDefault().post(Boolean.TRUE);
            } catch (IOException e) {
                e.printStackTrace();
                stopServerInternal();
                legacyServer = null;
                EventBus.getDefault().post(Boolean.FALSE);
            }
        }
    }

    /**
     * With no server present it only clears started, so calling it again after a stop does nothing
     * more.
     */
    private void stopServerInternal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (server != null) {
                server.stop();
                server = null;
            }
        } else {
            if (legacyServer != null) {
                legacyServer.stop();
                legacyServer = null;
            }
        }
        started = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        startForegroundNotification();
    }

    /**
     * onDestroy follows both stopService and stopSelf, so the server is stopped on every shutdown
     * path.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServerInternal();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int action = intent.getIntExtra(EXTRA_KEY_COMMAND, ACTION_START_SERVER);
            if (action == ACTION_START_SERVER) {
                if (!started) {
                    startServerInternal();
                }
            } else if (action == ACTION_STOP_SERVER) {
                stopServerInternal();
                stopSelf();
            } else if (action == ACTION_START_FOREGROUND_SERVICE) {
                startForegroundNotification();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        if (fgsType == ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) {
            DebugLog.logErrorWithTag("HttpService", "Foreground service timeout reached for dataSync. Stopping service.");
            stopServerInternal();
            stopSelf();
            EventBus.getDefault().post(Boolean.FALSE);
        }
    }

}
