/*
 * Base holder that inflates the given layout without attaching it to the parent, leaving
 * attachment to RecyclerView; bind does nothing by default.
 */
package com.lanlera.billing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails

internal abstract class BaseViewHolder(
    layoutRes: Int,
    parent: ViewGroup,
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(layoutRes, parent, false)
) {
    open fun bind(card: View, product: ProductDetails) {}
}
