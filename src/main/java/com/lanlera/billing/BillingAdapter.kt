/*
 * Shows a selectable list of billing products followed by one footer row, and drives an outside
 * purchase button from the current selection. A selection comes either by default after
 * construction or from a tapped card. Each selection is stored, every row is rebound so only that
 * card is highlighted, and the button label and footer tip are rewritten. Tapping the button's
 * parent starts the purchase flow for the selected product.
 */
package com.lanlera.billing

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppUtils
import app.core.ColorHelper
import app.core.launchInScopeMain
import billing.BillingManager
import billing.R
import billing.billingPeriod
import billing.formattedPrice
import billing.freeTrialDays
import billing.hasIntroOffer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

internal class BillingAdapter(
    private val host: BillingActivity,
    private val purchaseButton: TextView,
    productDetails: List<ProductDetails>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * One item per product in input order, then a footer item added last; each item's type is its
     * layout resource id.
     */
    private val items = mutableListOf<ProductDataItem>()
    private var selectedProduct: ProductDetails? = null
    private val selectedBackground: LayerDrawable
    /**
     * Set only when the footer row is bound; until then footer tips are not written.
     */
    private var footerText: TextView? = null

    init {
        // ✅ 彩虹渐变边框 + 主色背景
        val borderLayer = GradientDrawable().apply {
            colors = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN)
            cornerRadius = AppUtils.dpToPx(8f)
            gradientType = GradientDrawable.LINEAR_GRADIENT
            orientation = GradientDrawable.Orientation.BL_TR
        }
        val fillLayer = GradientDrawable().apply {
            cornerRadius = AppUtils.dpToPx(8f)
            val mainColor = AppUtils.getColor(R.color.purchase_bg)

            // The middle stop is the main color with alpha from an integer resource read as a
            // percentage, e.g. 60 becomes 0.6f.
            colors = intArrayOf(
                mainColor,
                ColorHelper.withAlpha(
                    mainColor,
                    AppUtils.getInteger(R.integer.billing_background_alpha) / 100f
                ),
                mainColor
            )
        }
        // Layer 1 is inset 3dp on every side, so the gradient layer under it shows only as a 3dp
        // border.
        selectedBackground = LayerDrawable(arrayOf<Drawable>(borderLayer, fillLayer)).apply {
            val inset = AppUtils.dpToPxRounded(3)
            setLayerInset(1, inset, inset, inset, inset)
        }

        productDetails.forEach { product ->
            items.add(ProductDataItem(R.layout.item_product, product))
        }
        items.add(ProductDataItem(R.layout.item_footer))
        // The click target is the button's parent, which must be a View for this cast to succeed.
        purchaseButton.parent.let { parent ->
            (parent as View).setOnClickListener {
                launchPurchase(it)
            }
        }
        // Posted so the default selection runs from the main thread's queue after init returns,
        // not during construction.
        purchaseButton.post {
            selectDefault()
        }
    }

    private fun launchPurchase(view: View) {
        val product = selectedProduct ?: return
        host.launchInScopeMain {
            // A false result from the purchase flow is shown to the user as a toast.
            if (!BillingManager.launchPurchaseFlow(host, product, host)) {
                AppUtils.showToast(AppUtils.getStringFormatted(R.string.billing_purchase_failed))
            }
        }
    }

    // 优先选中带试用优惠的商品，否则选第一项
    private fun selectDefault() {
        // With an empty product list the first item is the footer, so the selection becomes null
        // and the button is left as it was.
        items.firstOrNull { it.product?.hasIntroOffer == true }?.let {
            selectProduct(it.product)
        } ?: selectProduct(items.first().product)
    }

    private fun selectProduct(product: ProductDetails?) {
        selectedProduct = product
        // Rebinds every row because both the old and the new card change highlight.
        notifyDataSetChanged()
        product?.let { updatePurchaseButton(it) }
    }

    // ✅ 在这里统一更新按钮和底部说明
    private fun updatePurchaseButton(product: ProductDetails) {
        val buttonText = if (product.hasIntroOffer) {
            AppUtils.getStringFormatted(R.string.billing_btn_trial)
        } else {
            AppUtils.getStringFormatted(R.string.billing_btn_subscribe)
        }
        purchaseButton.setText(buttonText)

        // ✅ 同步更新底部说明
        footerText?.let { textView ->
            val freeTrialText = when {
                product.hasIntroOffer -> {
                    AppUtils.getStringFormatted(
                        R.string.billing_tip_trial,
                        product.freeTrialDays,
                        product.freeTrialDays,
                        product.formattedPrice!!
                    )
                }
                product.productType == BillingClient.ProductType.SUBS && product.billingPeriod == "P1M" -> {
                    AppUtils.getStringFormatted(R.string.billing_tip_monthly)
                }
                product.productType == BillingClient.ProductType.SUBS && product.billingPeriod == "P1Y" -> {
                    AppUtils.getStringFormatted(R.string.billing_tip_yearly)
                }
                product.productType == BillingClient.ProductType.INAPP -> {
                    AppUtils.getStringFormatted(R.string.billing_tip_lifetime)
                }
                else -> {
                    AppUtils.getStringFormatted(R.string.billing_tip_default)
                }
            }

            textView.setText(freeTrialText)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Returns the layout id that onCreateViewHolder compares against item_product.
     */
    override fun getItemViewType(position: Int) = items[position].type


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null product marks the footer; binding it only records its text view.
        if (items[position].product == null) {
            // ✅ 底部说明
            footerText =
                holder.itemView.findViewById(R.id.tv_content)
            return
        }
        val product = items[position].product ?: return
        holder.itemView.run {
            // isSelected is set before bind so the holder can read it for the typeface.
            isSelected = product == selectedProduct
            background = if (isSelected) selectedBackground else null
            elevation = AppUtils.dpToPx(if (isSelected) 8f else 0f)
            // onClick reads this tag back to learn which product was tapped.
            tag = product
            setOnClickListener(this@BillingAdapter)
            (holder as? BaseViewHolder)?.bind(this, product)
        }
    }

    override fun onClick(view: View?) {
        val product = (view?.tag as? ProductDetails) ?: return
        // Tapping the already selected card is ignored, which avoids a full rebind.
        if (selectedProduct == product) return
        selectProduct(product)
    }

    /**
     * Any view type other than item_product gets a footer holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == R.layout.item_product) ProductViewHolder(parent)
        else FooterViewHolder(parent)
}
