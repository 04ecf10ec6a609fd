/*
 * Runs the sign-in or sign-up steps of the gate, chosen by the first step in the arguments. After
 * signing in or up it may add a receipt step, then posts AUTH_RESULT and closes the gate stack;
 * other step events go to the base gate.
 */
package tv.vhx.ui.access

import android.os.Bundle
import androidx.core.os.bundleOf
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.stepviews.FieldStepFragment
import tv.vhx.ui.subscription.stepviews.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

class AuthGateFragment : GateFragment() {

    // ACCOUNT_SETUP signs up, then links the unsent receipt of an earlier purchase
    enum class FirstStep { ACCOUNT_SETUP, SIGN_UP, SIGN_IN }

    companion object {
        const val AUTH_RESULT = "AuthGateFragment.authResult"
        private const val FIRST_STEP_KEY = "AuthGateFragment.firstStep"

        fun newInstance(firstStep: FirstStep, screen: Screen) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP_KEY to firstStep.name, GATE_SCREEN_KEY to screen.name)
        }
    }

    /**
     * A missing argument means SIGN_IN; an unknown name makes valueOf throw.
     */
    private val firstStep: FirstStep
        get() = FirstStep.valueOf(requireArguments().getString(FIRST_STEP_KEY, FirstStep.SIGN_IN.name))

    /**
     * Both SIGN_UP and ACCOUNT_SETUP start with the field step.
     */
    override fun createFirstStep(): StepFragment =
        if (firstStep == FirstStep.SIGN_IN) SignInStepFragment() else FieldStepFragment()

    override val opensFirstStep = true

    override fun onStepEvent(event: String, result: Bundle) {
        when (event) {
            "GateFragment.signedIn", "GateFragment.signedUp" ->
                if (firstStep == FirstStep.ACCOUNT_SETUP && VHXApplication.preferences.unsentReceiptData != null) {
                    navigateTo(ReceiptAssociationStepFragment())
                } else {
                    finish()
                }
            "GateFragment.allSet" -> finish()
            else -> super.onStepEvent(event, result)
        }
    }

    private fun finish() {
        // The result is set before the stack closes; listeners read it under the same key.
        parentFragmentManager.setFragmentResult(AUTH_RESULT, bundleOf(AUTH_RESULT to "GateFragment.allSet"))
        closeGateStack()
    }
}
