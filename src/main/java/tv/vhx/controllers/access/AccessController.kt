/*
 * Access checks based on AccessApiClient's current set of unlocked product ids, where a missing
 * value counts as none unlocked.
 */
package tv.vhx.controllers.access

import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

object AccessController {
    fun isProductUnlocked(productId: Long): Boolean =
        productId in AccessApiClient.unlockedProductIdsLiveData.value.orEmpty()

    /**
     * A free video can always be watched. Otherwise, with productIds [3, 8] and 8 unlocked it is
     * true, and with null productIds it is false.
     */
    fun canWatch(itemContext: ItemContext<OttVideo>): Boolean =
        itemContext.item.isFree || itemContext.item.productIds.orEmpty().any(::isProductUnlocked)

    /**
     * Commenting also requires being logged in.
     */
    fun canComment(itemContext: ItemContext<OttVideo>): Boolean =
        VHXApplication.preferences.isLoggedIn && canWatch(itemContext)

    // Products other than the brand's subscription are sold one by one.
    fun isSoldAlone(video: OttVideo): Boolean = video.productIds.orEmpty().any { it != Branded.productId }
}
