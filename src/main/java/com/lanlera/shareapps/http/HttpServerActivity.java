/*
 * Controls an HTTP server that runs in HttpService and shows its state. User actions and lifecycle
 * callbacks send command intents built by HttpService.createCommandIntent. The server's state
 * arrives as a Boolean in onMessageEvent, which sets the running flag that updateUi, the toggle
 * and the back handler read. From API 30 a document tree picked with ACTION_OPEN_DOCUMENT_TREE is
 * needed before the server starts; its URI is stored through AppSettings and reloaded in
 * onCreate. Starting is refused with a hotspot dialog when neither Wi-Fi nor a hotspot is on.
 */
package com.lanlera.shareapps.http;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lanlera.shareapps.BaseBannerActivity;
import com.lanlera.shareapps.MainApplication;
import com.lanlera.shareapps.R;
import com.lanlera.shareapps.wifi.WifiMainFragment;

import app.settings.AppSettings;

import java.net.InetAddress;

import org.greenrobot.eventbus.ThreadMode;

import app.share.DebugLog;
import app.share.FileUtils;

import androidx.documentfile.provider.DocumentFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;

import http.ServerNotification;

public class HttpServerActivity extends BaseBannerActivity {
    protected TextView addressView;
    protected TextView hintView;
    protected Button toggleButton;
    protected ViewGroup containerView;
    protected TextView folderView;
    /**
     * Set when a tree URI is loaded or picked. On API 30 and above, toggleServer opens the folder
     * picker while this is still null.
     */
    private DocumentFile documentFile;
    /**
     * Mirrors the last state shown. It is set from onMessageEvent, and cleared on stop.
     */
    private boolean running = false;

    @Override
    public String getBannerId() {
        return bannerId2;
    }

    /**
     * Once the permission requested in startServer is granted, the service is asked to go
     * foreground so that its notification can be posted.
     */
    @Override
    protected void onPermissionGranted(String permission) {
        super.onPermissionGranted(permission);
        Intent intent = HttpService.createCommandIntent(context, HttpService.ACTION_START_FOREGROUND_SERVICE);
        context.startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // 102 is the request code used by openFolderPicker.
        if (requestCode == 102) {
            try {
                Uri treeUri = data.getData();

                // Keeps only the read-grant bit of the result flags. For example, flags of 0x41
                // (read plus persistable) give 0x1, so only read access is persisted.
                int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                context.grantUriPermission(context.getPackageName(), treeUri,
                        takeFlags);
                // Persisting the grant lets onCreate reopen the same tree after a restart, through
                // the URI stored below. Any exception in this block is caught and logged, and the
                // previous folder stays in place.
                context.getContentResolver().takePersistableUriPermission(treeUri,
                        takeFlags);
                if (treeUri != null && DocumentsContract.isTreeUri(treeUri)) {
                    documentFile = DocumentFile.fromTreeUri(this.context, treeUri);
                    folderView.setVisibility(View.VISIBLE);
                    folderView.setText(FileUtils.getPathFromTreeUri(treeUri));
                    underlineFolderPath();
                    AppSettings.getInstance(this.context).setRootFolderUri(treeUri.toString());
                    // A running server is stopped before startServer is called, so the service is
                    // started again after the folder changes.
                    if (running) {
                        stopServer();
                    }
                    startServer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http_server);
        // Keeps the screen on while this page is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toggleButton = findViewById(R.id.toggle);
        toggleButton.setOnClickListener(this::onToggleClick);
        addressView = findViewById(R.id.address);
        hintView = findViewById(R.id.hint);
        containerView = findViewById(R.id.container);
        folderView = findViewById(R.id.folder);
        EventBus.getDefault().register(this);
        setTitle(R.string.http_share);
        // On API 30 and above the folder line is shown and made clickable. The server starts here
        // only if a stored tree URI opens and DocumentFile's canRead() check passes; otherwise the user
        // has to pick a folder first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            folderView.setVisibility(View.VISIBLE);
            folderView.setOnClickListener(this::onFolderClick);
            String treeUri = AppSettings.getInstance(context).getRootFolderUri("");
            if (!TextUtils.isEmpty(treeUri)) {
                documentFile = DocumentFile.fromTreeUri(this.context, Uri.parse(treeUri));
                if (documentFile != null && documentFile.canRead()) {
                    String folderPath = FileUtils.getPathFromTreeUri(Uri.parse(treeUri));
                    folderView.setText(folderPath);
                    startServer();
                }
            }
            // Runs even when no folder is stored, so the folder line is underlined like a link
            // either way.
            underlineFolderPath();
        } else {
            startServer();
        }
        if (MainApplication.getAdHelper().canShowAds()) {
            attachContainer(containerView);
        }
        // Routes the back press through handleBackPress instead of closing the activity directly.
        registerBackHandler(this::handleBackPress);
    }

    /**
     * Stopping a running server needs confirmation first. When the server is not running, cleanup
     * still runs so any leftover notification is cancelled before finishing.
     */
    private void handleBackPress() {
        if (running) {
            showStopConfirmDialog();
        } else {
            stopServerAndCleanup();
            finish();
        }
    }

    private void showStopConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.stop_title);
        builder.setMessage(R.string.stop_server_message);
        builder.setPositiveButton(android.R.string.ok, this::onStopConfirmed);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private void onStopConfirmed(DialogInterface dialog, int which) {
        stopServerAndCleanup();
        finish();
    }

    private void onFolderClick(View view) {
        openFolderPicker();
    }

    /**
     * startActivityForResult with code 102 hands the chosen tree to onActivityResult. If the
     * device has no picker, the call throws and the exception is only logged.
     */
    private void openFolderPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, 102);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onToggleClick(View view) {
        toggleServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the folder text as a SpannableString underlined over its whole length; an empty
     * text gives a zero-length span.
     */
    private void underlineFolderPath() {
        String folderPath = folderView.getText().toString();
        SpannableString content = new SpannableString(folderPath);
        content.setSpan(new UnderlineSpan(), 0, folderPath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        folderView.setText(content);
    }

    /**
     * Builds a dialog whose message contains the hotspot_settings text as a tappable span. The
     * message is formatted with that same text, so indexOf finds where the span belongs; for
     * example, a 15-character label found at index 20 gives a span from 20 to 35.
     */
    private void showHotspotDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.stop_title);
        String text = getString(R.string.connect_to_hotspot_message, getString(R.string.hotspot_settings));
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        String clickable = getString(R.string.hotspot_settings);

        int startIndex = text.indexOf(clickable);
        int endIndex = startIndex + clickable.length();

        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // First tries the tethering settings screen by explicit component. If that
                // activity cannot be started, it falls back to the general settings screen, and a
                // failure there too is ignored.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the above Intent doesn't work, try to start the default settings page
                    try {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_SETTINGS);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception ignored) {
                    }
                }
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setMessage(ssb);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The message TextView exists only after show(), and LinkMovementMethod is needed for the
        // ClickableSpan to respond to taps.
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Either Wi-Fi or a hotspot must be on, as reported by WifiMainFragment; otherwise the hotspot
     * dialog is shown and no command is sent. On API 33 and above the notification permission is
     * requested through ensurePermission, but the start command is sent right away either way.
     */
    private void startServer() {
        if (!WifiMainFragment.isWifiConnected(context)
                && !WifiMainFragment.isHotspotOn(context)) {
            showHotspotDialog();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ensurePermission(Manifest.permission.POST_NOTIFICATIONS);
            }
            Intent intent = HttpService.createCommandIntent(context, HttpService.ACTION_START_SERVER);
            context.startService(intent);
        }
    }

    /**
     * stopService stops the service whatever the extras, so the service's onDestroy, not its
     * stop-command branch, shuts the server down. running is cleared at once rather than waiting
     * for an event.
     */
    private void stopServer() {
        Intent intent = HttpService.createCommandIntent(context, HttpService.ACTION_STOP_SERVER);
        context.stopService(intent);
        running = false;
    }

    private void stopServerAndCleanup() {
        stopServer();
        ServerNotification.cancel(context);
    }

    /**
     * Runs on the main thread for each Boolean event. true shows the running notification, and
     * false opens the hotspot dialog; both first refresh the views through updateUi.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Boolean event) {
        running = event;
        updateUi();
        if (!event) {
            showHotspotDialog();
        } else {
            ServerNotification.showRunningNotification(context);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateUi() {
        if (running) {
            InetAddress address = HttpService.getWifiIpAddress();

            if (address == null) {
                // Still running: only the address line is hidden, and the toggle stops the server
                DebugLog.logWarning("Unable to retrieve wifi ip address");
                addressView.setVisibility(View.INVISIBLE);
            } else {
                final String addressString = "http://" + address.getHostAddress() + ":8080";
                addressView.setText(addressString);
                addressView.setVisibility(View.VISIBLE);
            }
            toggleButton.setText(R.string.stop_server);
            hintView.setText(R.string.hint_enabled);
            running = true;
        } else {
            addressView.setVisibility(View.INVISIBLE);
            toggleButton.setText(R.string.start_server);
            hintView.setText(R.string.hint_disabled);
            running = false;
        }
    }

    /**
     * When stopped, starts the server, opening the picker first on API 30 and above if no folder
     * is set. When running, stops it and updates the UI directly, since no event is awaited on
     * that path.
     */
    protected void toggleServer() {
        if (!running) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && documentFile == null) {
                openFolderPicker();
            } else {
                startServer();
            }
        } else {
            stopServerAndCleanup();
            running = false;
            updateUi();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the views from the last known state and asks the service to post its foreground
     * notification on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
        Intent intent = HttpService.createCommandIntent(context, HttpService.ACTION_START_FOREGROUND_SERVICE);
        context.startService(intent);
    }

    @Override
    public AdSize computeAdSize() {
        return AdSize.BANNER;
    }

}
