/*
 * The APK backups screen that the home drawer opens below Android 11: it shows
 * ApkActivityFragment.
 */
package com.lanlera.shareapps;

import android.os.Bundle;

public class ApkActivity extends BaseBannerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ApkActivityFragment())
                    .commit();
        }
    }
}
