/*
 * Hosts a multi-step access flow in which each step is a child fragment swapped into
 * R.id.gate_fragment_content. Steps report back by setting a fragment result on the child manager
 * under STEP_EVENT, with the event name stored under the same key. onStepEvent maps each event
 * name to the next step, to a change of the nav buttons, or to closing the gate, and subclasses
 * override it and createFirstStep to change the flow. Every step after the first goes on the child
 * back stack, and a back-press callback pops those steps while any remain.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.stepviews.FIELD_STEP_TAG
import tv.vhx.ui.subscription.stepviews.FieldStepFragment
import tv.vhx.ui.subscription.stepviews.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment

open class GateFragment : Fragment() {

    companion object {
        const val STEP_EVENT = "GateFragment.stepEvent"
        const val BUY_INFO_KEY = "SubscriptionGateFragment.buyInfo"
        const val GATE_SCREEN_KEY = "GateFragment.screen"
    }

    /**
     * Animation resources applied to a step transaction; the same pair is used when the step is
     * pushed and when it is popped.
     */
    class LaunchAnimation(val enter: Int, val exit: Int)

    enum class NavButton(@IdRes val viewId: Int) {
        FINISH_LATER(R.id.gate_fragment_finish_later_button)
    }

    /**
     * Product to buy, carried in a Bundle under BUY_INFO_KEY. It is written and read as productId
     * then sku, and a null sku reads back as an empty string.
     */
    class BuyInfo(val productId: Long, val sku: String) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(productId)
            dest.writeString(sku)
        }

        companion object CREATOR : Parcelable.Creator<BuyInfo> {
            override fun createFromParcel(source: Parcel) = BuyInfo(source.readLong(), source.readString().orEmpty())

            override fun newArray(size: Int) = arrayOfNulls<BuyInfo>(size)
        }
    }

    /**
     * Cleared, not disposed, in onDestroyView, so subclasses may keep adding to it when the view
     * is created again.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * Read from the arguments on each access: the name under GATE_SCREEN_KEY, else the one under
     * the TVOD key, is passed to Screen.valueOf. PURCHASE_GATE is used when there are no arguments
     * or neither key is set.
     */
    val screen: Screen
        get() = arguments?.run { getString(GATE_SCREEN_KEY) ?: getString(TvodGateFragment.SCREEN_ARGUMENT_KEY) }
            ?.let { Screen.valueOf(it) } ?: Screen.PURCHASE_GATE

    protected open fun createFirstStep(): StepFragment = ReceiptAssociationStepFragment()

    // TvodGateFragment opens its first step only to link an unsent receipt
    protected open val opensFirstStep = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.gate_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts disabled; the back-stack listener enables it only while steps are stacked, so a
        // back press at the first step is left to the activity's other handlers.
        val stepsBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                childFragmentManager.popBackStack()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, stepsBack)
        childFragmentManager.addOnBackStackChangedListener {
            stepsBack.isEnabled = childFragmentManager.backStackEntryCount > 0
        }
        getView(NavButton.FINISH_LATER)?.setOnClickListener { closeGateStack() }
        childFragmentManager.setFragmentResultListener(STEP_EVENT, viewLifecycleOwner) { _, result: Bundle ->
            onStepEvent(result.getString(STEP_EVENT).orEmpty(), result)
        }
        // On recreation the child manager restores the steps itself, so the first step is opened
        // only on a fresh start; otherwise it would be stacked twice.
        if (savedInstanceState == null && opensFirstStep) openFirstStep { }
    }

    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * Names not listed here are ignored. associationError shows only the finish-later button, so
     * the user may leave after a failed link, and userRetried hides it again.
     */
    protected open fun onStepEvent(event: String, result: Bundle) {
        when (event) {
            "GateFragment.receiptAssociated" -> navigateTo(SuccessStepFragment())
            "GateFragment.associationRequested" -> navigateTo(ReceiptAssociationStepFragment())
            "GateFragment.associationError" -> setVisibleNavButtons(null, NavButton.FINISH_LATER)
            "GateFragment.userRetried" -> setVisibleNavButtons(null, null)
            "GateFragment.allSet", "GateFragment.restoreRequested" -> closeGateStack()
        }
    }

    /**
     * Hides all nav buttons first, so a step that wants one must set it after it appears. Returns
     * the transaction, which is already committed.
     */
    open fun navigateTo(stepFragment: StepFragment, launchAnimation: LaunchAnimation? = null): FragmentTransaction {
        setVisibleNavButtons(null, null)
        return childFragmentManager.beginTransaction().apply {
            launchAnimation?.let { setCustomAnimations(it.enter, it.exit, it.enter, it.exit) }
            // The first step is the bottom of the gate: back from it leaves the gate
            if (childFragmentManager.findFragmentById(R.id.gate_fragment_content) != null) addToBackStack(null)
            replace(R.id.gate_fragment_content, stepFragment)
            commit()
        }
    }

    /**
     * onComplete runs right after the commit is scheduled, before the step is attached, since
     * commit is asynchronous.
     */
    fun openFirstStep(onComplete: () -> Unit) {
        navigateTo(createFirstStep())
        onComplete()
    }

    /**
     * Any tag other than the sign-in and field tags throws IllegalStateException.
     */
    fun goToStep(tag: String) {
        navigateTo(when (tag) {
            SignInStepFragment.SIGN_IN_STEP_TAG -> SignInStepFragment()
            FIELD_STEP_TAG -> FieldStepFragment()
            else -> error("No step $tag")
        })
    }

    // Added over this gate, which stays started to hear the auth result
    fun navigateToAuthGate(firstStep: AuthGateFragment.FirstStep) {
        // Uses this gate's own container id, so the auth gate is drawn over it in the same
        // container and a back press removes it.
        parentFragmentManager.beginTransaction()
            .add(id, AuthGateFragment.newInstance(firstStep, screen))
            .addToBackStack(null)
            .commit()
    }

    /**
     * Pops the latest entry of the manager that holds this gate, not a child step.
     */
    fun closeGateStack() {
        parentFragmentManager.popBackStack()
    }

    fun getView(navButton: NavButton): View? = view?.findViewById(navButton.viewId)

    /**
     * Shows the buttons equal to left or right and hides the rest with GONE; passing null twice
     * hides them all.
     */
    fun setVisibleNavButtons(left: NavButton?, right: NavButton?) {
        NavButton.values().forEach {
            getView(it)?.visibility = if (it == left || it == right) View.VISIBLE else View.GONE
        }
    }

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)
}
