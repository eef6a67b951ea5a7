/*
 * Logs a share analytics event and opens MyShareChooserActivity with a send intent plus the URI
 * and text lists. shareInProgress is set when a share starts; when b1 runs with the flag set and
 * r() non-null, an interstitial is shown, and both b1 and Z0 clear the flag.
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
    public void J0() {
        super.J0();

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
    public void Z0() {
        super.Z0();
        shareInProgress = false;
    }

    @Override
    public void b1() {
        super.b1();
        if (shareInProgress && r() != null) {
            InterstitialCache.getInstance(r()).show(r(), null);
        }
        shareInProgress = false;

    }


    /**
     * Wraps the one image URI and the one text URI into single-item lists for the chooser.
     */
    protected void shareUris(Uri uriToImage, Uri toText, String type) {
        Bundle params = new Bundle();
        params.putString("type", type);
        AnalyticsTracker.getInstance(x()).logEventWithBundle(AnalyticsTracker.clickShareEvent, params);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        shareIntent.setType(type);
        if (x() != null) {
            ArrayList uriToImageList = new ArrayList<Uri>();
            uriToImageList.add(uriToImage);
            ArrayList textList = new ArrayList<Uri>();
            textList.add(toText);
            MyShareChooserActivity.start(x(), shareIntent, uriToImageList, textList);
        }

        shareInProgress = true;
    }

    protected void shareList(ArrayList shareImageUriList, ArrayList shareTextList, String type) {
        if (x() != null) {
            // shareInProgress is set only when x() is non-null, after shareContent returns.
            shareContent(x(), shareImageUriList, shareTextList, type);
            shareInProgress = true;
        }

    }


}
