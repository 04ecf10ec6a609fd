/*
 * Loads one item by id into a state flow and derives TV rows from it. The rows wait for the first
 * collection in that state; a series pages its season rows, and any other collection gives a
 * single row of its items. Cached in the view model scope, they are shared by collectors and
 * outlive view recreation.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.isSeries
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.details.data.TvSeasonsBrowseHeadersPagingSource
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow

class TvItemDetailsViewModel : ViewModel() {
    private val _itemViewState = MutableStateFlow(TvItemDetailsViewState())
    val itemViewState: StateFlow<TvItemDetailsViewState> = _itemViewState

    /** The seasons of a loaded series as browse rows, another collection's items as one row; nothing for other items. */
    val seasonRows: Flow<PagingData<Row>> = flow {
        // Suspends until a collection is loaded and reads only that first one; a non-collection
        // item leaves the flow empty.
        val collection = _itemViewState.mapNotNull { it.item as? Collection }.first()
        if (collection.isSeries) {
            emitAll(
                Pager(PagingConfig(pageSize = 10, enablePlaceholders = false)) {
                    TvSeasonsBrowseHeadersPagingSource(collection, viewModelScope)
                }.flow
            )
        } else {
            val source = CollectionItemsSource(BrandInteractor.siteApiClient, collection, viewModelScope, {}, {}, {}, {})
            val header = HeaderItem(collection.id, collection.title)
            // One fixed page with no further pages; building the row starts its first item load.
            emit(PagingData.from(listOf<Row>(CollectionItemsListRow(collection, header, ItemsRowAdapter(CardPresenter.getInstance()), source))))
        }
    }.cachedIn(viewModelScope)

    fun loadItem(itemId: Long) = viewModelScope.launch {
        // Cancellation is rethrown so ending the scope is not shown as an error; other failures
        // toast and leave the item null, so the fragment fetches again on its next creation.
        try {
            _itemViewState.value = TvItemDetailsViewState(BrandInteractor.siteApiClient.item(itemId).await())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            VHXApplication.showToast(R.string.collection_load_error)
        }
    }

    data class TvItemDetailsViewState(val item: Item? = null)
}
