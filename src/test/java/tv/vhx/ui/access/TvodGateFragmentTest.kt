/*
 * Drives the purchase gate that HomeActivity opens for video 2. An already unlocked product goes
 * to the success step, and a logged-out purchase signs up first and then buys. A canceled TV
 * purchase leaves the options in place. A gate left early, or asked to open an item that fails,
 * must raise no unhandled Rx errors. openGate may sign in first, then launches HomeActivity with
 * the purchase extra and checks the gate's analytics screen.
 */
package tv.vhx.ui.access

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.stubs.ApiServer
import tv.vhx.stubs.store.Store
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.FieldStepFragment
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TvodGateFragmentTest : GateTest() {

    private lateinit var activity: HomeActivity

    // Video 2 of stubs/data.json; its first product is 10
    private fun openGate(signedInAs: String? = null): TvodGateFragment {
        // Signing in before the launch makes the gate start with a user; null skips it.
        signedInAs?.let { AccessApiClient.signIn(it, "secret").blockingGet() }
        activity = launchHome(Intent().putExtra(HomeActivity.EXTRA_PURCHASE_VIDEO_ID, 2L)).get()
        // Also asserts on each opening that the gate reports VIDEO_MOBILE as its screen.
        return await { activity.shownScreen() as? TvodGateFragment }.also { assertEquals(Screen.VIDEO_MOBILE, it.screen) }
    }

    // In the sheet on a phone, in the gate on TV
    private fun TvodGateFragment.chooseFirstProduct() = await {
        // Searches every child fragment's view, because where the button is hosted differs by
        // device.
        childFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<Button>(R.id.gates_product_button) }
    }.performClick()

    @Test
    fun productAlreadyUnlockedGoesToSuccessAndAllSetClosesTheGate() {
        val gate = openGate("viewer@example.com")
        gate.chooseFirstProduct()
        val success = await { gate.shownStep() as? SuccessStepFragment }
        // Clicks the first child of the success step's content, after which the gate must leave
        // the screen.
        success.requireView().findViewById<ViewGroup>(R.id.gates_step_content).getChildAt(0).performClick()
        waitUntil { activity.shownScreen() !is TvodGateFragment }
    }

    @Test
    fun loggedOutPurchaseSignsUpThenBuysAndLinksTheReceipt() {
        val gate = openGate()
        gate.chooseFirstProduct()
        // Choosing a product while logged out replaces the gate with AuthGateFragment.
        val auth = await { activity.shownScreen() as? AuthGateFragment }
        // Set before sign-up, so the purchase that follows it succeeds.
        Store.setNextPurchaseResult(Store.Result.SUCCESS)
        await { auth.shownStep() as? FieldStepFragment }.signUp()
        await { gate.shownStep() as? SuccessStepFragment }
        // After sign-up and purchase, the same gate instance is back on screen, showing success.
        assertSame(gate, activity.shownScreen())
        // Product 10 counts as unlocked once the receipt is linked.
        assertTrue(AccessController.isProductUnlocked(10L))
    }

    @Test
    @Config(qualifiers = "television")
    fun onTvACanceledPurchaseKeepsTheOptionsInTheGate() {
        val gate = openGate("fan@example.com")
        // On TV the purchase options are a step inside the gate.
        val options = await { gate.shownStep() as? TvPurchaseProductFragment }
        gate.chooseFirstProduct()
        // buy saves the product id with each store answer, here the stand-in's cancel
        waitUntil { VHXApplication.preferences.unsentProductId == 10L }
        // Neither the screen nor the gate's step may change after the cancel.
        assertSame(gate, activity.shownScreen())
        assertSame(options, gate.shownStep())
    }

    @Test
    fun aGateLeftBeforeItsItemLoadsOrWhoseNextItemFailsToLoadLeavesTheAppRunning() {
        // Gives pending work about 1 s of looper time and 1 s of sleep to finish.
        fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        // Errors that reach no handler, which would end the app
        val unhandled = mutableListOf<Throwable>()
        // Collects errors in place of RxJava's handler; the reset in finally restores it for later
        // tests.
        RxJavaPlugins.setErrorHandler { unhandled += it }
        try {
            val video = BrandInteractor.siteApiClient.video(2L).get().blockingFirst()
            activity = launchHome().get()
            // The stand-in answers the gate's item only once the gate is gone
            synchronized(ApiServer) {
                activity.navigateTo(NavigationTarget.PurchaseGate(ItemContext(video), Screen.VIDEO_MOBILE))
                activity.supportFragmentManager.executePendingTransactions()
                // popBackStackImmediate removes the gate within the same locked block, before its
                // item request can be answered.
                activity.supportFragmentManager.popBackStackImmediate()
            }
            settle()
            val gate = openGate()
            // Sends the step event the gate listens for, asking it to close and open item 999,
            // whose load the test expects to fail.
            gate.childFragmentManager.setFragmentResult("GateFragment.stepEvent", bundleOf(
                "GateFragment.stepEvent" to "GateFragment.closeAndNavigateToItem", "GateFragment.navigateToItem.id" to 999L))
            settle()
            // The gate must still be shown after the failed load.
            assertSame(gate, activity.shownScreen())
            // Comparing with an empty list prints any collected errors when it fails.
            assertEquals(emptyList<Throwable>(), unhandled)
        } finally {
            RxJavaPlugins.reset()
        }
    }
}
