/*
 * Hosts the purchase screen. A caller starts it through the companion start, which packs a style
 * flag into the intent and passes the final outcome string back to a callback. On create, the
 * screen either closes at once, when BillingManager.isVipAvailable() is true, or queries all
 * products and binds them, sorted, into a RecyclerView whose adapter receives the purchase button.
 * Purchase updates arrive through onPurchasesUpdated, which records Success, Cancel or Failure in
 * result, and the overridden finish returns that string under key_result on every exit path. The
 * style value, clamped to 0 or 1, picks the navigation icon and the enter and exit animations, and
 * it is saved across recreation.
 */
package com.lanlera.billing

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AppState
import app.core.AppUtils
import app.core.HandlerUtils
import app.core.applyInsetPadding
import app.core.launchInScopeMain
import app.core.launchIntentForResult
import app.core.scale
import app.core.tint
import billing.BillingManager
import billing.R
import billing.billingPeriod
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlin.math.max
import kotlin.math.min

class BillingActivity : ComponentActivity(), PurchasesUpdatedListener {
    /**
     * Presentation style, always 0 or 1 after readStyle clamps it; 1 selects the close icon and
     * the billing_enter and billing_exit animations.
     */
    private var style = 0
    /**
     * Outcome reported to the caller by finish; it stays None unless onPurchasesUpdated runs, for
     * example when the user leaves without buying.
     */
    private var result = "None"
    /**
     * Deferred finish posted after a successful purchase; onDestroy cancels it so it cannot run
     * after the activity is gone.
     */
    private val finishTask by HandlerUtils.lazyOf { Runnable { finish() } }

    companion object {
        /**
         * Launches the screen and forwards the returned outcome string to block; the result code
         * is ignored and only the key_result extra is read.
         */
        fun start(
            host: ComponentActivity,
            style: Int = 0,
            block: ((result: String) -> Unit)? = null
        ) {
            val bundle = Bundle().apply {
                putInt("key_style", style)
            }
            val intent = Intent(host, BillingActivity::class.java).apply {
                putExtras(bundle)
            }
            host.launchIntentForResult(intent) { _, data ->
                block?.invoke(getResult(data))
            }
            // The enter animation is applied right after launch so it replaces the default
            // transition; finish applies billing_exit for the same style.
            if (style == 1) {
                host.overridePendingTransition(R.anim.billing_enter, 0)
            }
        }

        private fun readStyle(intent: Intent, bundle: Bundle?): Int {
            // Saved state wins over the intent: when bundle is non-null, the intent extra is never
            // read.
            val value: Int = bundle?.getInt("key_style", 0) ?: intent.getIntExtra("key_style", 0)
            // Clamps to the range 0..1, so 5 becomes 1 and -3 becomes 0.
            return max(min(value, 1), 0)
        }

        /**
         * Falls back to None when there is no data intent or it has no key_result extra.
         */
        private fun getResult(intent: Intent?) = intent?.getStringExtra("key_result") ?: "None"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val color = ContextCompat.getColor(this, R.color.system_bar)
        // Edge-to-edge is enabled before super.onCreate, so the system bar insets are applied by
        // hand below.
        enableEdgeToEdge(SystemBarStyle.dark(color), SystemBarStyle.dark(color))
        super.onCreate(savedInstanceState)
        style = readStyle(intent, savedInstanceState)
        setContentView(R.layout.activity_billing)

        val header: View = findViewById(R.id.billing_content)
        // The content takes the top, bottom and start insets while the toolbar takes only the end
        // inset, so together they cover all four sides.
        header.applyInsetPadding(applyLeft = true, applyTop = true, applyRight = false, applyBottom = true)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyInsetPadding(applyLeft = false, applyTop = false, applyRight = true, applyBottom = false)
        toolbar.setNavigationOnClickListener { closeActivity(it) }

        val icon = if (style == 1) R.drawable.ic_close else R.drawable.ic_arrow_back;
        toolbar.navigationIcon = ContextCompat.getDrawable(this, icon)?.apply {
            // Auto-mirroring flips the arrow in right-to-left layouts.
            isAutoMirrored = true
        }

        setupUpgradeLink()

        val emptyView = findViewById<TextView>(R.id.empty_view)
        val view = findViewById<RecyclerView>(R.id.product_list)
        // When the user is already VIP (isVipAvailable()), the screen shows billing_not_needed and closes before
        // any product query, and finish returns the untouched result, None.
        if (BillingManager.isVipAvailable()) {
            AppUtils.showToast(AppUtils.getStringFormatted(R.string.billing_not_needed))
            finish()
        } else {
            val progress = findViewById<ContentLoadingProgressBar>(R.id.loading_view)
            loadProducts(view, emptyView, progress)
        }
    }

    override fun onDestroy() {
        HandlerUtils.removeCallbacks(finishTask)
        super.onDestroy()
    }

    private fun setupUpgradeLink() {
        val link = findViewById<TextView>(R.id.details_link)
        // Assignment replaces all paint flags with the underline flag instead of adding it to the
        // existing ones.
        link.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        val icon = AppUtils.getDrawable(R.drawable.ic_details_link)
        val color = getColor(R.color.link_icon_tint)
        val drawable = icon.tint(color)
        link.setCompoundDrawables(drawable.scale(1f), null, null, null)
        link.setOnClickListener { openDetails(it) }
    }

    private fun openDetails(view: View?) {
        val intent = Intent(this, BillingDetailsActivity::class.java)
        try {
            startActivity(intent, null)
        } catch (ex: Exception) {
            AppState.isDebuggable
        }
    }

    private fun closeActivity(view: View?) {
        finish()
    }

    /**
     * Starts the query in the activity's scope and hands the resulting product set to bindProducts
     * from the callback.
     */
    private fun loadProducts(
        view: RecyclerView,
        emptyView: TextView,
        progressBar: ContentLoadingProgressBar
    ) = launchInScopeMain {
        progressBar.show()
        BillingManager.queryAllProducts { products ->
            bindProducts(progressBar, view, emptyView, this@BillingActivity, products)
        }
    }

    private fun bindProducts(
        progressBar: ContentLoadingProgressBar,
        view: RecyclerView,
        emptyView: TextView,
        activity: BillingActivity,
        products: Set<ProductDetails>
    ) {
        progressBar.hide()
        // Only logs each product by kind: in-app, or a subscription whose period starts with p1y
        // or p1m. Other products are not logged, and nothing here filters the list.
        for (item in products) {
            if (item.productType == BillingClient.ProductType.INAPP) {
                AppUtils.logDebug("Billing", "一次性购买商品：${item}")
            } else if (item.billingPeriod?.startsWith("p1y") == true) {
                AppUtils.logDebug("Billing", "按年订阅商品：${item}")
            } else if (item.billingPeriod?.startsWith("p1m") == true) {
                AppUtils.logDebug("Billing", "按月订阅商品：${item}")
            }
        }
        // An empty set hides the list and shows no_products, and the purchase panel stays as it
        // was.
        if (products.isEmpty()) {
            view.visibility = View.GONE
            emptyView.text = activity.getString(R.string.no_products)
            emptyView.visibility = View.VISIBLE
        } else {
            val adapterButton = activity.findViewById<TextView>(R.id.purchase_button)
            emptyView.visibility = View.GONE
            (adapterButton.parent as View).apply {
                visibility = View.VISIBLE
                background = AppUtils.getDrawable(R.drawable.bg_purchase_panel)
            }
            view.visibility = View.VISIBLE
            val manager = LinearLayoutManager(activity).apply {
                this.orientation = RecyclerView.VERTICAL
            }
            view.layoutManager = manager
            view.addItemDecoration(DividerDecoration())
            // Sorting by the string productType + period puts in-app products ahead of
            // subscriptions, because "inapp" sorts before "subs", and it orders subscriptions by
            // their period text.
            val list = products.sortedWith { it1, it2 ->
                val s1 = it1.productType + " + " + it1.billingPeriod
                val s2 = it2.productType + " + " + it2.billingPeriod
                compareValues(s1, s2)
            }
            // The adapter receives the purchase button, which sits outside the list, together with
            // the sorted products.
            view.adapter = BillingAdapter(activity, adapterButton, list)
        }
    }

    /**
     * Only OK schedules the close, 500 ms later. Cancel and Failure leave the screen open, and a
     * later update overwrites result; the purchases list is not read.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                this.result = "Success"
                val msg = getString(R.string.purchase_succeeded)
                AppUtils.showToast(msg)
                HandlerUtils.postDelayed(finishTask, 500)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                this.result = "Cancel"
                val msg = getString(R.string.purchase_canceled)
                AppUtils.showToast(msg)
            }
            else -> {
                // Handle any other error responses.
                this.result = "Failure"
                val msg = getString(R.string.purchase_failed)
                AppUtils.showToast(msg)
            }
        }
    }

    /**
     * Paints one rounded, card-coloured rectangle behind the list, spanning from the top of the
     * RecyclerView down to the bottom of the second-to-last item.
     */
    private class DividerDecoration : RecyclerView.ItemDecoration() {
        /**
         * Shared Rect that getItemOffsets fills; it stays empty, so nothing is drawn, until that
         * item is measured.
         */
        private val bounds = Rect()
        /**
         * Built lazily on the first draw with non-empty bounds, and it takes its bounds from the
         * Rect at that moment.
         */
        private val dividerDrawable by lazy { buildDrawable() }

        private fun buildDrawable() = GradientDrawable().apply {
            setColor(AppUtils.getColor(R.color.card_background))
            setCornerRadius(AppUtils.dpToPx(8f))
            bounds = this@DividerDecoration.bounds
        }

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // 获取当前 view 的位置（position）
            val position = parent.getChildAdapterPosition(view)
            val itemCount = parent.adapter?.itemCount ?: 0
            // With 5 items the match is position 3, so the rectangle covers rows 0 to 3 and leaves
            // the last row outside it.
            if (position == itemCount - 2) {
                bounds.set(view.left, 0, view.right, view.bottom)
            }
            super.getItemOffsets(outRect, view, parent, state)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Drawing in onDraw places the rectangle beneath the item views.
            if (!bounds.isEmpty) {
                dividerDrawable.draw(c)
            }
            super.onDraw(c, parent, state)
        }
    }

    /**
     * Every close path, including the navigation button and the delayed finishTask, passes through
     * here, so the caller always gets RESULT_OK with the result string.
     */
    override fun finish() {
        setResult(RESULT_OK, Intent().apply {
            putExtra("key_result", result)
        })
        super.finish()
        // The exit animation is applied after super.finish so it overrides the default closing
        // transition.
        if (style == 1) {
            overridePendingTransition(0, R.anim.billing_exit)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that readStyle restores the same style after recreation, in preference to the
        // intent.
        outState.putInt("key_style", style)
        super.onSaveInstanceState(outState)
    }
}
