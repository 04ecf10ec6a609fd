/*
 * Walks the subscription gate's steps. The start step's texts and labels are checked on phone and
 * TV, along with its sign-up, restore and browse actions. The plans step buys, links or restores a
 * store receipt. Tests launch HomeActivity and poll the gate's child steps with await. The Store's
 * next purchase result and the unsent receipt in preferences decide which path a tap takes. The
 * plan tests reach the plans step by signing up from the start step.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.DialogInterface
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.ReceiptData
import tv.vhx.controllers.access.AccessController
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.store.Store
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.GateTest
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.await
import tv.vhx.ui.access.buy
import tv.vhx.ui.access.click
import tv.vhx.ui.access.launchHome
import tv.vhx.ui.access.shownScreen
import tv.vhx.ui.access.shownStep
import tv.vhx.ui.access.signUp
import tv.vhx.ui.access.text
import tv.vhx.ui.access.waitUntil

// J11 and J12 from the welcome gate HomeActivity shows with no intent; branding: paid with a free trial.
@RunWith(RobolectricTestRunner::class)
class SubscriptionStepsTest : GateTest() {

    /**
     * A getter, so each read uses the application's current preferences.
     */
    private val preferences get() = VHXApplication.preferences
    /**
     * Step events caught by nextEvent, in arrival order; kept across calls, so each call reads
     * only the events after its own start.
     */
    private val events = mutableListOf<Bundle>()

    private fun HomeActivity.startStep() =
        await { (shownScreen() as? SubscriptionGateFragment)?.shownStep() as? StartStepFragment }

    @Test
    fun startStepNamesTheAppAndItsSubscribeLabelFollowsTheReceipt() {
        val controller = launchHome()
        val step = controller.get().startStep()
        // On a phone the title carries a line break; the TV title below has none.
        assertEquals("Welcome to \nDemo Channel", step.text(R.id.gates_step_title))
        assertEquals("Subscribe to watch everything, on all your devices.", step.text(R.id.gates_step_description))
        assertEquals("Start your free trial", step.text(R.id.start_sign_up_button))

        preferences.unsentReceiptData = ReceiptData("monthly_sub", "token")
        // Pausing and resuming makes the step read the receipt again and relabel its button.
        controller.pause().resume()
        assertEquals("Finish creating your account", step.text(R.id.start_sign_up_button))
        preferences.unsentReceiptData = ReceiptData("monthly_sub", "token", isPending = true)
        controller.pause().resume()
        assertEquals("Purchase pending", step.text(R.id.start_sign_up_button))
    }

    @Test
    fun startStepSignsUpRestoresAndBrowses() {
        val activity = launchHome().get()
        val gate = activity.shownScreen()!!
        activity.startStep().click(R.id.start_sign_up_button)
        val signUp = await { gate.shownStep() as? FieldStepFragment }
        // The sign-up form is a FieldStepFragment but not the sign-in variant.
        assertFalse(signUp is SignInStepFragment)
        // Blank fields are refused
        signUp.click(R.id.gates_field_submit)
        // The refusal shows up as the auth error in the step's description.
        waitUntil { signUp.text(R.id.gates_step_description) == signUp.getString(R.string.gates_auth_error) }
        // Back returns from the form to the start step.
        activity.onBackPressed()
        activity.startStep().click(R.id.start_restore_button)
        val dialog = await { ShadowAlertDialog.getLatestAlertDialog() }
        // With nothing bought, restore ends in this message.
        assertEquals("No purchase was found for this store account.", shadowOf(dialog).message.toString())
        dialog.dismiss()
        activity.startStep().click(R.id.start_browse_button)
        // Browse sets browsingEnabled at once, and the gate then leaves the screen.
        assertTrue(preferences.browsingEnabled)
        waitUntil { activity.shownScreen() !is SubscriptionGateFragment }
    }

    @Test
    @Config(qualifiers = "television")
    fun onTvTheStartStepNamesTheCheapestPlanWithATrial() {
        val step = launchHome().get().startStep()
        assertEquals("Welcome to Demo Channel", step.text(R.id.gates_step_title))
        // The $ is escaped so that Kotlin does not read a string template.
        assertEquals("Watch Demo Channel free for 7 days, then \$5.99/month.", step.text(R.id.gates_step_description))
    }

    private fun openPlans(): PlansStepFragment {
        val gate = launchHome().get().shownScreen()!!
        // Goes from the start step to sign-up and then to the plans step, awaiting each step
        // before acting on it.
        await { gate.shownStep() as? StartStepFragment }.click(R.id.start_sign_up_button)
        await { gate.shownStep() as? FieldStepFragment }.signUp()
        return await { gate.shownStep() as? PlansStepFragment }
    }

    // Takes the step's events in place of its gate.
    private fun PlansStepFragment.nextEvent(action: () -> Unit): String? {
        // Registering with the same key on the gate's child manager replaces the gate's own
        // listener, so the gate does not act on the event; the step is the lifecycle owner.
        requireParentFragment().childFragmentManager.setFragmentResultListener(GateFragment.STEP_EVENT, this) { _, result -> events += result }
        val count = events.size
        action()
        // Waits for the first event after those already recorded and returns its STEP_EVENT value.
        return await { events.getOrNull(count) }.getString(GateFragment.STEP_EVENT)
    }

    @Test
    fun plansShowTheStorePlansAndAPlanWithoutReceiptIsBought() {
        val plans = openPlans()
        val gate = plans.requireParentFragment()
        // Each plan button shows its price and terms, and only the monthly one mentions the trial.
        assertEquals("Monthly – \$5.99/month\n7 days free, then \$5.99/month", plans.text(R.id.subscription_plans_monthly_button))
        assertEquals("Yearly – \$59.99/year\nBilled \$59.99/year. Cancel anytime.", plans.text(R.id.subscription_plans_yearly_button))
        assertTrue(plans.text(R.id.subscription_plans_terms_button).contains("Demo Channel are billed to your Google Play"))

        // One tap buys the subscription's monthly plan and links its receipt
        Store.setNextPurchaseResult(Store.Result.SUCCESS)
        plans.click(R.id.subscription_plans_monthly_button)
        await { gate.shownStep() as? SuccessStepFragment }
        // Product 5 unlocks once the bought receipt is linked.
        waitUntil { AccessController.isProductUnlocked(5L) }
    }

    @Test
    fun aPlanWithAReceiptIsLinkedOrSignsItsCustomerIn() {
        val plans = openPlans()
        preferences.unsentReceiptData = ReceiptData("yearly_sub", "unlinked", isSubscription = true)
        // An unlinked subscription receipt makes the yearly tap ask the gate to associate it
        // instead of buying.
        assertEquals("GateFragment.associationRequested", plans.nextEvent { plans.click(R.id.subscription_plans_yearly_button) })

        // A receipt linked to the viewer of stubs/data.json signs the viewer in, who can then watch the viewer's video
        val linked = buy("monthly_sub", 5L).copy(ottUserId = 100L)
        // Associating the receipt first ties it to user 100 on the server; stored as unsent, it
        // then makes the monthly tap ask for a restore.
        BillingViewModel.associatePendingReceipt(linked).blockingGet()
        preferences.unsentReceiptData = linked
        assertEquals("GateFragment.restoreRequested", plans.nextEvent {
            plans.click(R.id.subscription_plans_monthly_button)
            // Confirms the dialog the tap opens, before the restore event is sent.
            await { ShadowAlertDialog.getLatestAlertDialog() }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        })
        // The restore signs in user 100, whose product 10 then unlocks.
        assertEquals(100L, preferences.userId)
        waitUntil { AccessController.isProductUnlocked(10L) }
    }
}
