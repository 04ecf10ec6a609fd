package tv.vhx.billing

// A product of the store; trialPeriod is in days, durationText names the billing period ("month").
data class BillingProduct(val id: String, val title: String, val price: String, val durationText: String?, val trialPeriod: Int)

class SubscriptionsBillingProducts(val monthly: BillingProduct?, val yearly: BillingProduct?) {

    /**
     * Plans not offered are left out, so with no plans both cheapest values are null.
     */
    private val plans = listOfNotNull(monthly, yearly)

    /**
     * A price without a readable number sorts last: "$4.99" reads 4.99, while "Free" reads as
     * Double.MAX_VALUE.
     */
    val cheapestPlan: BillingProduct?
        get() = plans.minByOrNull { it.amount }

    /**
     * Only plans with at least one trial day count; null when none has one.
     */
    val cheapestPlanWithFreeTrial: BillingProduct?
        get() = plans.filter { it.trialPeriod > 0 }.minByOrNull { it.amount }

    // The number in a price text such as "$4.99".
    private val BillingProduct.amount: Double
        get() = price.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: Double.MAX_VALUE
}
