/*
 * Base class for the store-specific billing classes. It asks the Store for subscription and in-app
 * products, owned purchases and new purchases, and republishes each answer. Subscriptions go to
 * LiveData as a monthly and yearly pair, and everything else goes to PublishSubjects, which reach
 * only observers subscribed before the answer arrives. Subclasses may override storeSku and
 * receiptSku to translate between the app's skus and the store's, and every store product and
 * purchase is mapped to a BillingProduct or ReceiptData here.
 */
package tv.vhx.billing

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.ref.WeakReference
import tv.vhx.VHXApplication
import tv.vhx.stubs.store.Store
import tv.vhx.util.Branded

abstract class BillingApi(private val store: String) {

    val subscriptionsLiveData = MutableLiveData<SubscriptionsBillingProducts>()
    var targetContextRef = WeakReference<Context>(null)
    val inAppsSubject: Subject<Set<BillingProduct>> = PublishSubject.create()
    val subscriptionPurchasesSubject: Subject<List<ReceiptData>> = PublishSubject.create()
    val inAppPurchasesSubject: Subject<List<ReceiptData>> = PublishSubject.create()
    val purchaseSubject: Subject<PurchaseResult<List<ReceiptData>>> = PublishSubject.create()

    // The sku the store sells for an app sku, and the app sku of a store purchase.
    protected open fun storeSku(sku: String) = sku

    protected open fun receiptSku(purchase: Store.Purchase) = purchase.sku

    fun requestSubscriptions() {
        val monthly = Branded.monthlySubscriptionId
        val yearly = Branded.yearlySubscriptionId
        // Asks only for the plan ids that are configured; a plan the store does not return stays
        // null in the pair.
        Store.products(store, listOfNotNull(monthly, yearly)) { found ->
            val products = found.map(::toProduct)
            subscriptionsLiveData.value = SubscriptionsBillingProducts(
                products.find { it.id == monthly },
                products.find { it.id == yearly }
            )
        }
    }

    fun requestInApps(inAppIds: List<String>) {
        Store.products(store, inAppIds) { found -> inAppsSubject.onNext(found.map(::toProduct).toSet()) }
    }

    fun requestPurchases() {
        Store.purchases(store) { owned ->
            val (subscriptionReceipts, inAppReceipts) = owned.map(::toReceipt).partition { it.isSubscription }
            subscriptionPurchasesSubject.onNext(subscriptionReceipts)
            inAppPurchasesSubject.onNext(inAppReceipts)
        }
    }

    /**
     * The store's result name must match a PurchaseResult.Type name or valueOf throws. A null
     * purchase gives an empty list, and userId is null when nobody is signed in.
     */
    fun buy(activity: FragmentActivity, billingProductSku: String, productId: Long) {
        // The store keeps the user and product ids with the purchase for its receipt.
        Store.buy(store, storeSku(billingProductSku), VHXApplication.preferences.userId, productId) { result, purchase ->
            purchaseSubject.onNext(
                PurchaseResult(PurchaseResult.Type.valueOf(result.name), listOfNotNull(purchase?.let(::toReceipt)))
            )
        }
    }

    // The store answers through its callbacks; no activity result carries a purchase.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

    fun clear() = Store.disconnect(store)

    /**
     * Copies the store's fields one to one; trialPeriod takes the store's trialDays.
     */
    private fun toProduct(product: Store.Product) = BillingProduct(
        id = product.sku,
        title = product.title,
        price = product.price,
        durationText = product.duration,
        trialPeriod = product.trialDays
    )

    // The server acknowledges a purchase once it has linked its receipt.
    private fun toReceipt(purchase: Store.Purchase) = ReceiptData(
        billingSku = receiptSku(purchase),
        token = purchase.token,
        ottProductId = purchase.productId,
        ottUserId = purchase.userId,
        isSubscription = purchase.isSubscription,
        acknowledged = purchase.acknowledged
    )
}
