/*
 * Wraps either a header action or a list item action into one type, so a single handler can take
 * both.
 */
package tv.vhx.ui.item.listing

import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.listing.header.ItemsListHeader

sealed class ItemsListAction {
    class HeaderAction(val header: ItemsListHeader) : ItemsListAction()
    class ListItemAction(val listItemAction: VHXListItemHolder.ListItemAction) : ItemsListAction()
}
