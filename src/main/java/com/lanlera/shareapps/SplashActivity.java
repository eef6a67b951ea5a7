/*
 * Home screen that builds a grid of five content tiles, a drawer of action buttons and a toolbar
 * with a VIP state, and sends each tap to another screen or dialog. Taps that need storage or
 * media access call a permission check first. When that check fails, the action is stored in
 * pendingIndex and replayed later by onPermissionGranted. onCreate wires the views, counts
 * launches, embeds a received-files list and posts runDelayWork so it runs after creation
 * finishes. VIP changes reach refreshVipMenu from the toolbar listener, and an EventBus Boolean
 * lets onResume offer the rating dialog.
 */
package com.lanlera.shareapps;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanlera.shareapps.http.HttpServerActivity;
import com.lanlera.shareapps.swiftp.gui.FTPServerActivity;
import com.lanlera.shareapps.wifi.WifiMainActivity;
import com.lanlera.shareapps.wifi.WifiMainFragment;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.share.AnalyticsTracker;
import app.share.FileUtils;
import app.share.DebugLog;
import permissions.PermissionHelper;

public class SplashActivity extends BaseBannerActivity {

    protected GridView gridView;
    protected TextView userNameView;
    protected ImageView avatarView;
    protected ViewGroup adContainer;
    /**
     * Tiles shown by the grid, in display order; a grid position is used directly as an index into
     * this list and as the "index" extra for MainActivity.
     */
    private ArrayList<EntryItem> entries = new ArrayList<>();
    private Handler handler;
    // Action to resume once permission is granted: -1 none, -2 wifi receive,
    // an entry index, or a view/menu id.
    private int pendingIndex = -1;
    /**
     * Set from the EventBus subscriber and consumed once in onResume, which clears it after
     * checking for the rating prompt.
     */
    private boolean pendingRefresh;
    /**
     * Application context kept for the analytics, ad-manager and package-check singletons, so they
     * do not hold on to this activity.
     */
    private Context appContext;
    private DrawerLayout drawerLayout;
    /**
     * Stays null until onCreateOptionsMenu runs, so code that touches menu items must check it
     * first.
     */
    private Menu optionsMenu;
    private MainToolbar toolbar;
    protected ViewGroup secondAdContainer;

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setTitle(R.string.action_info);
        builder.setMessage(R.string.information_intro);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Called when the menu is created and whenever the toolbar reports a VIP change. An upgraded
     * user loses both ad containers and the ad manager is destroyed; in both branches the star
     * icon is swapped only if the menu already exists.
     */
    private void refreshVipMenu() {
        boolean isUpgraded = AppSettings.getInstance(appContext).isPurchased();
        if (isUpgraded) {
            removeAdContainer(adContainer);
            detachContainer(secondAdContainer);
            adManager.release();
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.action_show_vip).setIcon(R.drawable.star_full);
            }
        } else {
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.action_show_vip).setIcon(R.drawable.star_border);
            }
        }
    }

    private void showVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.action_about);
        // Fallback shown when the package lookup below throws, so the dialog always has a version
        // string.
        String versionName = "1.1.18";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.setMessage(getString(R.string.about_contents, versionName));
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Runs from the handler post at the end of onCreate, so it executes on the main thread only
     * after onCreate has returned.
     */
    private void runDelayWork() {
        DebugLog.logErrorWithTag("Activity", getClass().getName() + "delayWork");
        AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.showMainEvent);
        // A stored first-launch time of 0 means it has never been recorded, so this block runs
        // once per install; saving the time afterwards keeps it from running again.
        if (preferences.getInstallTime(0L) == 0L) {
            // If either of two related packages is already installed, cross-promotion is switched
            // off before the first launch time is saved.
            if (FileUtils.isPackageInstalled(appContext, "com.lanlera.backup.smscontacts")
                    || FileUtils.isPackageInstalled(appContext, "com.lanlera.backup.smscontactspro")) {
                preferences.setCrossPromoEnabled(false);
            }
            preferences.initInstallTime();
        }

        if (MainApplication.getAdHelper().canShowAds()) {
            attachContainer(secondAdContainer);
        }
        // The result is ignored here; the call only makes sure storage access is checked once at
        // startup, apart from any tap.
        ensureStoragePermission();
    }

    private void sendFeedbackEmail() {
        try {
            Uri uri = Uri.parse("mailto:support@developer.example");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.no_email_clients, Toast.LENGTH_LONG).show();
        }
    }

    private void openMarket(String packageName) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(marketIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Single router for drawer and menu ids, also used to replay a parked action after a
     * permission grant. An id that matches none of these branches, including -1, does nothing.
     */
    private void dispatchMenuItem(int itemId) {
        if (itemId == R.id.action_received) {
            startActivity(new Intent(this, ReceivedFilesActivity.class));
        } else if (itemId == R.id.action_apk) {
            startActivity(new Intent(this, ApkActivity.class));
        } else if (itemId == R.id.action_share) {
            shareApp();
        } else if (itemId == R.id.action_settings) {
            openSettings();
        } else if (itemId == R.id.action_rate) {
            showRatingDialog();
        } else if (itemId == R.id.action_about) {
            showVersionDialog();
        } else if (itemId == R.id.action_http_server) {
            startActivity(new Intent(this, HttpServerActivity.class));
        } else if (itemId == R.id.action_ftp_server) {
            startActivity(new Intent(this, FTPServerActivity.class));
        } else if (itemId == R.id.action_get_vip) {
            MainApplication.getInstance().openVipPage(this);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // These extras open the settings screen straight on its main preference fragment, without
        // the header list.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.MainPreferenceFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivity(intent);
    }

    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.get_share_app) + " https://app.example/share");
        try {
            // The chooser is wrapped so that a failure to start it is printed rather than
            // crashing.
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpgradeDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setIcon(R.drawable.star_full);
        builder.setTitle(R.string.action_show_vip);
        builder.setMessage(R.string.vip_upgraded);
        builder.setNegativeButton(android.R.string.ok, null);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showRatingDialog() {
        // Marked as shown before the dialog appears, so maybeShowRating will not show it again
        // even if the user dismisses it without choosing.
        preferences.setHasShowRate(true);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        View view = getLayoutInflater().inflate(R.layout.rating_view, null);
        RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        builder.setView(view);
        builder.setPositiveButton(R.string.rate_me, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openMarket(getPackageName());
                // Rated is recorded as soon as the store is opened, whether or not the store
                // actually launched.
                preferences.setHasRate(true);
            }
        });
        builder.setNegativeButton(R.string.email_me, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendFeedbackEmail();
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        // Fills the stars as a short intro animation: integer steps 0 to 10 over one second, each
        // halved. For example step 7 gives a rating of 3.5, and step 10 gives the full 5 stars.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ratingBar.setRating(value * 0.5f);
            }
        });
        valueAnimator.start();

    }

    /**
     * Grid adapter over entries. Each item id is simply its position, and rows are recycled
     * through a ViewHolder.
     */
    class EntryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new view is inflated only when there is none to recycle; its holder is stored in
            // the tag so later calls skip the findViewById lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.entry_item_view, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Every bind reapplies title, background and icon, because a recycled view still shows
            // the tile it last held.
            viewHolder.title.setText(entries.get(position).titleRes);
            viewHolder.frame.setBackgroundResource(entries.get(position).backgroundRes);
            viewHolder.icon.setImageResource(entries.get(position).iconRes);
            return convertView;

        }

        public class ViewHolder {
            public TextView title;
            public FrameLayout frame;
            public ImageView icon;

            public ViewHolder(View view) {
                frame = view.findViewById(R.id.ll_entry);
                icon = view.findViewById(R.id.iv_icon);
                title = view.findViewById(R.id.tv_entry_title);
            }
        }
    }

    @Override
    protected void onBannerRefresh() {
        final boolean vipEntryEnabled = MainApplication.getInstance().isVipEntryEnabled();
        if (vipEntryEnabled) {
            findViewById(R.id.action_get_vip).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.action_get_vip).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPermissionGranted(String permission) {
        if (pendingIndex >= 0 && pendingIndex < entries.size()) {
            startActivity(new Intent(this, MainActivity.class).putExtra("index", pendingIndex));
            pendingIndex = -1;
        } else if (pendingIndex == -2) {
            startActivity(new Intent(this, WifiMainActivity.class).putExtra("isReceiveFile", true));
            pendingIndex = -1;
        } else {
            dispatchMenuItem(pendingIndex);
        }
    }

    /**
     * Tiles are added capture first, then file explorer, apps, pictures and music, so they sit at
     * positions 0 to 4. The grid click handler and the send button depend on these positions.
     */
    private void initEntries() {
        EntryItem fileExplorerItem = new EntryItem(R.drawable.icon_bkg1, R.drawable.main_actionbar_fileexplorer,
                R.string.file_explorer);
        EntryItem appExplorerItem = new EntryItem(R.drawable.icon_bkg2, R.drawable.main_actionbar_appexplorer,
                R.string.app_explorer);

        EntryItem pictureItem = new EntryItem(R.drawable.icon_bkg3, R.drawable.main_actionbar_image,
                R.string.picture);

        EntryItem musicItem = new EntryItem(R.drawable.icon_bkg4, R.drawable.main_actionbar_localmusic,
                R.string.music);

        EntryItem captureItem = new EntryItem(R.drawable.icon_bkg6, R.drawable.main_actionbar_capture,
                R.string.capture);
        entries.add(captureItem);
        entries.add(fileExplorerItem);
        entries.add(appExplorerItem);
        entries.add(pictureItem);
        entries.add(musicItem);

    }

    public class EntryItem {
        public int backgroundRes;
        public int iconRes;
        public int titleRes;

        public EntryItem(int background, int image, int title) {
            this.backgroundRes = background;
            this.iconRes = image;
            this.titleRes = title;
        }
    }

    private void setupEntryGrid() {
        EntryAdapter adapter = new EntryAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On API 33 and above only position 4, the music tile, asks for READ_MEDIA_AUDIO,
                // and every other tile opens with no check. Below 33 every tile needs the storage
                // check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (position == 4) {
                        if (!ensurePermission(Manifest.permission.READ_MEDIA_AUDIO)) {
                            pendingIndex = position;
                            return;
                        }
                    }
                    // Clearing the parked action before starting the screen keeps a later grant
                    // from replaying an older tap.
                    pendingIndex = -1;
                    startActivity(new Intent(SplashActivity.this, MainActivity.class)
                            .putExtra("index", position));
                } else {
                    if (!ensureStoragePermission()) {
                        pendingIndex = position;
                        return;
                    }
                    pendingIndex = -1;
                    startActivity(new Intent(SplashActivity.this, MainActivity.class)
                            .putExtra("index", position));
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_second);
        appContext = getApplicationContext();
        AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.showMainEvent);

        toolbar = findViewById(R.id.toolbar);
        // Sets the custom toolbar up before the VIP listener is attached and its status is
        // refreshed.
        setSupportActionBar(toolbar);
        toolbar.setVipStateChangedListener(isVip -> onVipStateChanged(isVip));
        toolbar.refreshVipStatus();

        handler = new Handler();

        gridView = findViewById(R.id.gridview);
        userNameView = findViewById(R.id.tv_user_name);
        avatarView = findViewById(R.id.iv_head_photo);
        adContainer = findViewById(R.id.adview);
        secondAdContainer = findViewById(R.id.adview2);
        findViewById(R.id.action_received).setOnClickListener(this::onReceivedFilesClick);
        findViewById(R.id.action_apk).setOnClickListener(this::onApkClick);
        findViewById(R.id.action_share).setOnClickListener(this::onShareClick);
        findViewById(R.id.action_settings).setOnClickListener(this::onSettingsClick);
        findViewById(R.id.action_rate).setOnClickListener(this::onRateClick);
        findViewById(R.id.action_about).setOnClickListener(this::onAboutClick);
        findViewById(R.id.action_get_vip).setOnClickListener(this::onVipClick);
        findViewById(R.id.btn_send_docs).setOnClickListener(this::onSendFilesClick);
        findViewById(R.id.btn_receive_docs).setOnClickListener(this::onReceiveClick);
        findViewById(R.id.btn_wireless).setOnClickListener(this::onWifiClick);
        findViewById(R.id.action_http_server).setOnClickListener(this::onHttpClick);
        findViewById(R.id.user_id).setOnClickListener(this::onProfileClick);

        // When an exit was requested, the activity finishes and the process stops here, before the
        // fragment, counters, drawer and EventBus registration are set up.
        if (preferences.isExitRequested()) {
            finish();
            System.exit(0);
            return;
        }

        pendingIndex = -1;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The received-files list is embedded with showAll set to false in its arguments.
        Fragment fragment = new ReceivedFilesFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("showAll", false);
        fragment.setArguments(arguments);
        transaction.add(R.id.id_tab_files, fragment);
        transaction.commit();

        // The count is incremented before it is read, so the third launch is the first one to
        // reach maybeShowRating; after that it runs on every launch but shows the dialog at most
        // once.
        preferences.setEnterMainCount(preferences.getEnterMainCount() + 1);
        if (preferences.getEnterMainCount() >= 3) {
            maybeShowRating();
        }

        // An avatar index of 0 means none was chosen yet. nextInt(8) + 1 picks one from 1 to 8, so
        // the stored index is never 0 again.
        if (preferences.getProfileId() == 0) {
            Random random = new Random();
            preferences.setProfileId(random.nextInt(8) + 1);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        // The APK drawer item is hidden on API 30 and above, matching the removal of the FTP menu
        // item in onCreateOptionsMenu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            drawerLayout.findViewById(R.id.action_apk).setVisibility(View.GONE);
        }
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        registerBackHandler(this::exitOnBack);
        // The callback starts disabled, so back presses reach other handlers until the drawer
        // listener below enables it.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(
                false
        ) {
            @Override
            public void handleOnBackPressed() {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        // Back closes the drawer only while it is open
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                onBackPressedCallback.setEnabled(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                onBackPressedCallback.setEnabled(false);
            }
        });

        onBannerRefresh();
        initEntries();
        setupEntryGrid();
        // Registered so that onMessageEvent receives Boolean events; it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);

        handler.post(new Runnable() {
            @Override
            public void run() {
                runDelayWork();
            }
        });
        // Scheduled last, once the toolbar, menu listener and views are ready.
        toolbar.scheduleBillingGuide(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so refreshVipMenu can update the VIP star icon after later state changes.
        optionsMenu = menu;
        toolbar.setVipMenu(menu.findItem(R.id.action_show_vip));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The FTP server is removed from the menu on API 30 and above.
            menu.removeItem(R.id.action_ftp_server);
        }
        refreshVipMenu();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void maybeShowRating() {
        // Shows the dialog only if the user has neither rated nor already seen the prompt.
        if (!preferences.hasRate()) {
            if (!preferences.hasShowRate()) {
                showRatingDialog();
            }
        }
    }


    /**
     * Passes whether the user lacks the upgrade, plus an empty list, to the permission helper; it
     * is registered as the back handler in onCreate.
     */
    private void exitOnBack() {
        boolean notUpgraded = !AppSettings.getInstance(appContext).isPurchased();
        PermissionHelper.request(this, notUpgraded, new ArrayList<>());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Boolean event) {
        pendingRefresh = event;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the settings item returns true here. VIP and FTP are handled and then still passed
        // on to the superclass.
        if (id == R.id.menu_settings) {
            openSettings();
            return true;
        } else if (id == R.id.action_show_vip) {
            boolean isUpgraded = AppSettings.getInstance(appContext).isPurchased();
            // Users without the upgrade are logged and taken to billing, while upgraded users only
            // see a confirmation dialog.
            if (!isUpgraded) {//not vip
                AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.clickRemoveAdsEvent);
                toolbar.showBillingActivity(this);
            } else {
                showUpgradeDialog();
            }
        } else if (id == R.id.action_ftp_server) {
            if (!ensureStoragePermission()) {
                // The FTP menu id is parked, so after a grant dispatchMenuItem starts the FTP
                // screen.
                pendingIndex = R.id.action_ftp_server;
            } else {
                startActivity(new Intent(this, FTPServerActivity.class));
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Name and avatar are reloaded on each resume, so changes made in the profile screen
        // appear on return.
        userNameView.setText(preferences.getDefaultProfileName());
        avatarView.setImageResource(EditProfileActivity.getAvatarResource(preferences.getProfileId()));
        // Reset after use so one event leads to at most one rating check.
        if (pendingRefresh) {
            maybeShowRating();
            pendingRefresh = false;
        }

    }


    /**
     * Handles the four large tool buttons. Each parks its own resume value when storage access is
     * missing: send uses tile index 2, receive and HTTP use view ids that dispatchMenuItem knows,
     * and wireless uses -2.
     */
    protected void onToolClick(View v) {
        if (v.getId() == R.id.btn_send_docs) {
            AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.clickSendEvent);
            if (!ensureStoragePermission()) {
                // Index 2 is the app-explorer tile, so send opens MainActivity on that tab, just
                // as tapping that tile does.
                pendingIndex = 2;
                return;
            }
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("index", 2));
        } else if (v.getId() == R.id.btn_receive_docs) {
            AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.clickReceivedEvent);
            if (!ensureStoragePermission()) {
                pendingIndex = R.id.action_received;
                return;
            }
            startActivity(new Intent(this, ReceivedFilesActivity.class));
        } else if (v.getId() == R.id.btn_wireless) {
            AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.clickReceiveEvent);
            boolean showInfo = WifiMainFragment.isVpnActive(appContext, false);
            // While the info dialog is due, this tap only shows it and does not open the wifi
            // screen; the permission check happens on a later tap.
            if (showInfo) {
                showInfoDialog();
            } else {
                if (!ensureStoragePermission()) {
                    pendingIndex = -2;
                    return;
                }
                startActivity(new Intent(this, WifiMainActivity.class)
                        .putExtra("isReceiveFile", true));
            }
        } else if (v.getId() == R.id.action_http_server) {
            if (!ensureStoragePermission()) {
                pendingIndex = R.id.action_http_server;
                return;
            }
            startActivity(new Intent(this, HttpServerActivity.class));
        }
    }

    protected void openProfile(View v) {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    private void onReceivedFilesClick(View view) {
        onEntryClick(view);
    }

    private void onApkClick(View view) {
        onEntryClick(view);
    }

    private void onAboutClick(View view) {
        onEntryClick(view);
    }

    private void onRateClick(View view) {
        onEntryClick(view);
    }

    private void onSettingsClick(View view) {
        onEntryClick(view);
    }

    private void onShareClick(View view) {
        onEntryClick(view);
    }

    private void onWifiClick(View view) {
        onToolClick(view);
    }

    private void onReceiveClick(View view) {
        onToolClick(view);
    }

    private void onSendFilesClick(View view) {
        onToolClick(view);
    }

    private void onHttpClick(View view) {
        onToolClick(view);
    }

    private void onProfileClick(View view) {
        openProfile(view);
    }

    private void onVipClick(View view) {
        onEntryClick(view);
    }

    private void onVipStateChanged(boolean isVip) {
        refreshVipMenu();
    }

    /**
     * Drawer buttons come here. Only received files, APK and share need storage; the view id is
     * parked on failure, and because these ids are the same ones dispatchMenuItem handles, the
     * grant replays the same action.
     */
    protected void onEntryClick(View v) {
        final int id = v.getId();
        if (id == R.id.action_received || id == R.id.action_apk || id == R.id.action_share) {
            if (!ensureStoragePermission()) {
                pendingIndex = id;
                return;
            }
        }
        dispatchMenuItem(id);
    }
}
