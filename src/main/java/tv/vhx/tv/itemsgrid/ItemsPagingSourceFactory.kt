package tv.vhx.tv.itemsgrid

import androidx.paging.PagingState
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.withContext
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.ui.item.ItemContext
import java.util.Collections
import java.util.WeakHashMap
import tv.vhx.api.models.collection.Collection as CollectionItem

/**
 * Builds the paging source of the items listed for a content type; no content type lists nothing.
 */
class ItemsPagingSourceFactory(private val contentType: ContentType?) {

    fun create(): CountableItemsPagingSource = Source(contentType).also { source ->
        synchronized(liveSources) { liveSources.add(source) }
    }

    sealed class ContentType {
        abstract val id: Long

        data class Collection(override val id: Long, val sortBy: String?) : ContentType()

        companion object {
            fun from(itemContext: ItemContext<Item>): ContentType? =
                (itemContext.item as? CollectionItem)?.let { Collection(id = it.id, sortBy = null) }
        }
    }

    private class Source(val contentType: ContentType?) : CountableItemsPagingSource() {
        // A refresh starts again at the first page.
        override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> {
            val collection = contentType as? ContentType.Collection
                ?: return LoadResult.Page(emptyList(), null, null)
            val page = params.key ?: FIRST_PAGE
            return try {
                // Pages are 1-based; the server's page size is used, as the load size may be 0.
                val response = withContext(Dispatchers.IO) {
                    BrandInteractor.siteApiClient.collection(collection.id)
                        .items(page = page, includeCollections = false, sortBy = collection.sortBy)
                        .awaitFirst()
                }
                mutableCount.value = response.pagination.total
                LoadResult.Page(
                    data = response.items,
                    prevKey = null,
                    nextKey = if (response.pagination.hasNextPage) page + 1 else null
                )
            } catch (e: Exception) {
                LoadResult.Error(e)
            }
        }
    }

    companion object {
        private const val FIRST_PAGE = 1
        private val liveSources = Collections.newSetFromMap(WeakHashMap<Source, Boolean>())

        /**
         * Invalidates the sources whose content type matches, so that their pagers build new ones
         * from the current state of their screens.
         */
        internal fun invalidate(matches: (ContentType?) -> Boolean) {
            synchronized(liveSources) { liveSources.filter { matches(it.contentType) } }.forEach { it.invalidate() }
        }
    }
}
