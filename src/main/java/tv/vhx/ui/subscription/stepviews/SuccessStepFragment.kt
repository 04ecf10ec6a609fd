/*
 * Final gate step: a success title and a Done button that sends the allSet step event and takes
 * focus so it can be pressed at once.
 */
package tv.vhx.ui.subscription.stepviews

import android.view.ViewGroup
import tv.vhx.R

class SuccessStepFragment : StepFragment() {

    override fun createContentView(container: ViewGroup?) {
        setTitle(getString(R.string.gates_success_title))
        addButton(container, R.string.gates_success_done) { sendStepEvent("GateFragment.allSet") }.requestFocus()
    }
}
