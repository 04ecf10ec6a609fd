package tv.vhx.tv.itemsgrid

import androidx.paging.PagingState
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.ui.item.ItemContext
import java.util.Collections
import java.util.WeakHashMap
import tv.vhx.api.models.collection.Collection as CollectionItem

// Builds the paging source of the items listed for a content type; no content type lists nothing.
class ItemsPagingSourceFactory(private val contentType: ContentType?) {

    /**
     * Every source is tracked so invalidate can reach it.
     */
    fun create(): CountableItemsPagingSource = Source(contentType).also { source ->
        synchronized(liveSources) { liveSources.add(source) }
    }

    sealed class ContentType {
        abstract val id: Long

        data class Collection(override val id: Long, val sortBy: String?) : ContentType()

        companion object {
            fun from(itemContext: ItemContext<Item>): ContentType? =
                (itemContext.item as? CollectionItem)?.let { Collection(it.id, sortBy = null) }
        }
    }

    private class Source(val contentType: ContentType?) : CountableItemsPagingSource() {
        /**
         * null, so a refresh always starts again at the first page.
         */
        override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> {
            val collection = contentType as? ContentType.Collection
                ?: return LoadResult.Page(emptyList(), null, null)
            // Pages are 1-based; the server's page size is used, as the load size may be 0.
            val page = params.key ?: 1
            return try {
                val response = BrandInteractor.siteApiClient.collection(collection.id)
                    .items(page = page, includeCollections = true, sortBy = collection.sortBy)
                    .awaitFirst()
                // Each page writes the total again.
                mutableCount.value = response.pagination.total
                // Paging only goes forward, so there is no previous key.
                LoadResult.Page(response.items, null, if (response.pagination.hasNextPage) page + 1 else null)
            } catch (e: Exception) {
                LoadResult.Error(e)
            }
        }
    }

    companion object {
        /**
         * Weak keys: a source no longer held drops out without being removed.
         */
        private val liveSources = Collections.newSetFromMap(WeakHashMap<Source, Boolean>())

        // Invalidates the live sources that match; their pagers build new ones from their screens' current state.
        internal fun invalidate(matches: (ContentType?) -> Boolean) {
            // Matches are copied under the lock and invalidated outside it.
            synchronized(liveSources) { liveSources.filter { matches(it.contentType) } }.forEach { it.invalidate() }
        }
    }
}
