package tv.vhx.ui.item

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import java.util.Date

/**
 * An item with the place it was opened from; parent is null when that is unknown.
 */
class ItemContext<out T : Item>(val item: T, val parent: ContextParent? = null)

// True when the video is not released yet and is sold only as one-time purchases (pre-orders):
// owning it does not mean it can be played yet.
fun ItemContext<OttVideo>.isOnlyOnPreOrder(siteApiClient: VimeoOTTApiClient): Single<Boolean> {
    val productIds = item.productIds.orEmpty()
    /**
     * No future scheduledAt, or no products, answers false without any lookup.
     */
    if (item.scheduledAt?.after(Date()) != true || productIds.isEmpty()) return Single.just(false)
    /**
     * Products are fetched one at a time in order, and all() stops at the first subscription
     * product. A failed lookup fails the whole Single.
     */
    return Observable.fromIterable(productIds)
        .concatMapSingle { siteApiClient.product(it).get() }
        .all { !it.isSubscription }
}
