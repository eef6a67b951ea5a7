/*
 * Sends share intents straight to ShareReceiverActivity: SEND_MULTIPLE with two image URIs must
 * keep the screen open with a title counting two items, and another action must close it.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverActivityTest {
    private static Intent share(String action) {
        return new Intent(action).setClass(RuntimeEnvironment.getApplication(), ShareReceiverActivity.class)
                .setType("image/*");
    }

    @Test
    public void sendMultipleHandsBothItemsToTheSendScreen() {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse("content://media/external/images/media/1"));
        uris.add(Uri.parse("content://media/external/images/media/2"));
        Intent intent = share(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        ShareReceiverActivity activity = Robolectric.buildActivity(ShareReceiverActivity.class, intent).setup().get();

        assertFalse(activity.isFinishing());
        // The title is apps_selected_n formatted with 2, one per URI in EXTRA_STREAM.
        assertEquals(activity.getString(R.string.apps_selected_n, 2), activity.getTitle().toString());
    }

    @Test
    public void otherActionsCloseTheScreen() {
        ShareReceiverActivity activity = Robolectric.buildActivity(ShareReceiverActivity.class,
                share(Intent.ACTION_VIEW)).setup().get();

        // ACTION_VIEW is not a share action, so the screen finishes during setup.
        assertTrue(activity.isFinishing());
    }
}
