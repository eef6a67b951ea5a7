/*
 * Fragment base that sends files to the app's share chooser and shows an interstitial ad when the
 * user comes back. Each share path logs an analytics event, builds a send intent, hands it with
 * the URI lists to MyShareChooserActivity, and sets shareLaunched. On the next onStart that flag
 * triggers the interstitial, and onStart and onResume both clear it, so the ad is tried once per
 * share.
 */
package com.lanlera.shareapps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;


import app.ads.InterstitialCache;
import app.share.AnalyticsTracker;

import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;

import java.util.ArrayList;

public class ShareFragment extends BaseShareFragment {
    protected boolean shareLaunched = false;

    /**
     * Wraps the URI and its alternate in one-item lists; shareLaunched is set even when there is
     * no context and nothing was started.
     */
    protected void shareSingle(Uri uri, Uri alt, String mimeType) {
        Bundle params = new Bundle();
        params.putString("type", mimeType);
        AnalyticsTracker.getInstance(getContext()).logEventWithBundle(AnalyticsTracker.clickShareEvent, params);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        // Pass intent as an extra to MyShareChooserActivity
        if(getContext() != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);
            ArrayList<Uri> altUris = new ArrayList<>();
            altUris.add(alt);
            MyShareChooserActivity.start(getContext(), shareIntent, uris, altUris);
        }
        shareLaunched = true;
    }

    /**
     * The analytics event is logged before the empty check, and a null or empty list returns
     * without starting anything. More than one URI uses ACTION_SEND_MULTIPLE, and one URI uses
     * ACTION_SEND.
     */
    public static void shareFiles(Context context, ArrayList uris, ArrayList altUris, String mimeType) {
        Bundle params = new Bundle();
        params.putString("type", mimeType);
        AnalyticsTracker.getInstance(context).logEventWithBundle(AnalyticsTracker.clickShareEvent, params);
        Intent intent;
        if(uris == null || uris.size() == 0)
            return;
        if(uris.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType(mimeType);
        } else  {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
        }
        if(context != null) {
            MyShareChooserActivity.start(context, intent, uris, altUris);
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns false here; subclasses override it.
     */
    public boolean isAdEligible() {
        return false;
    }

    /**
     * The back check the main screen asks of its tabs is this fragment's isAdEligible.
     */
    @Override
    public boolean canShare() {
        return isAdEligible();
    }

    public void onResume() {
        super.onResume();
        shareLaunched = false;
    }

    public void  onStart() {
        super.onStart();
        // The flag is still set at this point because onStart runs before onResume clears it.
        if(shareLaunched && getActivity() != null) {
            // show() returns at once when no ad is loaded.
            InterstitialCache.getInstance(getContext()).show(getActivity(), null);
        }
        shareLaunched = false;
    }

    protected void shareItems(ArrayList uris, ArrayList altUris, String type) {
        if(getContext() != null) {
            shareFiles(getContext(), uris, altUris, type);
            shareLaunched = true;
        }
    }
}
