/*
 * neverSubscribed is true only when the brand's product is not among the unlocked ids (no value
 * counts as none) and no receipt data is waiting to be sent.
 */
package tv.vhx.controllers

import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.util.Branded

object UserController {
    val neverSubscribed: Boolean
        get() = Branded.productId !in AccessApiClient.unlockedProductIdsLiveData.value.orEmpty() &&
                VHXApplication.preferences.unsentReceiptData == null
}
