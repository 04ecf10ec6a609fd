/*
 * Header kinds for an item list: a sort header that holds its item and direction, or the up-next
 * header.
 */
package tv.vhx.ui.item.listing.header

import com.vimeo.player.ott.models.video.OttVideo

sealed class ItemsListHeader {
    class SortListHeader(val item: OttVideo, val isAscending: Boolean) : ItemsListHeader()
    object UpNextHeader : ItemsListHeader()
}
