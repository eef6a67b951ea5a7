/*
 * Drives the product list on the billing screen: one card per ProductDetails, followed by a
 * footer. A single selection is shared by the cards, the purchase button label and the footer's
 * description text. Selection starts on the first product with a free trial, otherwise on the
 * first item, and changes when a card is clicked. Each change rebinds every row and rewrites the
 * button label and the description. A click on the purchase button's parent launches the purchase
 * flow for whatever is selected at that moment, and shows a toast if the launch reports failure.
 */
package com.lanlera.billing

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.BillingManager
import app.billing.R
import app.billing.billingPeriod
import app.billing.formattedPrice
import app.billing.freeTrialDays
import app.billing.hasFreeTrial
import app.core.blendColor
import app.core.dpToPx
import app.core.dpToPxRounded
import app.core.getColorCompat
import app.core.getFormattedString
import app.core.getIntegerRes
import app.core.launchInScope
import app.core.showToast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

class ProductAdapter(
    private val host: BillingActivity,
    private val purchaseBtn: TextView,
    productDetails: List<ProductDetails>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Null until the posted initial selection runs, so purchase clicks before then do nothing.
     */
    private var selectedProduct: ProductDetails? = null
    private val items = mutableListOf<ProductDataItem>()
    /**
     * The footer's text view, captured when the footer row is bound; while it is null, description
     * updates are skipped.
     */
    private var descriptionView: TextView? = null
    /**
     * One drawable reused as the background of whichever card is currently selected.
     */
    private val selectedBackground: LayerDrawable

    init {
        val gradient = GradientDrawable().apply {
            colors = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN)
            cornerRadius = dpToPx(8f)
            gradientType = GradientDrawable.LINEAR_GRADIENT
            orientation = GradientDrawable.Orientation.BL_TR
        }
        val shine = GradientDrawable().apply {
            cornerRadius = dpToPx(8f)
            // The middle stop blends the card colour by the integer resource read as a fraction,
            // e.g. 30 becomes 0.3f.
            colors = getColorCompat(R.color.billing_card_background).let { color ->
                intArrayOf(
                    color,
                    blendColor(color, getIntegerRes(R.integer.billing_card_blend_percent) / 100f),
                    color
                )
            }
        }
        // The shine layer is inset 3dp on every side, so the gradient beneath shows only as a 3dp
        // coloured frame.
        selectedBackground = LayerDrawable(arrayOf(gradient, shine)).apply {
            val margin = dpToPxRounded(3)
            setLayerInset(1, margin, margin, margin, margin)
        }
        productDetails.forEach {
            items.add(ProductDataItem(R.layout.item_billing_product, it))
        }
        // The footer goes last and carries no product, which onBindViewHolder uses to tell it
        // apart from the cards.
        items.add(ProductDataItem(R.layout.item_billing_footer))
        (purchaseBtn.parent as View).setOnClickListener {
            selectedProduct?.also {
                // A false result from the coroutine-launched purchase flow shows the failure
                // toast.
                host.launchInScope {
                    if (!BillingManager.launchPurchaseFlow(host, it, host)) {
                        showToast(getFormattedString(R.string.billing_purchase_failed))
                    }
                }
            }
        }
        // Posted so the default choice runs after construction; with no products, items[0] is the
        // footer and the selection stays null.
        purchaseBtn.post {
            items.find {
                it.product?.hasFreeTrial == true
            }?.also {
                selectedProduct = it.product
            } ?: let {
                selectedProduct = items[0].product
            }
            setSelectedProduct(selectedProduct)
        }
    }

    private fun setSelectedProduct(product: ProductDetails?) {
        selectedProduct = product
        // Full refresh so the previous card loses its highlight and the new one gains it.
        notifyDataSetChanged()
        if (product != null) {
            purchaseBtn.text = if (product.hasFreeTrial) {
                getFormattedString(R.string.billing_start_free_trial)
            } else {
                getFormattedString(R.string.billing_continue)
            }
            descriptionView?.also {
                // Trial products take precedence over every period and type check below.
                it.text = if (product.hasFreeTrial) {
                    getFormattedString(
                        R.string.billing_free_trial_description,
                        product.freeTrialDays,
                        product.freeTrialDays,
                        product.formattedPrice!!
                    )
                } else if (product.productType == BillingClient.ProductType.SUBS && product.billingPeriod == "P1M") {
                    getFormattedString(R.string.billing_monthly_description)
                } else if (product.productType == BillingClient.ProductType.SUBS && product.billingPeriod == "P1Y") {
                    getFormattedString(R.string.billing_yearly_description)
                } else if (product.productType == BillingClient.ProductType.INAPP) {
                    getFormattedString(R.string.billing_lifetime_description)
                } else {
                    getFormattedString(R.string.billing_default_description)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer row: only its text view is remembered, since there is no product to bind.
        if (items[position].product == null) {
            descriptionView = holder.itemView.findViewById(R.id.content_text)
            return
        }
        items[position].product?.also { product ->
            holder.itemView.also { itemView ->
                itemView.isSelected = product == selectedProduct
                // The selected card gets the shared framed background and 8dp elevation; the
                // others get neither.
                itemView.background = if (itemView.isSelected) selectedBackground else null
                itemView.elevation = dpToPx(if (itemView.isSelected) 8f else 0f)
                itemView.tag = product
                // The product stored in the tag lets the shared onClick know which card was
                // tapped.
                itemView.setOnClickListener(this)
            }
            (holder as? ProductViewHolder)?.bindProduct(holder.itemView, product)
        }
    }

    override fun onClick(v: View?) {
        (v?.tag as? ProductDetails)?.also { product ->
            if (product == selectedProduct) return
            setSelectedProduct(product)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Product rows get the highlighting holder; any other view type gets the footer holder.
        return if (viewType == R.layout.item_billing_product) {
            HighlightProductHolder(parent)
        } else {
            ProductHolder(parent)
        }
    }
}
