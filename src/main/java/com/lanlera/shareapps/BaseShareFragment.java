/*
 * Logs a share analytics event and opens MyShareChooserActivity with a send intent plus the URI
 * and text lists. shareInProgress is set when a share starts; when onStart runs with the flag set and
 * getActivity() non-null, an interstitial is shown, and both onStart and onResume clear the flag.
 */
package com.lanlera.shareapps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;

import app.ads.InterstitialCache;

import app.share.AnalyticsTracker;

import java.util.ArrayList;

public class BaseShareFragment extends Fragment {
    protected boolean shareInProgress = false;

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Logs the share event and opens the share chooser for the given URIs.
     *
     * @param type MIME type of the shared content
     */
    public static void shareContent(Context context, ArrayList shareUriList, ArrayList shareTextList, String type) {
        Bundle params = new Bundle();
        params.putString("type", type);
        AnalyticsTracker.getInstance(context).logEventWithBundle(AnalyticsTracker.clickShareEvent, params);
        // The event is logged before this check, so a null or empty list still logs a share but
        // opens nothing.
        if (shareUriList == null || shareUriList.size() == 0) {
            return;
        }
        Intent sendIntent = null;
        // Two or more URIs select ACTION_SEND_MULTIPLE and one selects ACTION_SEND; the intent
        // holds only the type, and the lists reach the chooser as separate arguments.
        if (shareUriList.size() > 1) {
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType(type);
        } else {
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(type);
        }
        if (context != null) {
            MyShareChooserActivity.start(context, sendIntent, shareUriList, shareTextList);
        }


    }

    public boolean canShare() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        shareInProgress = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (shareInProgress && getActivity() != null) {
            InterstitialCache.getInstance(getActivity()).show(getActivity(), null);
        }
        shareInProgress = false;

    }


    /**
     * Wraps the one URI and the one alternate URI into single-item lists for the chooser.
     */
    protected void shareUris(Uri uri, Uri altUri, String type) {
        Bundle params = new Bundle();
        params.putString("type", type);
        AnalyticsTracker.getInstance(getContext()).logEventWithBundle(AnalyticsTracker.clickShareEvent, params);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        shareIntent.setType(type);
        if (getContext() != null) {
            ArrayList uris = new ArrayList<Uri>();
            uris.add(uri);
            ArrayList altUris = new ArrayList<Uri>();
            altUris.add(altUri);
            MyShareChooserActivity.start(getContext(), shareIntent, uris, altUris);
        }

        shareInProgress = true;
    }

    protected void shareList(ArrayList shareImageUriList, ArrayList shareTextList, String type) {
        if (getContext() != null) {
            // shareInProgress is set only when getContext() is non-null, after shareContent returns.
            shareContent(getContext(), shareImageUriList, shareTextList, type);
            shareInProgress = true;
        }

    }


}
