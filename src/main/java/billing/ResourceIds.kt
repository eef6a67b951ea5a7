/*
 * Resource ids that the product labels in ProductDetailsKt read: the label array, and the price
 * and type labels per product type and billing period, plus the free-trial label.
 */
package billing

object ArrayIds {
    val labels = R.array.billing_labels
}

object StringIds {
    val inAppPriceLabel = R.string.billing_price_in_app
    val monthlyPriceLabel = R.string.billing_price_monthly
    val quarterlyPriceLabel = R.string.billing_price_quarterly
    val halfYearlyPriceLabel = R.string.billing_price_half_yearly
    val yearlyPriceLabel = R.string.billing_price_yearly
    val defaultPriceLabel = R.string.billing_price_default
    val inAppTypeLabel = R.string.billing_type_in_app
    val monthlyTypeLabel = R.string.billing_type_monthly
    val quarterlyTypeLabel = R.string.billing_type_quarterly
    val halfYearlyTypeLabel = R.string.billing_type_half_yearly
    val yearlyTypeLabel = R.string.billing_type_yearly
    val defaultTypeLabel = R.string.billing_type_default
    val freeTrialDaysLabel = R.string.billing_free_trial_days
}
