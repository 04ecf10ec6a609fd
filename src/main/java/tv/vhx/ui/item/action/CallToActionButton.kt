/*
 * Shows one call to action as a button. State holds the action, a style, a resolved label and a
 * click handler, and setState copies the label onto the button and routes clicks to the handler
 * with the action.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.widget.Button
import tv.vhx.R
import tv.vhx.VHXApplication

class CallToActionButton(context: Context) : Button(context) {

    enum class Style { Primary, Secondary, Info }

    class State(val action: CallToAction, val style: Style, val label: String, val onClick: (CallToAction) -> Unit) {
        companion object {
            /**
             * Resolves the label string once, when the state is built, through
             * VHXApplication.getString.
             */
            fun from(action: CallToAction, style: Style, onClick: (CallToAction) -> Unit) =
                State(action, style, VHXApplication.getString(labelOf(action)), onClick)

            /**
             * The when covers each CallToAction subtype with no else branch, so a new subtype will
             * not compile until it is given a label here.
             */
            private fun labelOf(action: CallToAction): Int = when (action) {
                is CallToAction.Authenticate -> R.string.core_cta_authenticate
                is CallToAction.Subscribe -> R.string.core_cta_subscribe
                is CallToAction.HowToWatch -> R.string.core_cta_how_to_watch
                is CallToAction.Purchase -> R.string.core_cta_purchase
                is CallToAction.ResumeWatching -> R.string.core_cta_resume_watching
                is CallToAction.StartWatching -> R.string.core_cta_start_watching
                is CallToAction.StartOver -> R.string.core_cta_start_over
                is CallToAction.SetReminder -> R.string.core_cta_set_reminder
                is CallToAction.HowToUpgrade -> R.string.core_cta_how_to_upgrade
                is CallToAction.PreOrdered -> R.string.core_cta_pre_ordered
                is CallToAction.WatchLive -> R.string.core_cta_watch_live
            }
        }
    }

    /**
     * Replaces any earlier click listener; the handler receives the same action the state holds.
     */
    fun setState(state: State) {
        text = state.label
        setOnClickListener { state.onClick(state.action) }
    }
}
