/*
 * Clicks the show-system-apps preference on the settings screen, then checks that true was stored
 * in the default preferences and that the activity set RESULT_OK.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void showSystemAppsIsStoredAndReported() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.container);

        // The click turns the stored value from its default false to true.
        fragment.findPreference("show_system_app").performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("show_system_app", false));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
