/*
 * Posts and removes the FTP server's status notification. As a broadcast receiver, it turns a
 * STARTED broadcast into a notification showing the server URL and a STOPPED broadcast into
 * clearing notifications. Both builders use channel "channel1" and the same notification id, so
 * whichever posts last replaces the other. Each builder also returns the Notification it posted,
 * so callers can use it as well.
 */
package com.lanlera.shareapps.swiftp.gui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.swiftp.FsService;

import java.net.InetAddress;

import ftp.FtpPreferences;

import app.share.DebugLog;

public class FsNotification extends BroadcastReceiver {

    /**
     * cancelAll removes every notification this app has posted, not only the server one.
     */
    public static void clearNotifications(Context context) {
        DebugLog.logInfo("Clearing the notifications");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        DebugLog.logInfo("Cleared notification");
    }

    /**
     * The channel has low importance, with lights and badges turned off. Callers run this only on
     * Android O and later, where NotificationChannel exists.
     */
    public static void createChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "FTP";
        String CHANNEL_ID = "channel1";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

        mChannel.enableLights(false);
        mChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(mChannel);

    }

    /**
     * Posts and returns a notification in the stopped state, with the app name as title and the
     * "stopped" text as body.
     */
    public static Notification buildNotification(Context context) {
        DebugLog.logInfo("Setting up the notification");
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.app_name);
        String text = context.getString(R.string.stopped);

        // Must match the channel id that createChannel registers, or the notification has no
        // channel on O and later.
        String CHANNEL_ID = "channel1";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }

        Intent notifyIntent = new Intent(context, FTPServerActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing FTPServerActivity instance instead of
        // stacking a new one on top.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The PendingIntent to launch our activity if the user selects this
        // notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title).setContentText(text).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_ic_notification).setColor(context.getResources().getColor(R.color.primary_color)).setWhen(when)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory("service").setPriority(NotificationCompat.PRIORITY_MAX).setShowWhen(false).build();

        // Same id as in buildIpNotification, so posting one replaces the other.
        mNotificationManager.notify(7890, notification);
        DebugLog.logInfo("Notification setup done");
        return notification;
    }

    public static Notification buildIpNotification(Context context) {
        DebugLog.logInfo("Setting up the notification");
        InetAddress myLocalAddress = FsService.getLocalInetAddress();
        if (myLocalAddress == null) {
            DebugLog.logWarning("Unable to retrieve the local ip address");
            return null;
        }
        String ipText = "ftp://" + myLocalAddress.getHostAddress() + ":" + FtpPreferences.getPortNumber();
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.server_running);
        String CHANNEL_ID = "channel1";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }

        Intent notifyIntent = new Intent(context, FTPServerActivity.class);
        // Further down, FLAG_CANCEL_CURRENT drops any earlier content PendingIntent with request
        // code 0 for this activity and creates a fresh one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The PendingIntent to launch our activity if the user selects this
        // notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String stopString = context.getString(R.string.stop_label);
        // Uses the same stop action that the activity broadcasts. FLAG_ONE_SHOT lets the
        // notification's button fire it only once.
        Intent broadcast = new Intent("com.lanlera.shareapps.swiftp.ACTION_STOP_FTPSERVER");
        PendingIntent actionIntent = PendingIntent.getBroadcast(context, 0, broadcast,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title).setContentText(ipText).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_ic_notification).setColor(context.getResources().getColor(R.color.primary_color)).setWhen(when)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory("service").setPriority(NotificationCompat.PRIORITY_MAX).addAction(android.R.drawable.ic_menu_close_clear_cancel, stopString, actionIntent).setShowWhen(false).build();

        // Replaces any stopped-state notification posted under this id.
        mNotificationManager.notify(7890, notification);
        DebugLog.logInfo("Notification setup done");
        return notification;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logInfo("onReceive broadcast: " + intent.getAction());
        String action = intent.getAction();
        // Any action other than these two is ignored.
        switch (action) {
            case "com.lanlera.shareapps.swiftp.FTPSERVER_STARTED":
                buildIpNotification(context);
                break;
            case "com.lanlera.shareapps.swiftp.FTPSERVER_STOPPED":
                clearNotifications(context);
                break;
        }

    }
}
