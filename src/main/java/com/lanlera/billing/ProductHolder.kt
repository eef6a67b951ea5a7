package com.lanlera.billing

import android.view.ViewGroup
import app.billing.R

/**
 * Footer holder; it binds no product data.
 */
class ProductHolder(
    parent: ViewGroup
) : ProductViewHolder(R.layout.item_billing_footer, parent)
