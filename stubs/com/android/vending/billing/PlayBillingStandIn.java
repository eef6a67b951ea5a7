/*
 * Stand-in for the Google Play Store's billing service (not here: no Play Store under Robolectric).
 * The served Play Billing library binds to "com.android.vending.billing.InAppBillingService.BIND"
 * and talks to the binder it gets through its service interface; this binder is that interface in
 * process. It lists the products the app asks for from a small catalogue, reports no purchases
 * (unpaid) and declines every purchase flow with BILLING_UNAVAILABLE. Tests register it with
 * Robolectric's package manager and service binding.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import com.google.android.gms.internal.play_billing.zzaa;
import com.google.android.gms.internal.play_billing.zzac;
import com.google.android.gms.internal.play_billing.zzae;
import com.google.android.gms.internal.play_billing.zzag;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzak;
import com.google.android.gms.internal.play_billing.zzan;
import com.google.android.gms.internal.play_billing.zzap;
import com.google.android.gms.internal.play_billing.zzy;
import java.util.ArrayList;

public class PlayBillingStandIn extends Binder implements zzan {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;

    public PlayBillingStandIn() {
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** No purchases: empty item, data and signature lists. */
    private static Bundle noPurchases() {
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return bundle;
    }

    private static String phase(String period, long micros, String price, int recurrence, int cycles) {
        return "{\"billingPeriod\":\"" + period + "\",\"priceAmountMicros\":" + micros
                + ",\"formattedPrice\":\"" + price + "\",\"priceCurrencyCode\":\"USD\","
                + "\"recurrenceMode\":" + recurrence + ",\"billingCycleCount\":" + cycles + "}";
    }

    private static String offer(String basePlan, String offerId, String... phases) {
        return "{\"basePlanId\":\"" + basePlan + "\","
                + (offerId == null ? "" : "\"offerId\":\"" + offerId + "\",")
                + "\"offerIdToken\":\"" + basePlan + "-" + (offerId == null ? "base" : offerId) + "\","
                + "\"offerTags\":[],\"pricingPhases\":[" + String.join(",", phases) + "]}";
    }

    /** The catalogue: a lifetime purchase, a monthly plan with a free week and a yearly plan. */
    private static String details(String id, String type) {
        String head = "{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"title\":\"Premium (Share Apps)\","
                + "\"name\":\"Premium\",\"description\":\"No ads\",\"skuDetailsToken\":\"token-" + id + "\",";
        if ("inapp".equals(type) && id.equals("vip_lifetime")) {
            return head + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":19990000,"
                    + "\"formattedPrice\":\"$19.99\",\"priceCurrencyCode\":\"USD\",\"offerIdToken\":\"lifetime\"}}";
        }
        if ("subs".equals(type) && id.equals("vip_monthly")) {
            String base = phase("P1M", 1990000, "$1.99", 1, 0);
            return head + "\"subscriptionOfferDetails\":[" + offer("monthly", null, base) + ","
                    + offer("monthly", "trial", phase("P1W", 0, "Free", 2, 1), base) + "]}";
        }
        if ("subs".equals(type) && id.equals("vip_yearly")) {
            return head + "\"subscriptionOfferDetails\":["
                    + offer("yearly", null, phase("P1Y", 9990000, "$9.99", 1, 0)) + "]}";
        }
        return null;
    }

    /** Product details for the requested ids of one type; ids not in the catalogue are left out. */
    @Override
    public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extraParams) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                String json = details(id, type);
                if (json != null) list.add(json);
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", list);
        return bundle;
    }

    /** Buy intent: declined. */
    @Override
    public Bundle zzg(int apiVersion, String packageName, String sku, String type, String payload, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String payload) {
        return response(BILLING_UNAVAILABLE);
    }

    /** Billing supported, at every API level asked about. */
    @Override public int zza(int apiVersion, String packageName, String type) { return OK; }
    @Override public int zzy(int apiVersion, String packageName, String type) { return OK; }
    @Override public int zzc(int apiVersion, String packageName, String type, Bundle extraParams) { return OK; }

    /** Purchase queries and history: none. */
    @Override public Bundle zzi(int apiVersion, String packageName, String type, String token) { return noPurchases(); }
    @Override public Bundle zzj(int apiVersion, String packageName, String type, String token, Bundle extraParams) { return noPurchases(); }
    @Override public Bundle zzh(int apiVersion, String packageName, String type, String token, Bundle extraParams) { return noPurchases(); }

    /** Other calls (acknowledge, consume, old-style details, alternative billing): unavailable. */
    @Override public Bundle zzd(int apiVersion, String packageName, String type, Bundle extraParams) { return response(BILLING_UNAVAILABLE); }
    @Override public Bundle zze(int apiVersion, String packageName, String type, Bundle extraParams) { return response(BILLING_UNAVAILABLE); }
    @Override public Bundle zzk(int apiVersion, String packageName, String type, Bundle extraParams) { return response(BILLING_UNAVAILABLE); }
    @Override public void zzm(int apiVersion, String packageName, Bundle extraParams, zzy callback) {}
    @Override public void zzn(int apiVersion, String packageName, Bundle extraParams, zzaa callback) {}
    @Override public void zzo(int apiVersion, String packageName, Bundle extraParams, zzac callback) {}
    @Override public void zzp(int apiVersion, String packageName, Bundle extraParams, zzae callback) {}
    @Override public void zzq(int apiVersion, String packageName, Bundle extraParams, zzag callback) {}
    @Override public void zzr(int apiVersion, String packageName, Bundle extraParams, zzai callback) {}
    @Override public void zzs(int apiVersion, String packageName, Bundle extraParams, zzak callback) {}
    @Override public void zzt(int apiVersion, String packageName, Bundle extraParams, zzap callback) {}
}
