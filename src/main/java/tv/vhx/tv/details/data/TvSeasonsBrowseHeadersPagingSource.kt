/*
 * Loads a series' seasons for a Paging-driven browse list, one API page at a time, turning each
 * child collection into a row that has its own items source and card adapter. Keys are page
 * numbers starting at 1, and paging only moves forward.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow

class TvSeasonsBrowseHeadersPagingSource(
    val series: Collection,
    private val coroutineScope: CoroutineScope,
) : PagingSource<Int, Row>() {
    /**
     * Refresh ignores the scroll position and always reloads from the first page.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>) = INITIAL_PAGE_KEY

    override suspend fun load(
        params: LoadParams<Int>
    ): LoadResult<Int, Row> {
        // A null key marks the first load.
        val pageIndex = params.key ?: INITIAL_PAGE_KEY
        return try {
            val pageResponse = BrandInteractor.siteApiClient
                .collection(series.id)
                .items(page = pageIndex, includeCollections = true)
                .awaitFirst()

            // For example, page 2 with more pages yields next key 3, while null ends paging.
            val nextKey = if (pageResponse.pagination.hasNextPage) pageIndex + 1 else null
            // All rows on this page share one presenter.
            val cardPresenter = CardPresenter.getInstance()
            // Only the series' child collections (seasons) become rows
            val data = pageResponse.items.filterIsInstance<Collection>().map { collection ->
                val headerItem = HeaderItem(collection.id, collection.title)
                // The callbacks are no-ops, and each season's items load in the same coroutine
                // scope as this source.
                val collectionSource = CollectionItemsSource(
                    BrandInteractor.siteApiClient,
                    collection,
                    coroutineScope,
                    onLoadStarted = {},
                    onLoadFinished = {},
                    onLoadFailed = {},
                    onEmpty = {},
                )

                // Row listing the collection's items
                CollectionItemsListRow(
                    collection = collection,
                    headerItem = headerItem,
                    adapter = ItemsRowAdapter(cardPresenter),
                    itemsSource = collectionSource,
                )
            }
            // The previous key is always null because loading starts at page 1 and moves forward.
            LoadResult.Page(
                data = data,
                prevKey = null,
                nextKey = nextKey
            )
        } catch (e: Exception) {
            // Any exception from the request or from building the rows becomes an error result
            // instead of propagating.
            LoadResult.Error(e)
        }
    }

    companion object {
        private const val INITIAL_PAGE_KEY = 1
    }
}
