/*
 * Feeds files shared from other apps into the WifiMainActivity flow. It overrides getSelectedFiles
 * to read the Uris from an incoming SEND or SEND_MULTIPLE intent, and getSelectedCount to report
 * how many were received.
 */
package com.lanlera.shareapps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanlera.shareapps.wifi.WifiMainActivity;

import java.util.ArrayList;

public class ShareReceiverActivity extends WifiMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both actions require a non-null MIME type. SEND yields a one-element list, which holds null
     * when EXTRA_STREAM is absent, while SEND_MULTIPLE returns the extra's list as it is. Any
     * other action finishes the activity and returns null.
     */
    @Override
    protected ArrayList getSelectedFiles() {
        Intent selectedItemsIntent = getIntent();
        String action = selectedItemsIntent.getAction();
        String type = selectedItemsIntent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = selectedItemsIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);
            return uris;
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            return selectedItemsIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else {
            finish();
        }
        return null;
    }

    @Override
    protected int getSelectedCount() {
        // Reads the intent again on each call; a null result, as for an unsupported action, counts
        // as zero.
        ArrayList items = getSelectedFiles();
        if (items != null) {
            return items.size();
        }
        return 0;
    }
}
