/*
 * Types a name, picks the avatar at grid position 2 and taps the done menu item. The test then
 * reads AppSettings to check that both were saved and that the screen closed.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    @Test
    public void doneSavesTypedNameAndPickedAvatar() {
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        activity.nameInput.setText("Kitchen tablet");
        // Grid position 2 is the third avatar.
        activity.avatarGrid.performItemClick(null, 2, 2);

        shadowOf(activity).clickMenuItem(R.id.menu_done);

        AppSettings settings = AppSettings.getInstance(activity.getApplicationContext());
        assertEquals("Kitchen tablet", settings.getDefaultProfileName());
        // Position 2 is saved as profile id 3 here, one more than the position.
        assertEquals(3, settings.getProfileId());
        assertTrue(activity.isFinishing());
    }
}
