/*
 * Shows the controls and status of an FTP server and starts or stops it only by sending local
 * broadcasts, never by touching the service itself. The server reports back with STARTED, STOPPED
 * and FAILEDTOSTART broadcasts. These are received only while the screen is resumed, and each one
 * redraws the screen from FsService's static state. The cached running flag from the last redraw
 * decides both which command the toggle sends and whether back asks for confirmation. Destroying
 * the activity always sends a stop command.
 */
package com.lanlera.shareapps.swiftp.gui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lanlera.shareapps.BaseBannerActivity;
import com.lanlera.shareapps.R;
import com.lanlera.shareapps.swiftp.FsService;

import app.settings.AppSettings;
import broadcast.LocalBroadcaster;
import ftp.FtpPreferences;
import app.share.DebugLog;

import java.net.InetAddress;

public class FTPServerActivity extends BaseBannerActivity {

    protected Button startButton;
    protected TextView addressView;
    protected TextView statusView;
    protected ViewGroup container;
    LocalBroadcaster serverController;
    /**
     * Set only by updateStatus. It is true when the service is running, with or without a local
     * address. toggleServer and handleBackPress read it instead of asking FsService again.
     */
    private boolean running = false;

    @Override
    public String getBannerId() {
        return bannerId2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Keeps the display awake only while this window is showing.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        startButton = findViewById(R.id.toggleButton);

        startButton.setOnClickListener(this::onToggleClick);

        addressView = findViewById(R.id.addressBox);
        statusView = findViewById(R.id.serverStatus);
        container = findViewById(R.id.nativeExpressAdContainer);

        this.setTitle(R.string.app_name);

        // The ad container is attached only when AppSettings reports that ads should be shown.
        // Otherwise it is left as laid out.
        if (!AppSettings.getInstance(context).isPurchased()) {
            attachContainer(container);
        }
        // Back presses are passed to handleBackPress, whose return value says whether it dealt
        // with them.
        registerBackCallback(this::handleBackPress);

        serverController = LocalBroadcaster.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, whatever the value of running, so the server is asked to stop
        // whenever this screen goes away.
        serverController.sendBroadcast(new Intent("com.lanlera.shareapps.swiftp.ACTION_STOP_FTPSERVER"));
    }

    /**
     * Returns true when the press is handled here by the exit dialog. Returns false when nothing
     * is running, so the default back behaviour goes ahead.
     */
    private boolean handleBackPress() {
        if (running) {
            showExitDialog();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is consumed here; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered only between onResume and onPause. Every action it gets first redraws the status.
     * A failure to start also shows the hotspot hint, since the server could not be reached on any
     * address.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logInfo("action received: " + intent.getAction());

            refreshStatus(FTPServerActivity.this);

            if (intent.getAction().equals("com.lanlera.shareapps.swiftp.FTPSERVER_FAILEDTOSTART")) {

                showTetherDialog(FTPServerActivity.this);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Broadcasts sent while paused are missed, and
        // onResume redraws to catch up.
        serverController.unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redrawing before the receiver is registered picks up any state change that happened
        // while the screen was paused.
        refreshStatus(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanlera.shareapps.swiftp.FTPSERVER_STARTED");
        filter.addAction("com.lanlera.shareapps.swiftp.FTPSERVER_STOPPED");
        filter.addAction("com.lanlera.shareapps.swiftp.FTPSERVER_FAILEDTOSTART");
        serverController.registerReceiver(statusReceiver, filter);
    }

    /**
     * OK finishes the activity, which leads to onDestroy and its stop broadcast. Cancel only
     * closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.setting_exit_confirm_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FTPServerActivity.this.finish();
            }

        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private void onToggleClick(View v) {
        toggleServer();
    }

    /**
     * Static wrapper that the broadcast receiver uses to reach the instance method.
     */
    static void showTetherDialog(final FTPServerActivity activity) {
        activity.showHotspotHint();
    }

    private void showHotspotHint() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);

        String hotspotLabel = getString(R.string.hotspot_label);
        String srcText = getString(R.string.hotspot_hint, hotspotLabel);
        SpannableStringBuilder link = new SpannableStringBuilder(srcText);
        // Assumes the formatted hint contains the label text. For example, a 7-character label
        // found at index 12 gives a clickable span from 12 to 19.
        int startPos = srcText.indexOf(hotspotLabel);
        int endPos = hotspotLabel.length() + startPos;
        // Opens the tethering settings, or the general settings if they are unavailable.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tries the tethering screen of the system settings first. If it cannot be
                // started, it falls back to the general settings action, and a second failure is
                // ignored.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction("android.settings.SETTINGS");
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(settingsIntent);
                    } catch (Exception ex) {
                    }

                }
            }
        };
        link.setSpan(clickableSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setMessage(link);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog d = builder.create();
        d.show();
        ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    static void refreshStatus(final FTPServerActivity activity) {
        activity.updateStatus();
    }

    private void updateStatus() {
        // If the service is running but has no local address, only the address line is hidden;
        // the screen still shows it running, so the next toggle sends stop.
        if (FsService.isRunning()) {
            InetAddress address = FsService.getLocalInetAddress();

            if (address == null) {
                DebugLog.logInfo("Unable to retrieve wifi ip address");
                addressView.setVisibility(View.INVISIBLE);
            } else {
                String iptext = "ftp://" + address.getHostAddress() + ":" + FtpPreferences.getPortNumber();
                addressView.setText(iptext);
                addressView.setVisibility(View.VISIBLE);
            }

            startButton.setText(R.string.stop_label);
            statusView.setText(R.string.running);
            running = true;
        } else {
            // INVISIBLE rather than GONE keeps the address line's space in the layout.
            addressView.setVisibility(View.INVISIBLE);
            startButton.setText(R.string.start_label);
            statusView.setText(R.string.stopped);
            running = false;
        }
    }

    /**
     * The command is picked from the cached flag. The screen changes only later, when the matching
     * status broadcast comes back.
     */
    protected void toggleServer() {
        if (!running) { // Then start the server
            serverController.sendBroadcast(new Intent("com.lanlera.shareapps.swiftp.ACTION_START_FTPSERVER"));
        } else { // Stop it
            serverController.sendBroadcast(new Intent("com.lanlera.shareapps.swiftp.ACTION_STOP_FTPSERVER"));
        }
    }

}
