/*
 * Destinations that HomeActivity.navigateTo turns into screens; the data classes compare by their
 * values, and the factory maps gate actions onto gate targets.
 */
package tv.vhx.navigation

import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

sealed class NavigationTarget {
    data class VideoDetails(
        val videoId: Long,
        val contextParent: ContextParent? = null,
        val options: List<NavigationOptions> = emptyList()
    ) : NavigationTarget()
    data class LiveEventDetails(val liveEventId: Long) : NavigationTarget()
    data class CollectionDetails(val collectionId: Long, val contextParent: ContextParent? = null) : NavigationTarget()
    data class SubscriptionGate(val screen: Screen) : NavigationTarget()
    data class PurchaseGate(val itemContext: ItemContext<*>, val screen: Screen) : NavigationTarget()
    data class AuthGate(val firstStep: AuthGateFragment.FirstStep, val screen: Screen) : NavigationTarget()
    data class MetadataSearch(val metadata: SearchableMetadata) : NavigationTarget()
    /**
     * Opens nothing; navigateTo sends it to back handling instead.
     */
    object Back : NavigationTarget()

    /**
     * One factory per screen; each gate target it makes carries that screen.
     */
    class Factory(private val screen: Screen) {
        /**
         * The when covers the sealed GateAction, so a new action fails to compile until it is
         * mapped here.
         */
        fun getTargetFor(gateAction: GateAction): NavigationTarget = when (gateAction) {
            is GateAction.Subscribe -> SubscriptionGate(screen)
            is GateAction.Purchase -> PurchaseGate(gateAction.itemContext, screen)
            is GateAction.Authenticate -> AuthGate(gateAction.firstStep, screen)
        }
    }
}
