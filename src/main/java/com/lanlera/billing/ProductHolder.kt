/*
 * View holder that inflates the billing list's footer layout.
 */
package com.lanlera.billing

import android.view.ViewGroup
import app.billing.R

internal class ProductHolder(
    parent: ViewGroup
) : BaseViewHolder(R.layout.item_billing_footer, parent)
