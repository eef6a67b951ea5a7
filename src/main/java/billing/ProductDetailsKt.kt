/*
 * Turns Play Billing ProductDetails into display labels and trial figures. It locates the
 * base-plan pricing phase, finds the first offer-backed intro phase, converts ISO-8601 periods
 * into approximate day counts, and picks localized strings by product type and billing period.
 */
package billing

import app.core.AppUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import java.text.DateFormat
import java.util.Date

private val localizedLabels = AppUtils.getStringArray(ArrayIds.labels)

/**
 * Only the exact periods P1M, P3M, P6M and P1Y get their own subscription label. A SUBS product
 * billed P2W, or one with no base plan, falls to defaultPriceLabel, and a null price is formatted
 * as an empty string.
 */
fun ProductDetails.periodLabel(price: String?): String {
    return AppUtils.getStringFormatted(
        when {
            productType == BillingClient.ProductType.INAPP -> StringIds.inAppPriceLabel
            productType == BillingClient.ProductType.SUBS && billingPeriod == "P1M" -> StringIds.monthlyPriceLabel
            productType == BillingClient.ProductType.SUBS && billingPeriod == "P3M" -> StringIds.quarterlyPriceLabel
            productType == BillingClient.ProductType.SUBS && billingPeriod == "P6M" -> StringIds.halfYearlyPriceLabel
            productType == BillingClient.ProductType.SUBS && billingPeriod == "P1Y" -> StringIds.yearlyPriceLabel
            else -> StringIds.defaultPriceLabel
        },
        price ?: ""
    )
}


// Approximate length of an ISO-8601 period in days: weeks count as 7 and months as 30 days
private fun periodToDays(pricingPhase: ProductDetails.PricingPhase): Int {
    // Years add nothing: P1Y gives 0, while P1M2D gives 30 + 2 = 32 and P2W gives 14.
    val period = pricingPhase.billingPeriod
    return (parseDurationCount(period, "D") ?: 0) +
        (parseDurationCount(period, "W") ?: 0) * 7 +
        (parseDurationCount(period, "M") ?: 0) * 30
}

// Reads the number written right before the given unit letter
private fun parseDurationCount(isoDuration: String, unit: String): Int? =
    isoDuration.findAnyOf(listOf(unit), ignoreCase = true)?.let { (index, _) ->
        if (index <= 0) null
        else isoDuration.substring(0, index).takeLastWhile { it.isDigit() }.toIntOrNull()
    }

private val dateTimeFormat = DateFormat.getDateTimeInstance()
private val loadTime = Date()
val ProductDetails.productTypeLabel: String
    get() {
        return typeAndPeriod(productType, billingPeriod)
    }

private fun typeAndPeriod(productType: String, billingPeriod: String?): String {
    return AppUtils.getStringFormatted(
        when {
            productType == BillingClient.ProductType.INAPP -> StringIds.inAppTypeLabel
            productType == BillingClient.ProductType.SUBS && billingPeriod == "P1M" -> StringIds.monthlyTypeLabel
            productType == BillingClient.ProductType.SUBS && billingPeriod == "P3M" -> StringIds.quarterlyTypeLabel
            productType == BillingClient.ProductType.SUBS && billingPeriod == "P6M" -> StringIds.halfYearlyTypeLabel
            productType == BillingClient.ProductType.SUBS && billingPeriod == "P1Y" -> StringIds.yearlyTypeLabel
            else -> StringIds.defaultTypeLabel
        }
    )
}

/**
 * Takes the first offer with an id and several phases, then its first finite phase lasting one
 * cycle. The result is that phase's days only when it costs zero, so a paid intro or any missing
 * step gives 0.
 */
val ProductDetails.freeTrialDays: Int
    get() {
        return subscriptionOfferDetails
            ?.find {
                it.offerId != null && it.pricingPhases.pricingPhaseList.size > 1
            }
            ?.let { details ->
                details.pricingPhases.pricingPhaseList
                    .find { it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING && it.billingCycleCount == 1 }
                    ?.let { if (it.priceAmountMicros == 0L) periodToDays(it) else 0 } ?: 0
            } ?: 0
    }
/**
 * Null when no base-plan offer is found, which sends a subscription's labels to their default
 * strings.
 */
val ProductDetails.billingPeriod: String?
    get() = basePricingPhase?.billingPeriod

val ProductDetails.formattedPrice: String?
    get() = if (productType == BillingClient.ProductType.SUBS) {
        basePricingPhase?.formattedPrice
    } else {
        oneTimePurchaseOfferDetails?.formattedPrice
    }

/**
 * The base plan is the first offer with no offer id and exactly one phase, so get(0) stays in
 * range.
 */
private val ProductDetails.basePricingPhase: ProductDetails.PricingPhase?
    get() = subscriptionOfferDetails
        ?.find {
            it.offerId == null && it.pricingPhases.pricingPhaseList.size == 1
        }?.pricingPhases?.pricingPhaseList?.get(0)

/**
 * True even when the intro phase is paid, whereas freeTrialDays and freeTrialLabel also require a
 * zero price.
 */
val ProductDetails.hasIntroOffer: Boolean
    get() = subscriptionOfferDetails?.any {
        it.offerId != null && it.pricingPhases.pricingPhaseList.size > 1
    } ?: false

/**
 * Null wherever freeTrialDays would be 0 through a missing or paid phase; a free P1Y phase still
 * yields a label with 0 days.
 */
val ProductDetails.freeTrialLabel: String?
    get() {
        return subscriptionOfferDetails
            ?.find {
                it.offerId != null && it.pricingPhases.pricingPhaseList.size > 1
            }
            ?.let { details ->
                details.pricingPhases.pricingPhaseList
                    .find { it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING && it.billingCycleCount == 1 }
                    ?.let { if (it.priceAmountMicros == 0L) AppUtils.getStringFormatted(StringIds.freeTrialDaysLabel, periodToDays(it)) else null }
            }
    }
