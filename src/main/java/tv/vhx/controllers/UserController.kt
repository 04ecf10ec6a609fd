package tv.vhx.controllers

import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient

object UserController {
    val neverSubscribed: Boolean
        get() = AccessApiClient.unlockedProductIdsLiveData.value.isNullOrEmpty() &&
                VHXApplication.preferences.unsentReceiptData == null
}
