/*
 * Posts and removes the HTTP server's notification. Both states are posted under the id that
 * HttpService passes to startForeground, so each post replaces the last: idle shows the "stopped"
 * text, running shows the server's address with a stop button that sends HttpService its stop
 * command. Each returns the Notification it posted, for startForeground.
 */
package http;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.http.HttpServerActivity;
import com.lanlera.shareapps.http.HttpService;
import app.share.DebugLog;

import java.net.InetAddress;

public class ServerNotification {
    private static final String CHANNEL_ID = "http_server";
    private static final int NOTIFICATION_ID = 8890;

    public static Notification showIdleNotification(Context context) {
        return show(context, context.getString(R.string.http_share), context.getString(R.string.stopped), false);
    }

    /** Returns null, posting nothing, when no Wi-Fi or hotspot address can be read. */
    public static Notification showRunningNotification(Context context) {
        InetAddress address = HttpService.getWifiIpAddress();
        if (address == null) {
            DebugLog.logWarning("Unable to retrieve wifi ip address");
            return null;
        }
        String text = "http://" + address.getHostAddress() + ":8080";
        return show(context, context.getString(R.string.server_running), text, true);
    }

    public static void cancel(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    private static Notification show(Context context, String title, String text, boolean running) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.http_share),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent notifyIntent = new Intent(context, HttpServerActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title).setContentText(text).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_ic_notification).setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).setShowWhen(false);
        if (running) {
            Intent stop = HttpService.createCommandIntent(context, HttpService.ACTION_STOP_SERVER);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.stop_label),
                    PendingIntent.getService(context, 0, stop, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);
        return notification;
    }
}
