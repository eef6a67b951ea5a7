/*
 * Writes one product card's label into its tv_content view as rich text, in bold when the card is
 * selected. The text starts from a "type - price" line and then varies by case. One-time products
 * add a small period label, products with an intro offer put a red trial label first, and all
 * others show the line alone.
 */
package com.lanlera.billing

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.AppUtils
import billing.R
import billing.formattedPrice
import billing.freeTrialLabel
import billing.periodLabel
import billing.productTypeLabel
import billing.hasIntroOffer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import richtext.RichText

internal class ProductViewHolder(
    parent: ViewGroup
) : BaseViewHolder(R.layout.item_product, parent) {
    override fun bind(card: View, product: ProductDetails) {
        card.findViewById<TextView>(R.id.tv_content).run {
            // Relies on the adapter setting isSelected on the card before it calls bind.
            typeface = if (card.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            
            // ✅ 第一行：商品类型 - 价格
            val productTypeLabel = product.productTypeLabel
            val productPrice = product.formattedPrice
            val firstLine = "$productTypeLabel - $productPrice"
            
            // One-time products are checked before intro offers, so an in-app product never gets
            // the trial layout.
            if (product.productType == BillingClient.ProductType.INAPP) {
                // ✅ 追加小字周期信息
                val productPeriodLabel = product.periodLabel(product.formattedPrice)
                // The period label follows the first line at 12sp, white and not bold.
                RichText
                    .appendRich(firstLine)
                    .nextAppendRich(productPeriodLabel) {
                        textSize(12f)          // 小字体大小
                        textColor(Color.WHITE)
                        bold(false)
                    }
                    .applyTo(this)
                
            } else if (product.hasIntroOffer) {
                // ✅ 有试用文案时，先显示强调色的试用文案，再显示大字
                val freeTrialLabel = product.freeTrialLabel
                // Without a trial label, the plain first line is set directly and rich text is
                // skipped.
                if (freeTrialLabel == null) {
                    this.text = firstLine
                } else{
                    RichText
                        .with(freeTrialLabel) {
                            textColor(AppUtils.getColor(R.color.free_trial_accent_red))
                        }
                        .nextAppendRich(firstLine) {
                            textSize(16f)      // 大字体大小
                            textColor(Color.WHITE)
                            bold(false)
                        }
                        .applyTo(this)
                }
                
            } else {
                RichText
                    .appendRich(firstLine)
                    .applyTo(this)
                
            }
        }
    }

}
