/*
 * Renders the text of one billing product card: a base line of name and formatted price, with a
 * styled suffix that depends on the product. One-time (INAPP) products add a small light-gray
 * price hint. Subscriptions with a free trial add a cyan offer label after a light-gray title.
 * Anything else shows only the base line. The card's selected state must be set before binding,
 * because it picks the typeface.
 */
package com.lanlera.billing

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.billing.R
import app.billing.displayName
import app.billing.formattedPrice
import app.billing.hasFreeTrial
import app.billing.offerLabel
import app.billing.priceHint
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import richtext.RichText

class HighlightProductHolder(parent: ViewGroup) :
    ProductViewHolder(R.layout.item_billing_product, parent) {

    companion object {

        private fun applyInappStyle(builder: RichText.Style) {
            builder.also {
                it.textSize(12f)
                it.textColor(Color.LTGRAY)
                it.bold(false)
            }
        }

        private fun applyTitleStyle(builder: RichText.Style) {
            builder.textColor(Color.LTGRAY)
        }

        /**
         * Same size and weight as the in-app hint, but cyan so the trial offer stands out against
         * the light-gray title.
         */
        private fun applyHighlightStyle(builder: RichText.Style) {
            builder.also {
                it.textSize(12f)
                it.textColor(Color.CYAN)
                it.bold(false)
            }
        }
    }

    override fun bindProduct(card: View, product: ProductDetails) {
        val textView = card.findViewById<TextView>(R.id.content_text)
        // Bold only for the selected card; ProductAdapter sets isSelected just before it calls
        // bindProduct.
        textView.typeface = if (card.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val basePriceText = "${product.displayName} - ${product.formattedPrice}"
        if (product.productType == BillingClient.ProductType.INAPP)
            RichText.with(basePriceText)
                .nextAppendRich(product.priceHint(product.formattedPrice)) { applyInappStyle(this) }
                .applyTo(textView)
        else
            when {
                product.hasFreeTrial -> {
                    val highlightText = product.offerLabel
                    // A trial without an offer label falls back to plain, unstyled text instead of
                    // a styled line with no suffix.
                    if (highlightText == null) textView.text = basePriceText
                    else RichText.with(basePriceText) { applyTitleStyle(this) }
                        .nextAppendRich(highlightText) { applyHighlightStyle(this) }
                        .applyTo(textView)
                }

                else -> RichText.with(basePriceText).applyTo(textView)
            }
    }
}
