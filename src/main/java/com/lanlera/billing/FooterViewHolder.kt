/*
 * Holder for the footer row; the adapter reads its tv_content directly.
 */
package com.lanlera.billing

import android.view.ViewGroup
import billing.R

internal class FooterViewHolder(parent: ViewGroup) :
    BaseViewHolder(R.layout.item_footer, parent)
