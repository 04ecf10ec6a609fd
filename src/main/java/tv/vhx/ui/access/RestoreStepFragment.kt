/*
 * Base for steps that restore a past purchase: it takes a receipt, asks the server which customer
 * owns it, and hands the answer to the subclass hooks. The receipt is the saved unsent one, or
 * else the first of the store's subscription purchases. A 404 from the server means no account has
 * the receipt, so the receipt is saved for later linking before onNoCustomerAssociatedFound runs;
 * other errors show a load error.
 */
package tv.vhx.ui.access

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.ReceiptData
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.dialog.showRestoreMessage
import tv.vhx.ui.subscription.stepviews.Label
import tv.vhx.ui.subscription.stepviews.LiveEvent
import tv.vhx.ui.subscription.stepviews.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.sendStepEvent
import tv.vhx.util.Branded

abstract class RestoreStepFragment : StepFragment() {

    abstract val screen: Screen

    abstract fun onNoCustomerAssociatedFound()

    abstract fun onCustomerAssociatedFound(customer: CustomerWithOAuth)

    /**
     * Shows a message with an empty callback by default; subclasses may replace it.
     */
    open fun onNoReceiptFound() {
        showRestoreMessage(getString(R.string.gates_restore_no_receipt_message)) { }
    }

    /**
     * Logs the start with the given screen and label, then queries the store directly rather than
     * checking for a saved receipt.
     */
    fun restore(screen: Screen, label: Label) {
        sendAnalytics(LiveEvent.AccessGateEvent.RestoreStarted(label, screen))
        getAssociatedCustomer()
    }

    // A receipt saved but never linked counts before the store's own list
    fun verifyPurchase() {
        // findCustomer returns Unit, never null, so the store is queried only when no unsent
        // receipt is saved.
        VHXApplication.preferences.unsentReceiptData?.let { findCustomer(it) } ?: getAssociatedCustomer()
    }

    /**
     * Only the first store receipt is checked; an empty list and a failed query both end in
     * onNoReceiptFound.
     */
    fun getAssociatedCustomer() {
        showLoading()
        billingViewModel.requestSubscriptionPurchases()
            .subscribeBy(
                onSuccess = { receipts -> receipts.firstOrNull()?.let { findCustomer(it) } ?: noReceipt() },
                onError = { noReceipt() }
            )
            .addTo(disposables)
    }

    fun loadSignIn() {
        goToStep(SignInStepFragment.SIGN_IN_STEP_TAG)
    }

    /**
     * The gate answers allSet by closing its stack.
     */
    fun skipAccountCreation() {
        sendStepEvent("GateFragment.allSet")
    }

    fun sendAnalytics(event: LiveEvent) {
        AnalyticsClient.track(event.name, event.properties)
    }

    private fun noReceipt() {
        hideLoading()
        onNoReceiptFound()
    }

    /**
     * Loading stays shown until one of the hooks or the error dialog takes over.
     */
    private fun findCustomer(receipt: ReceiptData) {
        showLoading()
        AccessApiClient.customerForReceipt(receipt.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    hideLoading()
                    onCustomerAssociatedFound(it)
                },
                onError = { error ->
                    hideLoading()
                    if (error is HttpException && error.code() == 404) {
                        // Kept so the receipt is linked once there is an account
                        VHXApplication.preferences.saveUnsentReceiptData(receipt, receipt.ottProductId ?: Branded.productId)
                        onNoCustomerAssociatedFound()
                    } else {
                        showCouldNotLoadContentError { }
                    }
                }
            )
            .addTo(disposables)
    }
}
