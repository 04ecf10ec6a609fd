package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget

class GateActionRouter(screen: Screen) {
    private val factory = NavigationTarget.Factory(screen)

    fun getTargetFor(gateAction: GateAction): NavigationTarget = factory.getTargetFor(gateAction)
}
