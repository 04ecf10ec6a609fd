/*
 * Links a pending store receipt to the signed-in account and refreshes the user's permissions,
 * reporting the outcome to the hosting gate as step events. The purchase extension turns a store
 * purchase into this step, so a successful buy lands here to be linked.
 */
package tv.vhx.ui.access

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.sendStepEvent

/**
 * The explicit map type makes the Single typed as StepFragment. Any result type other than SUCCESS
 * fails the check, so the Single errors with "Purchase" followed by the type.
 */
fun BillingViewModel.purchase(activity: FragmentActivity, billingProductSku: String, productId: Long): Single<StepFragment> =
    buy(activity, billingProductSku, productId).map<StepFragment> { result ->
        check(result.type == PurchaseResult.Type.SUCCESS) { "Purchase ${result.type}" }
        ReceiptAssociationStepFragment()
    }

class ReceiptAssociationStepFragment : StepFragment() {

    private var retryButton: View? = null

    override fun createContentView(container: ViewGroup?) {
        setTitle(getString(R.string.gates_association_title))
        // Retry first sends userRetried, so the gate hides its finish-later button, and then
        // starts the link over.
        retryButton = addButton(container, R.string.gates_retry) {
            sendStepEvent("GateFragment.userRetried")
            associate()
        }
        associate()
    }

    /**
     * Runs when the step opens and on each retry. Success sends receiptAssociated, which the gate
     * answers with the success step; an error shows the message, reveals retry and sends
     * associationError.
     */
    private fun associate() {
        retryButton?.visibility = View.GONE
        setDescription(null)
        showLoading()
        billingViewModel.associatePendingReceipt()
            .flatMap { AccessApiClient.updateUserPermissions() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    hideLoading()
                    sendStepEvent("GateFragment.receiptAssociated")
                },
                onError = {
                    hideLoading()
                    setDescription(R.string.gates_association_error)
                    retryButton?.visibility = View.VISIBLE
                    sendStepEvent("GateFragment.associationError")
                }
            )
            .addTo(disposables)
    }
}
