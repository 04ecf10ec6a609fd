package tv.vhx.controllers.access

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.ItemContext

/**
 * Where a denied user is sent; NavigationTarget.Factory turns each action into a screen.
 */
sealed class GateAction {
    object Subscribe : GateAction()
    class Purchase(val itemContext: ItemContext<*>) : GateAction()
    class Authenticate(val firstStep: AuthGateFragment.FirstStep) : GateAction()

    class Factory(private val siteApiClient: VimeoOTTApiClient) {
        /**
         * Always succeeds: every branch wraps a value known at once.
         */
        fun from(accessDenied: AccessResult.AccessDenied): Single<GateAction> = when (accessDenied) {
            is AccessResult.AccessDenied.RequiresPurchase -> {
                val itemContext = accessDenied.itemContext
                // As the call to actions decide: a video sold alone goes to its purchase gate, else to the subscription gate.
                Single.just(if (AccessController.isSoldAlone(itemContext.item)) Purchase(itemContext) else Subscribe)
            }
            // A registration denial opens the auth gate at sign-up, not sign-in.
            AccessResult.AccessDenied.RequiresRegistration ->
                Single.just<GateAction>(Authenticate(AuthGateFragment.FirstStep.SIGN_UP))
        }
    }
}
