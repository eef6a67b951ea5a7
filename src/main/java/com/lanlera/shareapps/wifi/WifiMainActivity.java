/*
 * Hosts WifiMainFragment for sending or receiving over Wi-Fi, choosing the mode from the intent's
 * "isReceiveFile" extra. On first creation it builds the fragment's arguments, titles the screen
 * and adds the fragment to the container. On recreation it reuses the fragment the fragment
 * manager already holds. In send mode with nothing pending it finishes at once. The screen stays
 * on while the activity is shown, and isTransferFinished is handed to registerBackCallback.
 */
package com.lanlera.shareapps.wifi;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.lanlera.shareapps.BaseBannerActivity;
import com.lanlera.shareapps.R;
import com.lanlera.shareapps.BaseAdActivity.PendingShareData;
import app.share.AnalyticsTracker;

import java.util.ArrayList;

public class WifiMainActivity extends BaseBannerActivity {

    /**
     * Either newly created or recovered from the container, and read by isTransferFinished.
     */
    private WifiMainFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_main);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AnalyticsTracker.getInstance(getApplicationContext()).logEvent(AnalyticsTracker.clickWifiShareEvent);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A null state means first creation; otherwise the fragment manager has already restored
        // the fragment.
        if (savedInstanceState == null) {
            // During initial setup, plug in the fragment.
            fragment = new WifiMainFragment();
            // A missing extra means send mode.
            boolean isReceiveFile = getIntent().getBooleanExtra("isReceiveFile", false);
            String type = getIntent().getStringExtra("type");
            Bundle args = new Bundle();
            args.putBoolean("isReceiveFile", isReceiveFile);
            args.putString("type", type);
            if (!isReceiveFile) {
                // Zero pending items finishes the activity and returns before the fragment is
                // added, so the banner refresh and back callback are skipped too.
                int selectedCount = getSelectedCount();
                if (selectedCount == 0) {
                    finish();
                    return;
                } else {
                    // For example, a count of 3 formats apps_selected_n with 3.
                    setTitle(getString(R.string.apps_selected_n, selectedCount));
                }
            } else {
                // Receive mode has a fixed title instead of a count.
                setTitle(R.string.wifi_transfer_title);
            }
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment);
            transaction.commit();

        } else {
            // Looks up the restored fragment in the container instead of creating a second one.
            fragment = (WifiMainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            boolean isReceiveFile = getIntent().getBooleanExtra("isReceiveFile", false);
            if (!isReceiveFile) {
                // This branch tests for a null list, whereas first creation tests the count.
                ArrayList selectedFiles = getSelectedFiles();
                if (selectedFiles == null) {
                    finish();
                    return;
                } else {
                    setTitle(getString(R.string.apps_selected_n, selectedFiles.size()));
                }
            } else {
                setTitle(R.string.wifi_transfer_title);
            }
        }
        requestBannerRefresh();
        registerBackCallback(this::isTransferFinished);
    }

    private boolean isTransferFinished() {
        // False while no fragment is attached; otherwise the fragment's canShare result.
        return fragment != null && fragment.canShare();
    }


    /**
     * Protected, so a subclass can supply selections from another source.
     */
    protected ArrayList getSelectedFiles() {
        return PendingShareData.takeSecondList();
    }
    protected int getSelectedCount() {
        return PendingShareData.getSecondSize();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item goes through the back dispatcher and is consumed by returning true.
        if(item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
