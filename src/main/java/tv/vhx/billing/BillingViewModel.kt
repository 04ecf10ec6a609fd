/*
 * Singleton that runs in-app billing: it picks a store-specific BillingApi, starts purchases, and
 * sends the resulting receipts to the backend so they are linked to the user. buy listens once on
 * the store's purchase subject and passes the result to onPurchaseResult, which emits one outcome
 * on buyResultPublisher; the caller's Single then stores that receipt as unsent. onResume points
 * the store at the current context, requests subscriptions and reloads purchases, so
 * unacknowledged receipts reach associatePendingReceipt. Every subscription goes into one
 * CompositeDisposable, which onDestroy clears along with the store client.
 */
package tv.vhx.billing

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.subscription.ReceiptAssociationBody
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.Branded
import tv.vhx.util.ExceptionWithCode

object BillingViewModel {

    /**
     * The store is chosen once, when the object is first used, from the install source, and is
     * never swapped afterwards.
     */
    private val billingApi: BillingApi =
        if (VHXApplication.wasInstalledFromAmazon) AmazonBillingApi() else GoogleBillingApi()
    private val compositeDisposable = CompositeDisposable()
    /**
     * Null or blank brand ids are dropped so that an unset id cannot match; onPurchaseResult uses
     * this list to decide whether the SKU in progress is a subscription.
     */
    private val subscriptionSkus = listOf(
        Branded.monthlySubscriptionId,
        Branded.yearlySubscriptionId,
        Branded.amazonParentSubscriptionId
    ).filter { !it.isNullOrBlank() }
    /**
     * Carries onPurchaseResult's outcome to the Single returned by buy; a PublishSubject keeps no
     * value, so only subscribers present at emission receive it.
     */
    private val buyResultPublisher = PublishSubject.create<PurchaseResult<ReceiptData>>()
    /**
     * SKU of the purchase in progress; onPurchaseResult finds the matching receipt by comparing
     * against it.
     */
    private var lastBillingSku: String? = null

    /**
     * Names are matched case-insensitively against the failSubscription preference to label forced
     * failures.
     */
    enum class AssociationError {
        SUCCESS,
        PAYMENT_REQUIRED,
        NOT_FOUND,
        UNKNOWN_ERROR
    }

    /**
     * Default code 5 covers missing ids and wrapped request errors; a missing receipt uses code 9.
     */
    class ReceiptAssociationException(
        code: Int = 5,
        message: String,
        cause: Exception? = null
    ) : ExceptionWithCode(code, message, cause)

    class PurchaseStillPendingException : Exception()

    class QaForcedReceiptFailureException(message: String) :
        ExceptionWithCode(8, message)

    val subscriptionsLiveData: LiveData<SubscriptionsBillingProducts>
        get() = billingApi.subscriptionsLiveData

    fun onResume(context: Context) {
        billingApi.run {
            // The context is held weakly and replaced only when it differs, so the store client
            // does not keep an old activity alive.
            if (context != this.targetContextRef.get()) this.targetContextRef = WeakReference(
                context
            )
            requestSubscriptions()
        }
        refreshUnsentReceiptData()
    }

    fun onDestroy() {
        // clear(), not dispose(), leaves the composite reusable, which matters because this object
        // outlives each screen.
        billingApi.clear()
        compositeDisposable.clear()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        billingApi.onActivityResult(requestCode, resultCode, data)
    }

    fun requestInApps(inAppIds: List<String>): Single<Set<BillingProduct>> {
        // An empty id list resolves at once without querying the store.
        if (inAppIds.isEmpty()) return Single.just(setOf())
        // The request fires in doOnSubscribe, after the subject is observed, so the answer is not
        // missed; take(1) with singleOrError resolves on the first emission, or errors if the
        // subject completes empty.
        return billingApi.inAppsSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSubscribe { billingApi.requestInApps(inAppIds) }
    }


    fun requestSubscriptionPurchases(): Single<List<ReceiptData>> =
            billingApi.subscriptionPurchasesSubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .singleOrError()
                    .doOnSubscribe { billingApi.requestPurchases() }

    private fun requestInAppPurchases(): Single<List<ReceiptData>> =
            billingApi.inAppPurchasesSubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .singleOrError()
                    .doOnSubscribe { billingApi.requestPurchases() }

    fun refreshUnsentReceiptData() {
        // If the stored unsent product id differs from the brand's product id, including when it
        // is null, in-app purchases are queried; if it equals it, subscriptions are queried.
        val wasInAppPurchase = VHXApplication.preferences.unsentProductId != Branded.productId
        if (wasInAppPurchase) {
            // Errors are swallowed; a failed refresh simply sends nothing.
            requestInAppPurchases()
                    .subscribeBy(
                            onError = { },
                            onSuccess = { verifyPurchaseOutsideApp(it) }
                    )
                    .addTo(compositeDisposable)
        } else {
            requestSubscriptionPurchases()
                    .subscribeBy(
                            onError = { },
                            onSuccess = { verifyPurchaseOutsideApp(it) }
                    )
                    .addTo(compositeDisposable)
        }
    }

    /**
     *  buy a product
     * 1. create and send off subject subscription to catch the result
     * 2. call buy
     * 3. return a Single that can only be resolved from the onPurchaseResult
     */
    fun buy(
        activity: FragmentActivity,
        billingProductSku: String,
        productId: Long
    ): Single<PurchaseResult<ReceiptData>> {
        // While an earlier buy still waits for the store, a second call returns CANCELED at once
        // instead of starting another flow.
        if (billingApi.purchaseSubject.hasObservers()) {
            return Single.just(PurchaseResult(PurchaseResult.Type.CANCELED))
        }

        lastBillingSku = billingProductSku
        // Subscribed before billingApi.buy is called, so a result the store emits right away still
        // arrives.
        billingApi.purchaseSubject
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .take(1)
            .singleOrError()
            .subscribe(onPurchaseResult)
            .addTo(compositeDisposable)

        billingApi.buy(activity, billingProductSku, productId)

        return buyResultPublisher
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSuccess {
                // The receipt and product id are kept as unsent so associatePendingReceipt can
                // send them later, including after a restart.
                VHXApplication.preferences.saveUnsentReceiptData(it.value, productId)
            }
    }


    /**
     * Resolution order: a receipt matching lastBillingSku wins even if an error came too, then any
     * error gives FAILED, then CANCELED; otherwise, for example a SUCCESS holding only other SKUs,
     * purchases are fetched again.
     */
    private val onPurchaseResult = { result: PurchaseResult<List<ReceiptData>>?, error: Throwable? ->
        val viewItem = result?.value?.find { it.billingSku == lastBillingSku }
        if (viewItem != null) {
            buyResultPublisher.onNext(
                PurchaseResult(
                    PurchaseResult.Type.SUCCESS,
                    viewItem
                )
            )
        } else if (error != null) {
            buyResultPublisher.onNext(PurchaseResult(PurchaseResult.Type.FAILED))
        } else if (result?.type == PurchaseResult.Type.CANCELED) {
            buyResultPublisher.onNext(PurchaseResult(PurchaseResult.Type.CANCELED))
        } else {
            // The subject to wait on depends on whether the SKU is one of the brand's subscription
            // SKUs.
            when (lastBillingSku) {
                in subscriptionSkus -> {
                    billingApi.subscriptionPurchasesSubject.take(1).singleOrError()
                }
                else -> {
                    billingApi.inAppPurchasesSubject.take(1).singleOrError()
                }
            }
                .map { purchases -> purchases.first { it.billingSku == lastBillingSku } }
                .subscribeBy(
                    onError = { buyResultPublisher.onNext(PurchaseResult(PurchaseResult.Type.FAILED)) },
                    onSuccess = { buyResultPublisher.onNext(PurchaseResult(PurchaseResult.Type.SUCCESS, it)) }
                )
                .addTo(compositeDisposable)
            // The request is made after subscribing so the reply is caught by take(1).
            billingApi.requestPurchases()
        }
    }

    fun associatePendingReceipt(receiptData: ReceiptData? = VHXApplication.preferences.unsentReceiptData):
            Single<Any> {
        // QA override: any non-empty failSubscription value ends the call with a forced failure;
        // "not_found" maps to NOT_FOUND, an unknown name maps to UNKNOWN_ERROR.
        VHXApplication.preferences.failSubscription?.takeIf { it.isNotEmpty() }?.let { failSubscription ->
            val errorType = AssociationError.values().find {
                it.name.equals(other = failSubscription, ignoreCase = true)
            } ?: AssociationError.UNKNOWN_ERROR
            return Single.error(QaForcedReceiptFailureException("Forced failure: $errorType"))
        }

        if (receiptData == null) {
            return Single.error(
                ReceiptAssociationException(
                    code = 9,
                    message = "Could not link purchase due to missing receipt"
                )
            )
        }

        // Pending purchases are not sent until the store completes them.
        if (receiptData.isPending) {
            return Single.error(PurchaseStillPendingException())
        }

        // Ids on the receipt take priority; the stored values are fallbacks, and if both are null
        // the call fails with code 5.
        val ottProductId = receiptData.ottProductId ?: VHXApplication.preferences.unsentProductId
        ?: return Single.error(ReceiptAssociationException(message = "Product ID is null"))
        val userId = receiptData.ottUserId ?: VHXApplication.preferences.userId
        ?: return Single.error(ReceiptAssociationException(message = "User ID is null"))
        // This may be null if subscriptions have not loaded yet; it is passed as is.
        val subscriptionsBillingProducts = subscriptionsLiveData.value

        // Subscription receipts are sent without product details, while one-time purchases first
        // fetch the product and include it in the body.
        val associateResult = if (receiptData.isSubscription) {
            val body = ReceiptAssociationBody(
                ottProductId,
                receiptData,
                null,
                subscriptionsBillingProducts
            ).toRequestBody()

            RestClient.publicApiServices.associateReceipt(
                userId = userId,
                body = body
            )
        } else {
            // For one time purchase, also include product info in the request
            BrandInteractor
                .siteApiClient
                .product(productId = ottProductId)
                .get()
                .flatMap { response -> Single.just(response) }
                .flatMap { product ->
                    ReceiptAssociationBody(
                        ottProductId,
                        receiptData,
                        product,
                        subscriptionsBillingProducts
                    ).toRequestBody().let { RestClient.publicApiServices.associateReceipt(userId, it) }
                }
        }

        // The request is subscribed here, not when the caller subscribes, and is tied to
        // compositeDisposable, so onDestroy cancels it; its result is relayed through this
        // subject.
        val associationSubject = PublishSubject.create<Any>()

        associateResult.subscribeBy(
            onError = { associationSubject.onError(it) },
            onSuccess = {
                if (VHXApplication.preferences.unsentReceiptData == receiptData) {
                    VHXApplication.preferences.unsentReceiptData = null
                }
                associationSubject.onNext(it)
            }
        )
            .addTo(compositeDisposable)

        // Every error is rewrapped as ReceiptAssociationException code 5 with the original
        // message; a cause that is not an Exception is dropped.
        return associationSubject
            .take(1)
            .singleOrError()
            .onErrorResumeNext { error ->
                Single.error<Any>(
                    ReceiptAssociationException(message = error.message.orEmpty(), cause = error as? Exception)
                )
            }
    }

    // check for unprocessed purchases from outside the app, like from Google Play Subscriptions
    private fun verifyPurchaseOutsideApp(receiptData: List<ReceiptData>) {
        receiptData.filter {
            // acknowledged == false skips both acknowledged receipts and ones whose flag is null.
            it.acknowledged == false && it.ottProductId != null
        }.forEach {
            // Only receipts belonging to the signed-in user are sent, and their results are
            // ignored.
            if (it.ottUserId == VHXApplication.preferences.userId) {
                associatePendingReceipt(it).subscribe { _, _ ->
                }.addTo(compositeDisposable)
            }
        }
    }

}
