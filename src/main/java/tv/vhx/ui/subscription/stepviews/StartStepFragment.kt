/*
 * Builds the entry step of the subscription flow. It inflates the start layout, wires the sign-up,
 * browse, sign-in and restore buttons, and fits texts, visibility and D-pad focus to the branding
 * flags, the device type and the billing data. createContentView does all setup: it reads the
 * screen and the app-version flag that newInstance stored in the arguments, and observes
 * subscription products to refresh the TV description and the sign-up label. Clicks either move to
 * another step or enable browsing and go back. The restore outcome hooks emit step events, and on
 * TV a back-press callback enables browsing before passing back on.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.SubscriptionsBillingProducts
import tv.vhx.ui.access.RestoreStepFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class StartStepFragment : RestoreStepFragment() {

    companion object {
        const val SCREEN_ARGUMENT_KEY: String = "StartStepFragment.screen"

        const val APP_VERSION_VISIBLE_KEY = "StartStepFragment.appVersionVisible"

        /**
         * Stores the screen by its enum name so the screen getter can rebuild it with valueOf;
         * appVersionVisible is false unless given.
         */
        fun newInstance(
            screen: Screen,
            appVersionVisible: Boolean = false,
        ) = StartStepFragment().apply {
            arguments = bundleOf(
                SCREEN_ARGUMENT_KEY to screen.name,
                APP_VERSION_VISIBLE_KEY to appVersionVisible,
            )
        }
    }

    enum class Option {
        SIGN_UP, BROWSE, SIGN_IN, RESTORE
    }

    private var termsTextView: TextView? = null
    private var signUpButton: View? = null
    private var browseButton: View? = null
    private var signInButton: View? = null
    private var restoreButton: View? = null
    private var contactButton: TextView? = null

    /**
     * Missing arguments or key fall back to ROADBLOCK; a stored name matching no Screen constant
     * makes valueOf throw IllegalArgumentException.
     */
    override val screen: Screen get() {
        return arguments?.getString(SCREEN_ARGUMENT_KEY)?.run { Screen.valueOf(this) }
            ?: Screen.ROADBLOCK
    }

    /**
     * The getter reads false while the button is unset. The setter does nothing if browseButton is
     * null. Showing it makes the focus order sign-in, browse, restore; hiding it links sign-in and
     * restore directly so D-pad focus skips it.
     */
    private var isBrowseOptionVisible: Boolean
        get() = browseButton?.run { visibility == View.VISIBLE } ?: false
        set(value) {
            browseButton?.run {
                if (value) {
                    visibility = View.VISIBLE
                    signInButton?.apply {
                        // Inside apply this nextFocusDownId is the sign-in button's own, so a null
                        // browse id keeps its current value.
                        nextFocusDownId = browseButton?.id ?: nextFocusDownId
                    }
                    restoreButton?.apply {
                        nextFocusUpId = browseButton?.id ?: nextFocusUpId
                    }
                } else {
                    signInButton?.let {
                        restoreButton?.nextFocusUpId = it.id
                    }
                    restoreButton?.let {
                        signInButton?.nextFocusDownId = it.id
                    }
                    // With sign-up disabled the hidden button stays INVISIBLE and keeps its layout
                    // space instead of collapsing.
                    visibility = if (Branded.disableSignUp) View.INVISIBLE else View.GONE
                }
            }
        }

    /**
     * False when there are no arguments or the key was never stored.
     */
    val isAppVersionVisible: Boolean
        get() {
            return arguments?.getBoolean(APP_VERSION_VISIBLE_KEY, false) ?: false
        }

    /*
    **********************************************************************************************
    ************************************** Lifecycle *********************************************
    **********************************************************************************************
    */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with this fragment as lifecycle owner, so the dispatcher drops the callback
        // when the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, onBackPressedCallback)
    }

    override fun createContentView(container: ViewGroup?) {
        // Inflates into the container so the findViewById lookups below can find the buttons.
        View.inflate(context, R.layout.subscription_start_layout, container)

        // The floatingLogo theme attribute resolves to a drawable resource id; with no context the
        // logo is set to null.
        ThemeManager.getAttributeDrawable(context, R.attr.floatingLogo).also { drawableRes ->
            setLogoDrawable(context?.let { ContextCompat.getDrawable(it, drawableRes) })
        }

        signUpButton = findViewById<View>(R.id.start_sign_up_button)?.apply {
            setOnClickListenerWithDebounce(SignUpClickListener())
        }

        browseButton = findViewById<View>(R.id.start_browse_button)?.apply {
            setOnClickListenerWithDebounce(BrowseClickListener())
        }

        restoreButton = findViewById<View>(R.id.start_restore_button)?.apply {
            setOnClickListenerWithDebounce(RestoreClickListener())
        }

        // Sign-in-only branding uses a different sign-in button, and both neighbours' focus links
        // must target whichever one is chosen.
        val signInViewId = if (Branded.disableSignUp) {
            R.id.start_sign_in_only_sign_in_button
        } else {
            R.id.start_sign_in_button
        }

        signUpButton?.nextFocusDownId = signInViewId
        browseButton?.nextFocusUpId = signInViewId

        signInButton = findViewById<View>(signInViewId)?.apply {
            setOnClickListenerWithDebounce(SignInClickListener())
            // Forced visible whatever state the layout gives it.
            visibility = View.VISIBLE
        }

        ThemeManager.tintBackground(signInButton, signUpButton, restoreButton, browseButton)

        // Runs before any billing data arrives, so the label shows receipt and branding state at
        // once.
        updateSubscribeButton()

        // Off TV a newline puts the app name on its own line in the title.
        val appName = when (Device.type) {
            Device.Type.TV -> Branded.appName
            else -> "\n${Branded.appName}"
        }

        setTitle(VHXApplication.context.getString(R.string.subscription_start_title_text, appName))

        if (Branded.isFree) {
            setDescription(VHXApplication.context.getString(R.string.subscription_description_text_avod))
            termsTextView?.visibility = View.VISIBLE
            contactButton?.visibility = View.VISIBLE
        } else {
            setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text))

            // Bound to viewLifecycleOwner; null emissions are ignored, and each product list
            // refreshes the TV description and the label.
            billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner) { subscriptions ->
                subscriptions?.let {
                    if (Device.isTv) {
                        updateTvDescriptionText(it)
                    }
                    updateSubscribeButton()
                }
            }
        }

        // Runs after the branch above, so it replaces the description just set and hides the
        // sign-up button.
        if (Branded.disableSignUp) {
            setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text_sign_in_only))
            signUpButton?.visibility = View.GONE
            termsTextView?.visibility = View.INVISIBLE
        }

        // INVISIBLE rather than GONE keeps the restore button's space in the layout.
        restoreButton?.visibility = if (Branded.hasRestoreButton) View.VISIBLE else View.INVISIBLE

        findViewById<TextView>(R.id.app_version)?.apply {
            visibility = if (isAppVersionVisible) View.VISIBLE else View.INVISIBLE
            text = VHXApplication.displayVersion
        }

        // Browse is offered only on the welcome gate. It is set last because the setter rewires
        // focus between buttons found above.
        isBrowseOptionVisible = screen == Screen.WELCOME_GATE
    }

    /**
     * Prefers the cheapest plan with a free trial and falls back to the cheapest plan only when no
     * trial plan exists. A null durationText makes return leave the whole method, so a trial plan
     * without duration text keeps the old description and does not fall back.
     */
    private fun updateTvDescriptionText(subscriptions: SubscriptionsBillingProducts) {
        subscriptions.cheapestPlanWithFreeTrial?.let {
            setDescription(
                VHXApplication.context.getString(
                    R.string.subscription_start_description_tv_text,
                    Branded.appName,
                    it.trialPeriod.toString(),
                    it.price,
                    it.durationText ?: return
                )
            )
        } ?: run {
            subscriptions.cheapestPlan?.let {
                setDescription(
                    VHXApplication.context.getString(
                        R.string.subscription_start_description_no_trial_tv_text,
                        it.price,
                        it.durationText ?: return
                    )
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the label because the unsent receipt in preferences may have changed while the
        // fragment was paused.
        updateSubscribeButton()
    }

    override fun onNoCustomerAssociatedFound() {
        sendStepEvent("GateFragment.signUpRequested")
    }

    /**
     * Signs the customer in first, then resets the shared customer value to null, then emits the
     * restore step event.
     */
    override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
        authViewModel.signCustomerIn(customer)
        AccessApiClient.customerLiveData.value = null
        sendStepEvent("GateFragment.restoreRequested")
    }

    /*
    **********************************************************************************************
    ********************************************* Other ******************************************
    **********************************************************************************************
    */

    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(Device.isTv) {
        // Enabled only on TV. It disables itself before forwarding back; otherwise the dispatcher
        // would route the press into this same callback again.
        override fun handleOnBackPressed() {
            VHXApplication.preferences.browsingEnabled = true
            isEnabled = false
            activity?.onBackPressed()
        }
    }

    /**
     * Priority order: pending receipt, any unsent receipt, free branding, free trial, subscribe.
     * For example, an unsent receipt with isPending false under free branding gives the
     * resume-registration label.
     */
    private fun updateSubscribeButton() {
        // Pick the sign-up button label from the pending receipt state and the branding options
        val unsentReceiptData = VHXApplication.preferences.unsentReceiptData
        val buttonTitle: String = when {
            unsentReceiptData?.isPending == true -> {
                VHXApplication.context.getString(R.string.subscription_tvod_purchase_pending_button)
            }
            unsentReceiptData != null -> {
                VHXApplication.context.getString(R.string.subscription_resume_registration_button)
            }
            Branded.isFree -> {
                VHXApplication.context.getString(R.string.subscription_start_create_account_button_avod)
            }
            Branded.freeTrial -> {
                VHXApplication.context.getString(R.string.subscription_create_account_button_free_trial)
            }
            else -> VHXApplication.context.getString(R.string.subscription_subscribe_button)
        }

        // Apply the label to the sign-up button of the current device type
        when (Device.type) {
            // as? gives null for any other view type, so the label is then left unchanged.
            Device.Type.TV -> {
                (signUpButton as? TvIasActionView)?.setTitle(buttonTitle)
            }
            else -> (signUpButton as? IconDescriptionButton)?.setTitle(buttonTitle)
        }
    }

    private inner class SignUpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            goToStep(FIELD_STEP_TAG)
        }
    }

    private inner class BrowseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Sets the same browsing preference as the TV back callback before leaving through the
            // activity's back handling.
            VHXApplication.preferences.browsingEnabled = true
            activity?.onBackPressed()
        }
    }

    private inner class SignInClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            goToStep(SignInStepFragment.SIGN_IN_STEP_TAG)
        }
    }

    private inner class RestoreClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Logs the tap against LOGIN_ROOT whatever this fragment's screen is, then starts
            // restore with the same screen and label.
            sendAnalytics(LiveEvent.AccessGateEvent.AccessGateButtonTapped(Label.CHECK_PURCHASE_BUTTON, Screen.LOGIN_ROOT))

            restore(Screen.LOGIN_ROOT, Label.CHECK_PURCHASE_BUTTON)
        }
    }
}
