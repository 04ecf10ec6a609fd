/*
 * Turns an ItemContext into the header state. The title and thumbnail come from the item, the
 * subtitle from its season metadata, and the reference from the item or its parent context.
 */
package tv.vhx.ui.item.header

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.header.ItemHeaderView.State.ItemReference

object ItemHeaderViewStateFactory {

    fun from(itemContext: ItemContext<*>, onAction: (ItemHeaderView.State.Action) -> Unit): ItemHeaderView.State {
        val item = itemContext.item
        val parent = itemContext.parent
        // Null unless the item is a LiveEventVideo.
        val liveEvent = (item as? LiveEventVideo)?.liveEvent
        // A missing thumbnail becomes an empty string, which ItemHeaderView treats as no image.
        return ItemHeaderView.State(
            title = item.title,
            subtitle = subtitleOf(item),
            thumbnailUrl = item.thumbnail.orEmpty(),
            // A live event's video refers to its event, any other item to the collection it was opened from.
            reference = when {
                liveEvent != null -> ItemReference.LiveEvent(liveEvent.title)
                // Categories count too, since they extend Collection; a collection with no id
                // yields no reference.
                parent is ContextParent.Collection -> parent.collectionId?.let { ItemReference.Collection(it, parent) }
                else -> null
            },
            onAction = onAction
        )
    }

    // "Season 1, Episode 2", or "Season 1" without an episode number; empty outside a season.
    private fun subtitleOf(item: Item): String {
        val season = (item as? OttVideo)?.metadata?.season ?: return ""
        // joinToString uses ", " by default, which puts a comma between the season and episode
        // parts.
        return listOfNotNull(
            VHXApplication.getString(R.string.general_item_detail_season_number_suffix_text).format(season.number),
            season.episodeNumber?.let { VHXApplication.getString(R.string.general_item_detail_episode_number_suffix_text).format(it) }
        ).joinToString()
    }
}
