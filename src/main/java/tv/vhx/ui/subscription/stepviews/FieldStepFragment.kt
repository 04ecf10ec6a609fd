/*
 * Runs the sign-up or sign-in step: it fills the step's content with name, email and password
 * fields and a submit button, and sends them to AccessApiClient. The signsUp flag picks the title,
 * the button label, whether the name field shows, which call is made and which step event follows
 * success. SignInStepFragment sets it to false. Results are observed on the main thread and added
 * to disposables, so they stop with the view.
 */
package tv.vhx.ui.subscription.stepviews

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R

const val FIELD_STEP_TAG = "FieldStepFragment"

open class FieldStepFragment : StepFragment() {

    protected open val signsUp = true

    override fun createContentView(container: ViewGroup?) {
        val content = View.inflate(context, R.layout.gates_fields_layout, container)
        val label = if (signsUp) R.string.gates_sign_up_button else R.string.gates_sign_in
        setTitle(getString(label))
        val name = content.findViewById<EditText>(R.id.gates_field_name)
        name.visibility = if (signsUp) View.VISIBLE else View.GONE
        val email = content.findViewById<EditText>(R.id.gates_field_email)
        val password = content.findViewById<EditText>(R.id.gates_field_password)
        content.findViewById<Button>(R.id.gates_field_submit).apply {
            setText(label)
            // Debounced so a quick double tap doesn't send two requests.
            setOnClickListenerWithDebounce {
                submit(name.text.toString(), email.text.toString(), password.text.toString())
            }
        }
    }

    private fun submit(name: String, email: String, password: String) {
        showLoading()
        val request = if (signsUp) authViewModel.signUp(name, email, password) else authViewModel.signIn(email, password)
        // An error keeps the user on this step with an error description; only success sends a
        // step event that moves the gate on.
        request.observeOn(AndroidSchedulers.mainThread()).subscribeBy(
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

class SignInStepFragment : FieldStepFragment() {

    companion object {
        const val SIGN_IN_STEP_TAG = "SignInStepFragment"
    }

    override val signsUp = false
}
