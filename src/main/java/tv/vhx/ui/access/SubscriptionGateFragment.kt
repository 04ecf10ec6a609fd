/*
 * Runs the subscription gate: it opens the start step on a fresh start and extends the base events
 * with buying, signing up and signing in. A purchase requested by a logged-out user is held in
 * buyInfo until a signedIn or signedUp event arrives, and is then bought. A bought product leads
 * to the receipt association step.
 */
package tv.vhx.ui.access

import android.os.Bundle
import androidx.core.os.bundleOf
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.billing.BillingViewModel
import tv.vhx.ui.subscription.stepviews.FIELD_STEP_TAG
import tv.vhx.ui.subscription.stepviews.PlansStepFragment
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded

class SubscriptionGateFragment : GateFragment() {

    companion object {
        /**
         * The screen name is stored under the key that GateFragment.screen reads.
         */
        fun newInstance(screen: Screen) = SubscriptionGateFragment().apply {
            arguments = bundleOf(GATE_SCREEN_KEY to screen.name)
        }
    }

    // Kept while a logged-out user signs up, so the purchase resumes after it
    private var buyInfo: BuyInfo? = null

    override fun createFirstStep(): StepFragment = StartStepFragment.newInstance(screen)

    override val opensFirstStep = true

    override fun onStepEvent(event: String, result: Bundle) {
        when (event) {
            "GateFragment.skuPurchaseRequested" -> {
                buyInfo = result.getParcelable(BUY_INFO_KEY)
                if (VHXApplication.preferences.isLoggedIn) buy() else goToStep(FIELD_STEP_TAG)
            }
            "GateFragment.signUpRequested", "SubscriptionGateFragment.accountRequired" -> goToStep(FIELD_STEP_TAG)
            "GateFragment.signedIn", "GateFragment.signedUp" -> when {
                // The cases are checked in order: a pending purchase, then an unsent receipt to
                // link, then plans for a new account on a paid brand; otherwise the gate closes.
                // For example, a logged-out tap on a product stores buyInfo and opens the field
                // step, and the later signedUp event finds buyInfo and buys.
                buyInfo != null -> buy()
                VHXApplication.preferences.unsentReceiptData != null -> navigateTo(ReceiptAssociationStepFragment())
                event == "GateFragment.signedUp" && Branded.isPaid -> navigateTo(PlansStepFragment())
                else -> closeGateStack()
            }
            else -> super.onStepEvent(event, result)
        }
    }

    private fun buy() {
        // Cleared before buying, so a second sign-in event cannot start the same purchase again.
        val buyInfo = buyInfo ?: return
        this.buyInfo = null
        // A canceled or failed purchase leaves the user on the current step
        BillingViewModel.purchase(requireActivity(), buyInfo.sku, buyInfo.productId)
            .subscribeBy(onSuccess = { navigateTo(it) }, onError = { })
            .addTo(compositeDisposable)
    }
}
