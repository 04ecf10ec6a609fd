/*
 * Builds plan button text from a billing product: the price, followed by "/" and durationText when
 * that is not null. formattedTitle ignores renewing; the trial description is used only when not
 * renewing and trialPeriod is above zero.
 */
package tv.vhx.ui.subscription.utils

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.billing.BillingProduct

private val BillingProduct.pricePerPeriod: String
    get() = price + durationText?.let { "/$it" }.orEmpty()

fun BillingProduct.formattedTitle(renewing: Boolean): CharSequence = "$title – $pricePerPeriod"

fun BillingProduct.formattedDescription(renewing: Boolean): CharSequence =
    if (!renewing && trialPeriod > 0) {
        VHXApplication.res.getString(R.string.gates_plan_trial_description, trialPeriod, pricePerPeriod)
    } else {
        VHXApplication.res.getString(R.string.gates_plan_description, pricePerPeriod)
    }
