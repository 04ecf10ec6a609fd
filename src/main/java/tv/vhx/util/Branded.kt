/*
 * Exposes the app's branding settings, each read from resources on every access through
 * VHXApplication.res, so nothing is cached here. Strings, booleans and the product id each come
 * from one lookup, and productId widens the integer resource to Long.
 */
package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

object Branded {
    private val res get() = VHXApplication.res

    val appName: String get() = res.getString(R.string.branding_app_name)
    val productId: Long get() = res.getInteger(R.integer.branding_product_id).toLong()
    val monthlySubscriptionId: String? get() = res.getString(R.string.branding_monthly_subscription_id)
    val yearlySubscriptionId: String? get() = res.getString(R.string.branding_yearly_subscription_id)
    val amazonParentSubscriptionId: String? get() = res.getString(R.string.branding_amazon_parent_subscription_id)
    val isFree: Boolean get() = res.getBoolean(R.bool.branding_is_free)
    val isPaid: Boolean get() = res.getBoolean(R.bool.branding_is_paid)
    val freeTrial: Boolean get() = res.getBoolean(R.bool.branding_free_trial)
    val disableSignUp: Boolean get() = res.getBoolean(R.bool.branding_disable_sign_up)
    val hasRestoreButton: Boolean get() = res.getBoolean(R.bool.branding_has_restore_button)
}
