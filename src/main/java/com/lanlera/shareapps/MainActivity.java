/*
 * Hosts the main screen: a toolbar, a five-tab ViewPager of sharing fragments chosen by platform
 * level, a TabLayout bound to the pager, and an ad container. onCreate builds the pager through
 * setupPager, then selects the tab named by the launching intent's "index" extra. Each page change
 * goes through notifyPageSelected to setCurrentPage, which flags only the selected fragment and
 * rebuilds the options menu. Permission grants and activity results are routed back to the apps or
 * media fragment kept in fields, so those fields must be set by setupPager before such callbacks
 * can reach them.
 */
package com.lanlera.shareapps;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.filebrowser.FileBrowserFragment;
import com.lanlera.shareapps.device.DeviceFragmentR;

import photo.picker.PickedFileFragment;

import apps.AppsFragment;
import media.MediaFragment;
import documents.DocumentsFragment;

import app.share.AnalyticsTracker;

public class MainActivity extends BaseBannerActivity {
    private TabLayout tabLayout;
    private ViewGroup adContainer;
    private AppsFragment appsFragment;
    private MediaFragment mediaFragment;
    private TabPagerAdapter pagerAdapter;

    /**
     * Static entry point used by the page listener; it forwards to the private setCurrentPage of
     * the given activity.
     */
    static void notifyPageSelected(MainActivity activity, int position) {
        activity.setCurrentPage(position);
    }

    /**
     * Tells every page whether it is the current one: for position 2, page 2 gets setUserVisibleHint(true)
     * and pages 0, 1, 3 and 4 get setUserVisibleHint(false). The menu is then invalidated so it is rebuilt for the
     * newly selected tab.
     */
    private void setCurrentPage(int position) {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getItem(i).setUserVisibleHint(i == position);
        }
        invalidateOptionsMenu();
    }

    /**
     * Back-press check handed to the base class in onCreate: it asks the fragment of the selected
     * tab whether canShare holds. Every page is cast to BaseShareFragment, so each fragment added
     * in setupPager must extend it or the cast fails.
     */
    private boolean isCurrentTabReady() {
        int tabIndex = tabLayout.getSelectedTabPosition();
        return ((BaseShareFragment) pagerAdapter.getItem(tabIndex)).canShare();
    }

    /**
     * Tab order is fixed by the addFragment calls: 0 file browser, 1 apps, 2 app archives, 3
     * documents, 4 media; the page listener below relies on index 4 being the media tab.
     */
    private void setupPager(ViewPager viewPager) {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        appsFragment = new AppsFragment();
        mediaFragment = new MediaFragment();

        // From Android 11 (R) the document-picker share screen replaces the direct file browser under
        // the same tab title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pagerAdapter.addFragment(new DeviceFragmentR(), getString(R.string.tab_pin));
        } else {
            pagerAdapter.addFragment(new FileBrowserFragment(), getString(R.string.tab_pin));
        }
        pagerAdapter.addFragment(appsFragment, getString(R.string.tab_applications));
        // From Android 13 (TIRAMISU) both the archive and the document tab use PickedFileFragment,
        // told apart by its boolean argument: false for archives, true for documents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pagerAdapter.addFragment(new PickedFileFragment(false), getString(R.string.tab_app_archivers));
        } else {
            pagerAdapter.addFragment(new ApkActivityFragment(), getString(R.string.tab_app_archivers));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pagerAdapter.addFragment(new PickedFileFragment(true), getString(R.string.tab_documents));
        } else {
            pagerAdapter.addFragment(new DocumentsFragment(), getString(R.string.tab_documents));
        }
        pagerAdapter.addFragment(mediaFragment, getString(R.string.tab_media));
        viewPager.setAdapter(pagerAdapter);
        // With five pages, a limit of 4 keeps every page alive from any position; from page 0,
        // pages 1 to 4 all stay within the limit, so fragments keep their state across swipes.
        viewPager.setOffscreenPageLimit(4);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                notifyPageSelected(MainActivity.this, position);
                // Index 4 is the media tab; the audio permission exists only from Android 13, so
                // older versions skip the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && position == 4) {
                    ensurePermission(Manifest.permission.READ_MEDIA_AUDIO); //request permission when tab selected
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so index i of
     * one always matches index i of the other.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List fragments = new ArrayList();
        private final List titles = new ArrayList();

        public TabPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) titles.get(position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Override
    public String getBannerId() {
        return bannerId;
    }

    /**
     * Reloads the fragment whose data the granted permission unlocks; any other permission is
     * ignored.
     */
    @Override
    protected void onPermissionGranted(String permission) {
        if (permission.equals(Manifest.permission.READ_MEDIA_AUDIO)) {
            mediaFragment.loadMedia();
        } else if (permission.equals("com.android.permission.GET_INSTALLED_APPS")) {
            appsFragment.reloadApps();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 with RESULT_OK triggers an app list reload; the null check covers the
        // case where no pager was found and setupPager never ran.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (appsFragment != null) {
                appsFragment.reloadApps();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getApplicationContext());
        tracker.logEvent(AnalyticsTracker.showSelectFilesEvent);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

        // setupPager runs only if the layout contains a pager; otherwise the fragment fields and
        // the adapter stay null.
        ViewPager viewPager = findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupPager(viewPager);
        }
        adContainer = findViewById(R.id.adContainer);

        Intent intent = getIntent();
        // The launching intent may name a starting tab; without the extra the first tab (0) is
        // shown.
        int fragmentIndex = intent.getIntExtra("index", 0);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.setCurrentItem(fragmentIndex);
        // Registered after the pager and tabLayout are set up, since the readiness check reads
        // both.
        registerBackCallback(this::isCurrentTabReady);
        ensureStoragePermission();
        // The ad container is attached before a banner refresh is requested.
        attachContainer(adContainer);
        requestBannerRefresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button is treated like the system back action.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
