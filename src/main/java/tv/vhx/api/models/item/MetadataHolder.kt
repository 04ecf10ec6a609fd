/*
 * Extensions over Item for display: the description rendered from HTML and trimmed, a thumbnail
 * that is never null, a series check, and extractRealItem, which turns a live event's video into
 * its event and leaves other videos as they are.
 */
package tv.vhx.api.models.item

import android.text.Html
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.VideoMetadata
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEventVideo

interface MetadataHolder {
    val metadata: VideoMetadata?
}

val Item.descriptionHtml: CharSequence
    get() = Html.fromHtml(description.orEmpty(), Html.FROM_HTML_MODE_COMPACT).trim()

fun OttVideo.extractRealItem(): Item = (this as? LiveEventVideo)?.liveEvent ?: this

fun Item.getListThumbnailOrBlank(): String = thumbnail.orEmpty()

val Item.isSeries: Boolean
    get() = (this as? Collection)?.type == CollectionType.SERIES
