package tv.vhx.ui.access

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.store.Store
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.FieldStepFragment
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment

@RunWith(RobolectricTestRunner::class)
class TvodGateFragmentTest : GateTest() {

    private lateinit var activity: HomeActivity

    // HomeActivity's purchase start for video 2 of stubs/data.json; its first product is 10
    private fun openGate(): TvodGateFragment {
        activity = launchHome(Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
            .putExtra(HomeActivity.EXTRA_PURCHASE_VIDEO_ID, 2L))
        return await { activity.shownScreen() as? TvodGateFragment }
    }

    // In the sheet on a phone, in the gate on TV
    private fun TvodGateFragment.chooseFirstProduct() = await {
        childFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<Button>(R.id.gates_product_button) }
    }.performClick()

    @Test
    fun productAlreadyUnlockedGoesToSuccessAndAllSetClosesTheGate() {
        AccessApiClient.signIn("viewer@example.com", "secret").blockingGet()
        val gate = openGate()
        gate.chooseFirstProduct()
        val success = await { gate.shownStep() as? SuccessStepFragment }
        success.requireView().findViewById<ViewGroup>(R.id.gates_step_content).getChildAt(0).performClick()
        waitUntil { activity.shownScreen() !is TvodGateFragment }
    }

    @Test
    fun loggedOutPurchaseSignsUpThenBuysAndLinksTheReceipt() {
        val gate = openGate()
        gate.chooseFirstProduct()
        val auth = await { activity.shownScreen() as? AuthGateFragment }
        Store.setNextPurchaseResult(Store.Result.SUCCESS)
        await { auth.shownStep() as? FieldStepFragment }.signUp("ann@example.com")
        await { gate.shownStep() as? SuccessStepFragment }
        assertSame(gate, activity.shownScreen())
        assertTrue(AccessController.isProductUnlocked(10L))
    }

    @Test
    @Config(qualifiers = "television")
    fun onTvACanceledPurchaseKeepsTheOptionsInTheGate() {
        AccessApiClient.signIn("fan@example.com", "secret").blockingGet()
        val gate = openGate()
        val options = await { gate.shownStep() as? TvPurchaseProductFragment }
        gate.chooseFirstProduct()
        // buy saves the product id with each store answer, here the stand-in's cancel
        waitUntil { VHXApplication.preferences.unsentProductId == 10L }
        assertSame(gate, activity.shownScreen())
        assertSame(options, gate.shownStep())
    }
}
