/*
 * The user's premium state: true only while BillingManager holds a valid Play order.
 */
package account

import billing.BillingManager

fun isVipUser(): Boolean = BillingManager.isVipAvailable()
