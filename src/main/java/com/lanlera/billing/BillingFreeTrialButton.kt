/*
 * A text button that stays hidden until it finds a free trial to offer. Each time its window gains
 * focus, it either hides itself, when isBillingSupported() is true, or, if it is still hidden and
 * idle, queries all products. If the first product with an intro offer has a free-trial label,
 * that label becomes its text, and a click opens BillingActivity, logging an Enter event and later
 * the returned outcome.
 */
package com.lanlera.billing

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatTextView
import app.core.AppState
import app.core.ContextUtils
import app.core.LifecycleExt
import com.android.billingclient.api.ProductDetails

class BillingFreeTrialButton(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {

    /**
     * True from the start of checkTrial until processProducts runs, so focus changes in between do
     * not start a second query.
     */
    private var checkInProgress = false

    init {
        visibility = View.GONE
    }

    private fun checkTrial() {
        checkInProgress = true
        val activity = ContextUtils.findComponentActivity(this) ?: return
        LifecycleExt.launchInScopeMain(activity) {
            BillingManager.queryAllProducts { products ->
                processProducts(activity, products)
            }
        }
    }

    private fun processProducts(
        activity: ComponentActivity,
        products: Set<ProductDetails>
    ) {
        checkInProgress = false
        // Only the first product with an intro offer is considered; if it yields no free-trial
        // label, the button stays hidden.
        val product = products.firstOrNull { p -> p.hasIntroOffer() }
        val trial = product?.getFreeTrialLabel()
        if (trial != null && !BillingManager.isBillingSupported()) {
            text = trial
            visibility = View.VISIBLE
            setOnClickListener { openPurchase(activity, it) }
        }
    }

    private fun openPurchase(activity: ComponentActivity, view: View?) {
        // Uses the default style 0; the outcome, one of Success, Cancel, Failure or None, is
        // logged as Iap_FreeTrail_ plus the result when the screen returns.
        BillingActivity.start(activity, block = { result -> logEvent(result) })
        logEvent("Enter")
    }

    private fun logEvent(result: String) {
        AppState.logEvent("Iap_FreeTrail_$result")
    }

    /**
     * Regaining focus after the purchase screen closes rechecks billing, so a button already shown
     * is hidden once isBillingSupported() becomes true.
     */
    override fun onWindowFocusChanged(focused: Boolean) {
        super.onWindowFocusChanged(focused)
        if (focused) {
            if (BillingManager.isBillingSupported()) {
                visibility = View.GONE
            } else if (visibility == View.GONE && !checkInProgress) {
                checkTrial()
            }
        }
    }
}
