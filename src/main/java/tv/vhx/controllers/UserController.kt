package tv.vhx.controllers

import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient

object UserController {
    // True when no product is unlocked and no purchase waits to be linked.
    val neverSubscribed: Boolean
        get() = AccessApiClient.unlockedProductIdsLiveData.value.isNullOrEmpty() &&
                VHXApplication.preferences.unsentReceiptData == null
}
