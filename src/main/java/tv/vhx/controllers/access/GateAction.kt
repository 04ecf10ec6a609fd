package tv.vhx.controllers.access

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.ItemContext

sealed class GateAction {
    object Subscribe : GateAction()
    class Purchase(val itemContext: ItemContext<*>) : GateAction()
    class Authenticate(val firstStep: AuthGateFragment.FirstStep) : GateAction()

    class Factory(private val siteApiClient: VimeoOTTApiClient) {
        fun from(accessDenied: AccessResult.AccessDenied): Single<GateAction> = when (accessDenied) {
            is AccessResult.AccessDenied.RequiresPurchase -> {
                val itemContext = accessDenied.itemContext
                // A video sold by a subscription goes to the subscription gate, else to its purchase gate.
                itemContext.item.productIds?.firstOrNull()?.let { productId ->
                    siteApiClient.product(productId).get()
                        .map<GateAction> { if (it.isSubscription) Subscribe else Purchase(itemContext) }
                } ?: Single.just<GateAction>(Subscribe)
            }
            AccessResult.AccessDenied.RequiresRegistration ->
                Single.just<GateAction>(Authenticate(AuthGateFragment.FirstStep.SIGN_UP))
        }
    }
}
