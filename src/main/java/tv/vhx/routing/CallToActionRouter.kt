/*
 * Maps each call to action on a screen to the target HomeActivity opens, with that screen passed
 * to every gate.
 */
package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

class CallToActionRouter(private val screen: Screen) {
    /**
     * Authenticate opens sign-in, unlike a denied registration, which GateAction routes to
     * sign-up; the three watch actions all open video details without options.
     */
    fun getTargetFor(callToAction: CallToAction): NavigationTarget = when (callToAction) {
        is CallToAction.Authenticate -> NavigationTarget.AuthGate(AuthGateFragment.FirstStep.SIGN_IN, screen)
        is CallToAction.Subscribe,
        is CallToAction.HowToWatch,
        is CallToAction.HowToUpgrade -> NavigationTarget.SubscriptionGate(screen)
        is CallToAction.Purchase -> NavigationTarget.PurchaseGate(callToAction.itemContext, screen)
        is CallToAction.StartWatching -> callToAction.itemContext.toVideoDetails()
        is CallToAction.ResumeWatching -> callToAction.itemContext.toVideoDetails()
        is CallToAction.StartOver -> callToAction.itemContext.toVideoDetails()
        // These stay on the current screen.
        is CallToAction.SetReminder,
        is CallToAction.PreOrdered,
        is CallToAction.WatchLive -> NavigationTarget.Back
    }

    private fun ItemContext<*>.toVideoDetails() = NavigationTarget.VideoDetails(item.id, parent)
}
