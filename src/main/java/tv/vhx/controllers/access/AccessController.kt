package tv.vhx.controllers.access

import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.item.ItemContext

object AccessController {
    fun isProductUnlocked(productId: Long): Boolean =
        productId in AccessApiClient.unlockedProductIdsLiveData.value.orEmpty()

    fun canWatch(itemContext: ItemContext<OttVideo>): Boolean =
        itemContext.item.isFree || itemContext.item.productIds.orEmpty().any(::isProductUnlocked)

    fun canComment(itemContext: ItemContext<OttVideo>): Boolean =
        VHXApplication.preferences.isLoggedIn && canWatch(itemContext)
}
