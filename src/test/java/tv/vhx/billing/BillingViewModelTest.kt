/*
 * Robolectric tests of BillingViewModel against the stub store and the stub ApiServer. They cover
 * store products reaching the app, a purchase stored and then linked on resume, the errors raised
 * when linking receipts, and the requests linking makes. setUp replaces the io and main schedulers
 * with trampoline so work runs on the calling thread. Tests that need real server calls clear the
 * io handler midway, and link then waits up to five seconds. tearDown resets the Rx plugins, the
 * stub store and the server so they do not carry between tests.
 */
package tv.vhx.billing

import androidx.fragment.app.FragmentActivity
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.stubs.ApiServer
import tv.vhx.stubs.store.Store
import tv.vhx.ui.access.await
import tv.vhx.ui.access.buy
import tv.vhx.ui.access.waitUntil
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class BillingViewModelTest {

    /**
     * A getter, so each use reads the application's current preferences.
     */
    private val preferences get() = VHXApplication.preferences

    @Before
    fun setUp() {
        ApiServer.start()
        // Subscriptions to the billing subjects are made at once.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
        Store.reset()
        ApiServer.stop()
    }

    // The server calls must run on io threads: BillingViewModel subscribes before handing out its answer.
    private fun link(receipt: ReceiptData?) = BillingViewModel.associatePendingReceipt(receipt).test()
        .awaitDone(5, TimeUnit.SECONDS)

    @Test
    fun storeProductsReachTheApp() {
        // onResume loads the subscription plans; await keeps reading the live data until it holds
        // a value.
        BillingViewModel.onResume(RuntimeEnvironment.getApplication())
        val plans = await { BillingViewModel.subscriptionsLiveData.value }
        assertEquals(Branded.monthlySubscriptionId, plans.monthly?.id)
        assertEquals(Branded.yearlySubscriptionId, plans.yearly?.id)
        // On the stub store, the cheapest plan with a free trial has a trial period of 7.
        assertEquals(7, plans.cheapestPlanWithFreeTrial?.trialPeriod)

        // An unknown SKU is left out rather than raising an error, and an empty request answers an
        // empty set.
        val inApps = BillingViewModel.requestInApps(listOf("video_2_purchase", "unknown_sku")).test()
        assertEquals(listOf("video_2_purchase"), await { inApps.values().singleOrNull() }.map(BillingProduct::id))
        BillingViewModel.requestInApps(emptyList()).test().assertValue(emptySet())
    }

    @Test
    fun purchaseIsSavedThenLinkedOnResumeOnlyOnce() {
        // A signed-in user is needed before a purchase can later be linked.
        preferences.userId = 101L
        Store.setNextPurchaseResult(Store.Result.SUCCESS)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).get()
        val bought = BillingViewModel.buy(activity, "monthly_sub", 5L).test()
        // A second buy while the first waits for the store is answered canceled.
        BillingViewModel.buy(activity, "monthly_sub", 5L).test()
            .assertValue { it.type == PurchaseResult.Type.CANCELED }
        val result = await { bought.values().singleOrNull() }
        assertEquals(PurchaseResult.Type.SUCCESS, result.type)
        // A successful purchase keeps its token as unsent receipt data until the server links it.
        assertEquals(result.value!!.token, preferences.unsentReceiptData?.token)

        // From here server calls run on real io threads, which linking needs.
        RxJavaPlugins.setIoSchedulerHandler(null)
        // Before linking, the user does not yet have product 5.
        assertFalse(5L in AccessApiClient.updateUserPermissions().blockingGet())
        // The unsent receipt is linked on resume; the server acknowledges it, so later resumes do not send it again.
        BillingViewModel.onResume(activity)
        // Polls until the receipt is cleared, the sign that the server accepted it.
        waitUntil { preferences.unsentReceiptData == null }
        assertTrue(5L in AccessApiClient.updateUserPermissions().blockingGet())
        val owned = BillingViewModel.requestSubscriptionPurchases().test()
        // After linking, the store reports the subscription as acknowledged.
        assertEquals(true, await { owned.values().singleOrNull() }.single().acknowledged)
    }

    @Test
    fun associationErrorsAnswerTheirExceptions() {
        val receipt = ReceiptData("video_2_purchase", "token", ottProductId = 10L, acknowledged = false)
        // Each call breaks one local requirement in turn: no receipt, a pending purchase, no
        // product id, then no user id.
        link(null).assertError { it is BillingViewModel.ReceiptAssociationException }
        link(receipt.copy(isPending = true)).assertError(BillingViewModel.PurchaseStillPendingException::class.java)
        link(receipt.copy(ottProductId = null)).assertError { it.message == "Product ID is null" }
        link(receipt).assertError { it.message == "User ID is null" }
        RxJavaPlugins.setIoSchedulerHandler(null)
        // The server links only a receipt that the store sold
        link(receipt.copy(ottUserId = 100L)).assertError { it is BillingViewModel.ReceiptAssociationException }
        // With the QA failure flag set, the same receipt fails with the forced-failure exception
        // instead.
        preferences.failSubscription = "payment_required"
        link(receipt.copy(ottUserId = 100L)).assertError(BillingViewModel.QaForcedReceiptFailureException::class.java)
    }

    @Test
    fun subscriptionIsLinkedWithoutProductAndOneTimePurchaseWithIt() {
        // All io work in this test runs on real threads, so the server sees every request.
        RxJavaPlugins.setIoSchedulerHandler(null)
        preferences.userId = 100L
        val subscription = buy("monthly_sub", 5L)
        val oneTime = buy("video_2_purchase", 10L)
        link(subscription).assertNoErrors()
        link(oneTime).assertNoErrors()
        val server = ApiServer.server!!
        // Drains every request the stub recorded, in arrival order.
        val requests = List(server.requestCount) { server.takeRequest() }
        val post = "POST /users/100/receipts"
        // The subscription receipt is posted directly, while the one-time purchase first fetches
        // product 10 and then posts.
        assertEquals(listOf(post, "GET /products/10", post), requests.map { "${it.method} ${it.path}" })
        // The subscription's body leaves product_sku null; the one-time purchase sends its SKU.
        assertTrue(JSONObject(requests[0].body.readUtf8()).isNull("product_sku"))
        assertEquals("video_2_purchase", JSONObject(requests[2].body.readUtf8()).getString("product_sku"))
    }
}
