/*
 * Tests the home screen for a verified buyer, for an unpaid user and while offline. startHome
 * gives the purchase query sent at start time a fixed spell to finish. The paid test puts its own
 * RSA public key into BillingManager, signs an order JSON with the matching private key and feeds
 * it to onPurchasesUpdated, then restores the original key. Two tests change shared static state,
 * and both reset it in finally blocks so later tests in the same process see the usual values.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanlera.billing.BillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import app.settings.AppSettings;

import billing.BillingManager;

/**
 * The home screen's paid and unpaid paths. The paid case signs an order with a key made here and
 * hands that key to BillingManager, test code only: the app ships no key, so no real order verifies.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashPurchaseTest {
    /**
     * Always runs all 50 rounds of idling and 10 ms sleeps, about half a second, with no early
     * exit.
     */
    private static SplashActivity startHome() throws InterruptedException {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the purchase query that the start sends finish first.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return home;
    }

    @Test
    public void verifiedPurchaseTakesThePaidPath() throws Exception {
        SplashActivity home = startHome();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Reads the static delegate object that holds BillingManager's lazily created public key,
        // then its stored value.
        Field field = BillingManager.class.getDeclaredField("publicKey$delegate");
        field.setAccessible(true);
        Object lazy = field.get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        Object shipped = value.get(lazy);
        // X.509 encoding of the generated key, as Base64, replaces the stored value; the old value
        // is kept in shipped.
        value.set(lazy, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        try {
            // The signature covers exactly these characters, and the same string goes into the
            // Purchase, so verification against the new key succeeds.
            String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.lanlera.shareapps\",\"productId\":\"vip\","
                    + "\"purchaseState\":0,\"purchaseToken\":\"t1\",\"acknowledged\":true}";
            // SHA1withRSA over the UTF-8 bytes.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
            BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
            BillingManager.INSTANCE.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        } finally {
            // Restored even when signing or the update throws.
            value.set(lazy, shipped);
        }
        // Runs whatever the purchase update posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // A verified buyer gets a message dialog instead of the billing screen: the entry is off,
        // no activity starts and the dialog says vip_upgraded.
        assertFalse(MainApplication.getInstance().isVipEntryEnabled());
        shadowOf(home).clickMenuItem(R.id.action_show_vip);
        assertNull(shadowOf(home).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.vip_upgraded), message.getText().toString());
    }

    /** With the blacklist check switched off, an unpaid user's home screen still asks for its banner. */
    @Test
    public void withTheBlacklistOffTheHomeScreenAsksForItsBanner() throws Exception {
        // Only the start runs with the check off.
        AppSettings.gaidBlacklistEnabled = false;
        try {
            startHome();
        } finally {
            AppSettings.gaidBlacklistEnabled = true;
        }
        // The logged failure shows a banner load was tried.
        assertTrue(ShadowLog.getLogsForTag("ShareAppsAds").stream()
                .anyMatch(log -> log.msg.startsWith("Banner load failed")));
    }

    @Test
    public void withoutPurchaseTheVipEntryOpensBilling() throws Exception {
        SplashActivity home = startHome();

        // Without a purchase, the entry stays enabled and opens BillingActivity.
        assertTrue(MainApplication.getInstance().isVipEntryEnabled());
        shadowOf(home).clickMenuItem(R.id.action_show_vip);
        assertEquals(BillingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheBillingGuideDoesNotOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Not the first start, so only the missing network keeps the guide back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("launchAppTimes", 2).commit();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity home = startHome();
        // Runs tasks due within the next 300 ms, so a guide posted with a short delay would have
        // started by the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
