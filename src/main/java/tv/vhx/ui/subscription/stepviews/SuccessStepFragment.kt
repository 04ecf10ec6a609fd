package tv.vhx.ui.subscription.stepviews

import android.view.ViewGroup
import tv.vhx.R

/** The last step: the purchase or account is ready; its button closes the gate. */
class SuccessStepFragment : StepFragment() {

    override fun createContentView(container: ViewGroup?) {
        setTitle(getString(R.string.gates_success_title))
        setDescription(R.string.gates_success_description)
        addButton(container, R.string.gates_success_done) { sendStepEvent("GateFragment.allSet") }.requestFocus()
    }
}
