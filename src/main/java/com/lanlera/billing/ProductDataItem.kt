/*
 * Row model: type is a layout id, and a null product marks the footer.
 */
package com.lanlera.billing

import com.android.billingclient.api.ProductDetails

internal data class ProductDataItem(val type: Int, val product: ProductDetails? = null)
