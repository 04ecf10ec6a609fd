package tv.vhx.ui.subscription.stepviews

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R

const val FIELD_STEP_TAG = "FieldStepFragment"

/**
 * The sign-up step: name, email and password fields. A signed-up customer is signed in and the
 * gate hears GateFragment.signedUp. SignInStepFragment asks for email and password only.
 */
open class FieldStepFragment : StepFragment() {

    protected open val signsUp = true

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.gates_fields_layout, container)
        setTitle(getString(if (signsUp) R.string.gates_sign_up_title else R.string.gates_sign_in_title))
        setDescription(null)
        val content = requireView()
        val name = content.findViewById<EditText>(R.id.gates_field_name)
        name.visibility = if (signsUp) View.VISIBLE else View.GONE
        val email = content.findViewById<EditText>(R.id.gates_field_email)
        val password = content.findViewById<EditText>(R.id.gates_field_password)
        content.findViewById<Button>(R.id.gates_field_submit).apply {
            setText(if (signsUp) R.string.gates_sign_up_button else R.string.gates_sign_in)
            setOnClickListenerWithDebounce {
                submit(name.text.toString(), email.text.toString(), password.text.toString())
            }
        }
    }

    private fun submit(name: String, email: String, password: String) {
        showLoading()
        val request = if (signsUp) authViewModel.signUp(name, email, password) else authViewModel.signIn(email, password)
        request.subscribeBy(
            onSuccess = {
                hideLoading()
                sendStepEvent(if (signsUp) "GateFragment.signedUp" else "GateFragment.signedIn")
            },
            onError = {
                hideLoading()
                setDescription(R.string.gates_auth_error)
            }
        ).addTo(disposables)
    }
}
