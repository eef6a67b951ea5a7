/*
 * The FTP server service. The protocol work is Apache FtpServer's; this service configures it from
 * FtpPreferences (port, user, password, root folder, anonymous login), starts it on start and
 * stops it on destroy, and announces both through LocalBroadcaster with the FTPSERVER_STARTED /
 * FTPSERVER_STOPPED broadcasts that FsNotification and FTPServerActivity listen for.
 */
package com.lanlera.shareapps.swiftp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;


import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import broadcast.LocalBroadcaster;
import ftp.FtpPreferences;

public class FsService extends Service {
    /**
     * Sent on every start command that leaves the server running, including one that arrives while
     * it already runs, so a screen opened late still learns the state.
     */
    public static final String ACTION_STARTED = "com.lanlera.shareapps.swiftp.FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = "com.lanlera.shareapps.swiftp.FTPSERVER_STOPPED";
    private static final String TAG = "FsService";

    /**
     * Static, so it outlives any single service instance; null before the first start, after a
     * failed start and after onDestroy, which is what isRunning relies on.
     */
    private static FtpServer server;

    public static boolean isRunning() {
        return server != null && !server.isStopped();
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    public static InetAddress getLocalInetAddress() {
        try {
            // When there are no interfaces, getNetworkInterfaces may return null and
            // Collections.list then throws the NullPointerException caught below, so the method
            // returns null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            Log.w(TAG, "No network interfaces: " + e);
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start command keeps the server already running instead of building another
        // listener on the same port.
        if (!isRunning()) {
            try {
                server = createServer();
                server.start();
                Log.i(TAG, "FTP server started on port " + FtpPreferences.getPortNumber());
            } catch (FtpException | RuntimeException e) {
                Log.e(TAG, "FTP server failed to start", e);
                // Clearing the field keeps isRunning false and gives onDestroy nothing to stop;
                // START_NOT_STICKY stops the system from restarting a service that could not
                // start.
                server = null;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        sendBroadcast(ACTION_STARTED);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            // onDestroy still broadcasts ACTION_STOPPED when no server was started, so listeners
            // always see the stop.
            server.stop();
            server = null;
        }
        sendBroadcast(ACTION_STOPPED);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendBroadcast(String action) {
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * One listener on the port from FtpPreferences, and every user rooted at the chroot folder, so
     * clients see only that tree; preference changes apply only when the server is next created.
     */
    private static FtpServer createServer() throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(FtpPreferences.getPortNumber());
        serverFactory.addListener("default", listenerFactory.createListener());

        String home = FtpPreferences.getChrootDir().getAbsolutePath();
        serverFactory.getUserManager().save(newUser(FtpPreferences.getUsername(), FtpPreferences.getPassword(), home));
        if (FtpPreferences.isAllowAnonymous()) {
            // The anonymous account has no password but gets the same home folder and the same
            // rights as the named user.
            serverFactory.getUserManager().save(newUser("anonymous", null, home));
        }
        return serverFactory.createServer();
    }

    private static BaseUser newUser(String name, String password, String home) {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home);
        List<Authority> authorities = new ArrayList<>();
        // WritePermission lets the user upload, rename and delete under the home folder as well as
        // read.
        authorities.add(new WritePermission());
        authorities.add(new ConcurrentLoginPermission(0, 0));
        user.setAuthorities(authorities);
        return user;
    }
}
