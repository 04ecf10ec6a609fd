package tv.vhx.ui.subscription.stepviews

/** The sign-in step: email and password; the gate hears GateFragment.signedIn. */
class SignInStepFragment : FieldStepFragment() {

    companion object {
        const val SIGN_IN_STEP_TAG = "SignInStepFragment"
    }

    override val signsUp = false
}
