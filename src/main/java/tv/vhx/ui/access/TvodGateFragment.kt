/*
 * Shows a purchase screen for a single item and then walks the user through the gate steps that
 * follow. The item context is loaded from the fragment arguments. On TV the purchase fragment is
 * embedded in the gate content; on other devices the gate chrome is hidden and a bottom sheet
 * dialog is shown instead. Child fragments report progress as "GateFragment.stepEvent" results,
 * and the auth gate reports on the parent manager. The shared buyInfo links a purchase request, a
 * possible detour through authentication, and the later call to buy. That call refreshes
 * permissions first and only starts billing while the product is still locked.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.controllers.access.AccessController
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.extension.stackTag
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.FragmentBundleHelper.getItemContext
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseProductBottomSheetDialogFragment
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment
import tv.vhx.util.Device

/**
 * Handles purchases for TVOD (single video)
 *
 * On TV the purchase options are shown inside the gate; on other devices they are shown
 * in a bottom sheet dialog.
 */

class TvodGateFragment: GateFragment() {

    /**
     * DIALOG_CANCELED is both an exported key and a step-event value handled in
     * setupStepEventListener, where it closes the gate stack.
     */
    companion object {
        const val SCREEN_ARGUMENT_KEY = "TvodGateFragment.screen"
        const val ITEM_ARGUMENT_KEY = "TvodGateFragment.item"
        const val DIALOG_CANCELED = "TvodGateFragment.dialogCanceled"

        /**
         * The screen is stored by its enum name; the item context is written under
         * ITEM_ARGUMENT_KEY, which getItemContextSingle reads back.
         */
        fun newInstance(itemContext: ItemContext<*>, screen: Screen): TvodGateFragment {
            val fragment = TvodGateFragment()
            val arguments = bundleOf(
                    SCREEN_ARGUMENT_KEY to screen.name
            )

            FragmentBundleHelper.putItemContext(arguments, ITEM_ARGUMENT_KEY, itemContext)
            fragment.arguments = arguments

            return fragment
        }
    }

    val billingViewModel: BillingViewModel = BillingViewModel
    /**
     * Assigned only in the onSuccess branch of the load, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemContext: ItemContext<*>

    /**
     * Set only on non-TV devices after a successful load; dismissed and cleared in onDestroyView.
     */
    private var dialogFragment: DialogFragment? = null
    /**
     * Written when a SKU purchase is requested and read by the auth listener and buy; while it is
     * null, buy does nothing.
     */
    var buyInfo: BuyInfo? = null
        private set

    /**
     * Looked up on each access, so it yields null when the view or that id is absent.
     */
    private val backgroundLayout: View?
        get() = findViewById(R.id.gate_fragment_background_layout)

    private val navigationBar: View?
        get() = findViewById(R.id.gate_fragment_navigation_bar)

    /**
     * When the arguments are missing or hold no item context, this returns an error Single, which
     * makes onViewCreated show the load error and close the gate stack.
     */
    private fun getItemContextSingle(): Single<ItemContext<*>> {
        val itemContext = arguments?.getItemContext(
                ITEM_ARGUMENT_KEY,
                BrandInteractor.siteApiClient
        )
        return itemContext ?: Single.error(Exception("Failed to load content"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Results are observed on the main thread because both branches touch the fragment manager
        // and views.
        getItemContextSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onSuccess = { itemContext: ItemContext<*> ->
                            this.itemContext = itemContext
                            if (Device.isTv) {
                                childFragmentManager.beginTransaction()
                                        .add(R.id.gate_fragment_content,
                                                TvPurchaseProductFragment.newInstance(this.itemContext),
                                                this.itemContext.item.id.toString())
                                        .commit()
                            } else {
                                // The background and navigation bar are hidden so only the bottom
                                // sheet appears; navigateTo makes them visible again.
                                backgroundLayout?.visibility = View.INVISIBLE
                                navigationBar?.visibility = View.INVISIBLE
                                dialogFragment = PurchaseProductBottomSheetDialogFragment.newInstance(this.itemContext).also {
                                    it.show(childFragmentManager, it.stackTag)
                                }
                            }
                        },
                        onError = {
                            showCouldNotLoadContentError { closeGateStack() }
                        }
                ).addTo(compositeDisposable)

        // Both listeners are bound to viewLifecycleOwner, so they are removed with the view and
        // registered again on the next onViewCreated.
        setupStepEventListener()
        setupAuthResultListener()

        // Pending unsent receipt data resumes the flow: logged-in users go straight to the first
        // step, others to account setup in the auth gate.
        if (VHXApplication.preferences.unsentReceiptData != null) {
            if (VHXApplication.preferences.isLoggedIn) {
                openFirstStep { }
            } else {
                navigateToAuthGate(AuthGateFragment.FirstStep.ACCOUNT_SETUP)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // dismissAllowingStateLoss avoids an exception when the view is destroyed after the state
        // has been saved.
        dialogFragment?.dismissAllowingStateLoss()
        dialogFragment = null
    }

    override fun navigateTo(stepFragment: StepFragment, launchAnimation: LaunchAnimation?): FragmentTransaction {
        // The posted block runs after the transaction from super is returned. Hiding the dialog
        // instead of dismissing it keeps dialogFragment for onDestroyView to dismiss.
        VHXApplication.uiHandler.post {
            backgroundLayout?.visibility = View.VISIBLE
            navigationBar?.visibility = View.VISIBLE
            dialogFragment?.dialog?.hide()
        }
        return super.navigateTo(stepFragment, launchAnimation)
    }

    private fun setupStepEventListener() {
        childFragmentManager.setFragmentResultListener(
                "GateFragment.stepEvent",
                viewLifecycleOwner
        ) { _, result: Bundle ->
            when (result.getString("GateFragment.stepEvent")) {
                "GateFragment.skuPurchaseRequested" -> {
                    buyInfo = result.getParcelable("SubscriptionGateFragment.buyInfo")

                    if (VHXApplication.preferences.isLoggedIn) {
                        // If buyInfo or its sku is null, the listener returns without buying or
                        // navigating.
                        buy(buyInfo?.sku ?: return@setFragmentResultListener)
                    } else {
                        navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                    }
                }

                "GateFragment.receiptAssociated" -> navigateTo(SuccessStepFragment())
                "GateFragment.allSet" -> closeGateStack()
                DIALOG_CANCELED -> closeGateStack()
                "GateFragment.signInRequested" -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
                "GateFragment.signUpRequested" -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                "GateFragment.retryAssociationLater" -> getView(NavButton.FINISH_LATER)?.callOnClick()
                "GateFragment.associationError" -> setVisibleNavButtons(null, NavButton.FINISH_LATER)
                "GateFragment.userRetried" -> setVisibleNavButtons(null, null)
                "GateFragment.closeAndNavigateToItem" -> {
                    // The item context is only resolved here; on success the gate closes, and on
                    // failure the error is just printed.
                    result.getItemContext(
                            "GateFragment.navigateToItem",
                            BrandInteractor.siteApiClient
                    ).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                            onSuccess = { closeGateStack() },
                            onError = { it.printStackTrace() }
                    ).addTo(compositeDisposable)
                }
            }
        }
    }

    private fun setupAuthResultListener() {
        // Unlike the step events, this listener is registered on the parent fragment manager.
        parentFragmentManager.setFragmentResultListener(
            "AuthGateFragment.authResult",
            viewLifecycleOwner
        ) { _, result: Bundle ->
            when (result.get("AuthGateFragment.authResult")) {
                "GateFragment.allSet" -> buyInfo?.let {
                        // After authentication, a product that is already unlocked closes the gate
                        // instead of starting a second purchase.
                        if (!AccessController.isProductUnlocked(it.productId)) {
                            buy(it.sku)
                        } else {
                            closeGateStack()
                        }
                    }
            }
        }
    }

    /**
     * The sku passed in goes to billing, while productId comes from buyInfo; with no activity or
     * no buyInfo, nothing happens.
     */
    private fun buy(billingProductSku: String) {
        // make sure activity exists and is fine before start updating rx observables
        activity?.let { activity ->
            buyInfo?.let { buyInfo ->
                val productId = buyInfo.productId
                // The analytics event is sent before the permission check, so it fires even when
                // the product turns out to be unlocked.
                AnalyticsClient.sendEvent(PlatformEventType.PURCHASE_STARTED, screen, productId, AnalyticsItemType.Product)

                // Permissions are refreshed first so that isProductUnlocked reflects the server
                // state before any billing starts.
                AccessApiClient.updateUserPermissions()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap {
                            if (AccessController.isProductUnlocked(productId)) {
                                // An unlocked product skips billing and goes straight to the
                                // success step.
                                Single.just<StepFragment>(SuccessStepFragment())
                            } else {
                                // Otherwise the billing purchase supplies the next step fragment,
                                // which onSuccess then navigates to.
                                billingViewModel.purchase(activity, billingProductSku, productId)
                            }
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onSuccess = { navigateTo(stepFragment = it) },
                                onError = { it.printStackTrace() }
                        )
                        .addTo(compositeDisposable)
            }
        }
    }
}
