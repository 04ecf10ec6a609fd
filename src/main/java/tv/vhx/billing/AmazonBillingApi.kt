package tv.vhx.billing

import tv.vhx.stubs.store.Store
import tv.vhx.util.Branded

// Amazon sells the subscription terms under one parent sku: buying the parent buys its first (monthly) term,
// and subscription receipts name the parent.
class AmazonBillingApi : BillingApi("amazon") {

    override fun storeSku(sku: String) =
        if (sku == Branded.amazonParentSubscriptionId) Branded.monthlySubscriptionId ?: sku else sku

    override fun receiptSku(purchase: Store.Purchase) =
        if (purchase.isSubscription) Branded.amazonParentSubscriptionId ?: purchase.sku else purchase.sku
}
