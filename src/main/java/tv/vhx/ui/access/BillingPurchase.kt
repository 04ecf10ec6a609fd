package tv.vhx.ui.access

import androidx.fragment.app.FragmentActivity
import io.reactivex.Single
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * Buys the product. A completed purchase answers the step that links its receipt to the account;
 * a canceled or failed one answers an error.
 */
fun BillingViewModel.purchase(activity: FragmentActivity, billingProductSku: String, productId: Long): Single<StepFragment> =
    buy(activity, billingProductSku, productId).map<StepFragment> { result ->
        if (result.type != PurchaseResult.Type.SUCCESS) throw IllegalStateException("Purchase ${result.type}")
        ReceiptAssociationStepFragment()
    }
