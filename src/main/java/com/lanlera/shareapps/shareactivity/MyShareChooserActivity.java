package com.lanlera.shareapps.shareactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import share.ShareIntentBuilder;

/**
 * Share hand-off: receives the send intent built by the share fragments plus the selected URIs,
 * puts the URIs (and the optional text URIs) into the send intent and offers it to the apps that
 * can take it, then finishes.
 */
public class MyShareChooserActivity extends Activity {

    public static void start(Context context, Intent shareIntent, ArrayList uris, ArrayList texts) {
        Intent intent = new ShareIntentBuilder(context).withShareIntent(shareIntent).build();
        intent.putParcelableArrayListExtra("uris", uris);
        intent.putParcelableArrayListExtra("texts", texts);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent shareIntent = getIntent().getParcelableExtra("shareIntent");
        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("uris");
        if (shareIntent != null && uris != null && !uris.isEmpty()) {
            if (Intent.ACTION_SEND_MULTIPLE.equals(shareIntent.getAction())) {
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, null));
        }
        finish();
    }
}
