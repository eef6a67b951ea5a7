/*
 * Resource ids that BillingManager reads: the licence key for order signatures and the product ids
 * to query, per product type.
 */
package billing

import com.lanlera.shareapps.R

object BillingConfig {
    val PUBLIC_KEY = R.string.billing_public_key
    val IN_APP = R.array.billing_sku_in_app
    val SUBS = R.array.billing_sku_subs
}
