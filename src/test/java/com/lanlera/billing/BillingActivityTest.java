/*
 * A Robolectric test that answers the Play billing bind with PlayBillingStandIn and opens
 * BillingActivity. It waits for the product list and the trial button, then clicks to buy. The
 * purchase is expected to fail with the failure toast, no VIP status, and the screen still open.
 */
package com.lanlera.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import android.app.Application;
import com.android.vending.billing.PlayBillingStandIn;
import java.util.function.BooleanSupplier;
import com.lanlera.shareapps.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    /** The billing library works on its own threads and answers on the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling and 10 ms sleeps, about 5 s; the assertion after the loop
        // fails the test on a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsProductsAndPurchaseIsDeclined() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registering the service with a filter for BIND_ACTION lets the bind intent resolve to
        // it, and the next line hands that bind the in-process service.
        packages.addServiceIfNotPresent(play);
        packages.addIntentFilterForService(play, new IntentFilter(PlayBillingStandIn.BIND_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(play, new PlayBillingStandIn());

        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.product_list);
        // Three products and the footer; the monthly plan with its free week is selected first.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        TextView button = activity.findViewById(R.id.purchase_button);
        // The button is expected to show the trial text once the first plan is selected.
        await(() -> activity.getString(R.string.billing_btn_trial).contentEquals(button.getText()));

        ((View) button.getParent()).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
        // A declined purchase must leave the user without VIP status.
        assertFalse(account.AccountKt.isVipUser());
        assertFalse(activity.isFinishing());
    }
}
