/*
 * Another name for the factory mapping gate actions to navigation targets.
 */
package tv.vhx.routing

import tv.vhx.navigation.NavigationTarget

typealias GateActionRouter = NavigationTarget.Factory
