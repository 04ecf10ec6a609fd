/*
 * Base of the gate's step screens: each inflates a shared layout with title, description, logo and
 * loading slots, then fills its content area in createContentView, called from onViewCreated. A
 * step reaches the gate either through sendStepEvent, a fragment result on the parent fragment
 * manager, or through goToStep on the parent GateFragment.
 */
package tv.vhx.ui.subscription.stepviews

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.ui.access.GateFragment

fun Fragment.sendStepEvent(event: String, extras: Bundle? = null) {
    // The event name sits under the same STEP_EVENT key as the result; extras are merged after it,
    // so an extra with that key would replace the event.
    val result = bundleOf(GateFragment.STEP_EVENT to event).apply { extras?.let { putAll(it) } }
    parentFragmentManager.setFragmentResult(GateFragment.STEP_EVENT, result)
}

abstract class StepFragment : Fragment() {

    val billingViewModel = BillingViewModel
    val authViewModel = AccessApiClient
    protected val disposables = CompositeDisposable()

    abstract fun createContentView(container: ViewGroup?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.gates_step_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createContentView(view.findViewById(R.id.gates_step_content))
    }

    override fun onDestroyView() {
        // Cleared rather than disposed, so the same container still accepts subscriptions if the
        // view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Null before onCreateView and after onDestroyView, which makes every setter below a no-op
     * without a view.
     */
    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.gates_step_title)?.text = title
    }

    /**
     * A null description hides the text view; any string, even an empty one, shows it.
     */
    fun setDescription(description: String?) {
        findViewById<TextView>(R.id.gates_step_description)?.apply {
            text = description
            visibility = if (description == null) View.GONE else View.VISIBLE
        }
    }

    fun setDescription(@StringRes descriptionRes: Int) {
        setDescription(getString(descriptionRes))
    }

    fun setLogoDrawable(drawable: Drawable?) {
        findViewById<ImageView>(R.id.gates_step_logo)?.setImageDrawable(drawable)
    }

    fun showLoading() {
        findViewById<View>(R.id.gates_step_loading)?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        findViewById<View>(R.id.gates_step_loading)?.visibility = View.GONE
    }

    fun goToStep(tag: String) {
        (parentFragment as? GateFragment)?.goToStep(tag)
    }

    protected fun addButton(container: ViewGroup?, @StringRes label: Int, onClick: () -> Unit): Button =
        Button(requireContext()).apply {
            setText(label)
            setOnClickListenerWithDebounce { onClick() }
            container?.addView(this)
        }
}
