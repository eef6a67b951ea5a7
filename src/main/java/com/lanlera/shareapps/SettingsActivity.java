/*
 * Hosts the settings screen. onCreate installs the toolbar and, on first creation only, adds
 * MainPreferenceFragment to the container, and selecting the home item finishes the activity. The
 * fragment loads one of two preference resources depending on the SDK level. Only below Android
 * 8.0 does it wire the max-backup list, whose summary is rebuilt in onResume and on every change.
 * Changing show_system_app calls setResult(RESULT_OK) on the activity.
 */
package com.lanlera.shareapps;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends BaseAdActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // On re-creation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new MainPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class MainPreferenceFragment extends PreferenceFragmentCompat {
        private ListPreference maxBackupPreference;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Below API 26 (O) the resource includes max_backup_files_apk. On newer versions
            // maxBackupPreference stays null, so onResume changes nothing there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                setPreferencesFromResource(R.xml.preferences_legacy, rootKey);
                maxBackupPreference = findPreference("max_backup_files_apk");
                if (maxBackupPreference != null) {
                    maxBackupPreference.setOnPreferenceChangeListener((preference, newValue) -> onMaxBackupChanged(preference, newValue));
                }
            } else{
                setPreferencesFromResource(R.xml.preferences, rootKey);
            }
            Preference showSystem = findPreference("show_system_app");
            if (showSystem != null) {
                showSystem.setOnPreferenceChangeListener((preference, newValue) -> onShowSystemChanged(preference, newValue));
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (maxBackupPreference != null) {
                String summary = getString(R.string.max_backup_title) + getString(R.string.max_backup_summary, maxBackupPreference.getEntry());
                maxBackupPreference.setSummary(Html.fromHtml(summary));
            }
        }

        /**
         * findIndexOfValue maps the new value to its index, and the element of getEntries() at that index
         * goes into the summary. An unknown value gives -1 and leaves the summary as it was.
         * Returning true lets the new value be saved.
         */
        private boolean onMaxBackupChanged(Preference preference, Object newValue) {
            int index = maxBackupPreference.findIndexOfValue((String) newValue);
            if (index >= 0) {
                String summary = getString(R.string.max_backup_title) + getString(R.string.max_backup_summary, maxBackupPreference.getEntries()[index]);
                maxBackupPreference.setSummary(Html.fromHtml(summary));
            }
            return true;
        }

        /**
         * Always accepts the change; RESULT_OK is set only while getActivity() is non-null.
         */
        private boolean onShowSystemChanged(Preference preference, Object newValue) {
            if (getActivity() != null) {
                getActivity().setResult(RESULT_OK);
            }
            return true;
        }
    }
}
