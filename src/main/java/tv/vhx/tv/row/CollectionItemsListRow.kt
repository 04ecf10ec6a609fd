/*
 * A leanback row for a collection whose source fills its adapter; the adapter is linked before the
 * first load so loaded items have somewhere to go.
 */
package tv.vhx.tv.row

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.tv.adapter.ItemsRowAdapter

class CollectionItemsListRow(
    val collection: Collection,
    headerItem: HeaderItem,
    adapter: ItemsRowAdapter,
    val itemsSource: CollectionItemsSource,
) : ListRow(headerItem, adapter) {
    init {
        itemsSource.adapter = adapter
        itemsSource.loadMore()
    }
}
