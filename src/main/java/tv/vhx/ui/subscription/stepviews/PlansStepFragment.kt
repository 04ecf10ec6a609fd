/*
 * Shows the subscription plan picker in the access flow, building purchase buttons from store
 * products and sending taps through the purchase check that the receipt callbacks answer.
 * createContentView inflates the layout and sets labels, visibility and focus from whether the
 * user has subscribed before, then setupSubscriptions wires either one Amazon button or monthly
 * and yearly buttons fed by billingViewModel's subscriptions LiveData. A tapped button stores a
 * purchase request in pendingBundle and calls verifyPurchase. The overridden callbacks then either
 * forward that bundle as a purchase event when no receipt is found, or show restore messages and
 * send step events. pendingBundle is the state that links a tap to those later callbacks.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.SubscriptionsBillingProducts
import tv.vhx.controllers.UserController
import tv.vhx.dialog.showRestoreMessage
import tv.vhx.dialog.showStoreUnavailableError
import tv.vhx.extension.underline
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RestoreStepFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.formattedDescription
import tv.vhx.ui.subscription.utils.formattedTitle
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class PlansStepFragment : RestoreStepFragment() {

    /**
     * True for anyone who has subscribed before; it picks the analytics screen, title, description
     * and button labels, and whether the restore controls are shown.
     */
    private val renewingSubscription: Boolean
        get() = !UserController.neverSubscribed

    /**
     * Looked up on each access rather than cached, so this is null whenever the inflated layout
     * has no view with this id.
     */
    private val monthlyButton: View?
        get() = findViewById<View>(R.id.subscription_plans_monthly_button)

    private val yearlyButton: View?
        get() = findViewById<View>(R.id.subscription_plans_yearly_button)

    /**
     * Set by onPurchaseButtonPressed just before verifyPurchase and read in onNoReceiptFound;
     * nothing in this class clears it.
     */
    private var pendingBundle: Bundle? = null

    override val screen: Screen
        get() = if (renewingSubscription) Screen.RENEWAL_GATE else Screen.PLAN_SELECTION

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.subscription_plans_layout, container)
        val termsButton = findViewById<TextView>(R.id.subscription_plans_terms_button)
        if (termsButton != null) {
            // The disclaimer text follows the store the app was installed from, with the app name
            // formatted into it.
            val resId: Int = if (VHXApplication.wasInstalledFromAmazon) {
                R.string.subscription_plans_subscription_disclaimer_text_amazon
            } else {
                R.string.subscription_plans_subscription_disclaimer_text_google
            }
            termsButton.text = String.format(VHXApplication.context.getString(resId), Branded.appName)
        }

        val freeAccountButton = findViewById<View>(R.id.subscription_plans_free_account_button)
        if (freeAccountButton != null) {
            // Every click handler here is wrapped in DebouncedClickListener with a 1000 ms window.
            freeAccountButton.setOnClickListener(DebouncedClickListener(freeAccountButton, TimeUnit.SECONDS.toMillis(1)) {
                skipAccountCreation()
            })
        }

        val signIn = findViewById<View>(R.id.subscription_plans_sign_in)
        if (signIn != null) {
            // Sign-in is offered only while no user is logged in.
            signIn.visibility = if (VHXApplication.preferences.isLoggedIn) View.GONE else View.VISIBLE
            ThemeManager.tintBackground(signIn)
            signIn.setOnClickListener(DebouncedClickListener(signIn, TimeUnit.SECONDS.toMillis(1)) {
                loadSignIn()
            })
        }

        val alreadySubscribedLabel = findViewById<View>(R.id.subscription_plans_already_subscribed_label)
        if (alreadySubscribedLabel != null) {
            alreadySubscribedLabel.visibility = if (renewingSubscription) View.VISIBLE else View.GONE
        }

        val restoreButton = findViewById<View>(R.id.subscription_plans_restore_button)
        if (restoreButton != null) {
            if (restoreButton is TextView) {
                val buttonLabel = restoreButton.context.getString(R.string.subscription_restore_button)
                restoreButton.text = buttonLabel.underline()
            }
            restoreButton.setOnClickListener(DebouncedClickListener(restoreButton, TimeUnit.SECONDS.toMillis(1)) {
                getAssociatedCustomer()
            })
            // Restore is shown only to users who have subscribed before, matching the "already
            // subscribed" label above.
            restoreButton.visibility = if (renewingSubscription) View.VISIBLE else View.GONE
        }

        setTitle(if (renewingSubscription)
            VHXApplication.context.getString(R.string.subscription_plans_renew_title_text)
        else
            VHXApplication.context.getString(R.string.subscription_plans_title_text))

        // The branches are checked in order, so renewal wins over everything, and Fire TV is
        // tested before the general TV case; for example, a first-time user on Fire TV with a
        // free-trial brand gets no description.
        if (renewingSubscription) {
            setDescription(R.string.general_renew_message_tv_text)
        } else if (Branded.isFree || Device.isFireTv) {
            setDescription(null)
        } else if (Device.isTv) {
            if (Branded.freeTrial) {
                setDescription(R.string.subscription_plans_subscription_disclaimer_trial_tv_text_google)
            } else {
                setDescription(R.string.subscription_plans_subscription_disclaimer_tv_text_google)
            }
        } else if (Device.isMobile) {
            if (Branded.freeTrial) {
                setDescription(R.string.subscription_plans_description_text_free_trial)
            } else {
                setDescription(R.string.subscription_description_text)
            }
        } else {
            setDescription(null)
        }

        setupSubscriptions()

        // Looked up in the container rather than this fragment's view, and focused in a post so
        // the request runs after the views are laid out.
        val brandedStart = container?.findViewById<View>(R.id.branded_start_layout)
        brandedStart?.post {
            brandedStart.requestFocus()
        }
    }

    /**
     * With a pending purchase and no existing receipt, the stored bundle is sent on as a purchase
     * request; without one, the parent's handling applies.
     */
    override fun onNoReceiptFound() {
        val currentBundle = pendingBundle
        if (currentBundle != null) {
            sendStepEvent("GateFragment.skuPurchaseRequested", currentBundle)
        } else {
            super.onNoReceiptFound()
        }
    }

    /**
     * A logged-in user is sent to account association directly; anyone else sees the
     * pending-subscription message and is then asked for an account.
     */
    override fun onNoCustomerAssociatedFound() {
        if (VHXApplication.preferences.isLoggedIn) {
            sendStepEvent("GateFragment.associationRequested")
            return
        }

        showRestoreMessage(VHXApplication.getString(R.string.subscription_sign_up_dialog_pending_subscription_message_error), {
            sendStepEvent("SubscriptionGateFragment.accountRequired")
        })
    }

    override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
        // If the found customer's email differs from the stored one, the message names the app as
        // already subscribed; otherwise the pending-subscription message is used.
        val restoreMessage = if (customer.email != VHXApplication.preferences.userEmail) {
            VHXApplication.res.getString(R.string.subscription_sign_up_dialog_already_subscribed_message_error, Branded.appName)
        } else {
            VHXApplication.getString(R.string.subscription_sign_up_dialog_pending_subscription_message_error)
        }

        // On confirmation the customer is signed in, and the shared customerLiveData is set to
        // null before the restore event is sent.
        showRestoreMessage(restoreMessage, {
            authViewModel.signCustomerIn(customer)
            AccessApiClient.customerLiveData.value = null
            sendStepEvent("GateFragment.restoreRequested")
        })
    }

    private fun setupSubscriptions() {
        // On Amazon installs a single button stands in for all plans and is clicked right after
        // setup, so the purchase flow starts without a tap.
        if (VHXApplication.wasInstalledFromAmazon) {
            val amazonButton = findViewById<TvIasActionView>(R.id.subscription_plans_renew_amazon)
            if (amazonButton != null) {
                if (renewingSubscription) {
                    amazonButton.setTitle(VHXApplication.getString(R.string.subscription_plans_renew_button_amazon))
                } else {
                    amazonButton.setTitle(VHXApplication.getString(R.string.subscription_plans_view_options_button_amazon))
                }
                amazonButton.visibility = if (VHXApplication.wasInstalledFromAmazon) View.VISIBLE else View.GONE
                amazonButton.setOnClickListener(DebouncedClickListener(amazonButton, TimeUnit.SECONDS.toMillis(1)) {
                    onPurchaseButtonPressed(amazonButton)
                })
                hideLoading()
                amazonButton.callOnClick()
            }
        } else {
            // A paid brand with no products loaded cannot show plans, so an error is shown and
            // back navigation is scheduled on the main thread; a free brand, or one with products,
            // observes the LiveData instead.
            if (Branded.isPaid && billingViewModel.subscriptionsLiveData.value == null) {
                showStoreUnavailableError {
                    AndroidSchedulers.mainThread().scheduleDirect {
                        activity?.onBackPressed()
                    }
                }
            } else {
                // The observer is bound to the view lifecycle; each non-null emission reconfigures
                // the monthly and yearly buttons, and a null one is ignored.
                billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner, Observer { subscriptions: SubscriptionsBillingProducts? ->
                    if (subscriptions != null) {
                        subscriptions.monthly?.let {
                            setupForSubscription(it)
                        }

                        subscriptions.yearly?.let {
                            setupForSubscription(it)
                        }
                    }
                })
            }
        }
    }

    private fun setupForSubscription(subscription: BillingProduct) {
        // Buttons are matched by product id against the branded ids; a product with any other id
        // returns here and leaves every button untouched.
        val button: View? = when (subscription.id) {
            Branded.monthlySubscriptionId -> {
                monthlyButton
            }
            Branded.yearlySubscriptionId -> {
                yearlyButton
            }
            else -> {
                return
            }
        }

        // Both button types take a title and description; any other view type still gets the tag,
        // visibility, listener and tint below.
        if (button is IconDescriptionButton) {
            button.setTitle(subscription.formattedTitle(renewingSubscription))
            button.setDescription(subscription.formattedDescription(renewingSubscription))
        } else if (button is TvIasActionView) {
            button.setTitle(subscription.formattedTitle(renewingSubscription))
            button.setDescription(subscription.formattedDescription(renewingSubscription))
        }

        // The tag carries the product to onPurchaseButtonPressed, which reads it back through a
        // safe cast.
        button?.tag = subscription
        button?.visibility = View.VISIBLE
        button?.setOnClickListener(DebouncedClickListener(button, TimeUnit.SECONDS.toMillis(1)) {
            onPurchaseButtonPressed(button)
        })

        ThemeManager.tintBackground(button)

        // When the yearly button is still not visible after this product is set up, the
        // free-account button is hidden.
        yearlyButton?.run {
            if (visibility != View.VISIBLE) {
                this@PlansStepFragment.findViewById<View>(R.id.subscription_plans_free_account_button)?.apply {
                    visibility = View.GONE
                }
            }
        }
    }

    private fun onPurchaseButtonPressed(sender: View) {
        val buyInfo: GateFragment.BuyInfo?
        val productId: String?
        if (VHXApplication.wasInstalledFromAmazon) {
            buyInfo = null
            productId = Branded.amazonParentSubscriptionId
        } else {
            buyInfo = null
            val subscription = sender.tag as? BillingProduct ?: return
            AnalyticsClient.setLastTappedSubscription(subscription, !renewingSubscription, screen)
            productId = subscription.id
        }

        // The bundle holds BuyInfo built from the brand's product id and the chosen id; only a
        // null chosen id stores a null BuyInfo.
        pendingBundle = bundleOf("SubscriptionGateFragment.buyInfo" to if (productId != null) {
            GateFragment.BuyInfo(Branded.productId, productId)
        } else {
            buyInfo
        })

        // The result comes back through onNoReceiptFound or the customer callbacks above, which
        // read pendingBundle.
        verifyPurchase()
    }
}
