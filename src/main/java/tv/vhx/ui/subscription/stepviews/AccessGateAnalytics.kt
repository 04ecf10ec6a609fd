/*
 * Defines analytics events as a name plus a string property map; both access gate events carry the
 * label's name and the screen's name under the keys label and screen.
 */
package tv.vhx.ui.subscription.stepviews

import tv.vhx.api.analytics.Screen

enum class Label { CHECK_PURCHASE_BUTTON }

sealed class LiveEvent(val name: String, val properties: Map<String, String>) {

    sealed class AccessGateEvent(name: String, label: Label, screen: Screen) :
        LiveEvent(name, mapOf("label" to label.name, "screen" to screen.name)) {

        class AccessGateButtonTapped(label: Label, screen: Screen) :
            AccessGateEvent("access_gate_button_tapped", label, screen)

        class RestoreStarted(label: Label, screen: Screen) :
            AccessGateEvent("access_gate_restore_started", label, screen)
    }
}
