/*
 * Suspend helpers that ItemDetailsViewModel calls to load an item, a series' seasons and the call
 * to action buttons. Network work runs in the caller's context, and only state updates and UI
 * callbacks switch to Dispatchers.Main. Once an item arrives, paging sources with no type are
 * invalidated so lists reload for it. Choosing a season invalidates the sources of the other
 * seasons. Where failures are caught, cancellation is rethrown: fetchItem reports errors to
 * uiActions, fetchSelectedSeason falls back to no season ids, and fetchCallToActions logs the
 * error.
 */
package tv.vhx.collection

import android.util.Log
import androidx.paging.PagingData
import androidx.paging.map
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.isSeries
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionFactory

private const val TAG = "ItemDetailsLoading"

/**
 * Wraps each item of each page in ItemContext(item) and keeps the page order.
 */
fun Flow<PagingData<Item>>.mapItemsToContexts(): Flow<PagingData<ItemContext<Item>>> =
    map { pagingData -> pagingData.map { item -> ItemContext(item) } }

suspend fun <T : Item?> fetchItem(asyncItem: Single<T>, viewModel: ItemDetailsViewModel) {
    val item: Item = try {
        // A null result ends quietly, with no error and no state change.
        asyncItem.await() ?: return
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // uiActions is a view callback, so it is called on the main thread; it may be null when no
        // view is attached.
        withContext(Dispatchers.Main) { viewModel.uiActions?.showErrorMessage(e) }
        return
    }
    withContext(Dispatchers.Main) {
        with(viewModel) {
            // The item context is set first; the details and season updates below build on it.
            updateScreenState { it.copy(itemContext = ItemContext(item)) }
            // Details are built only when the model shows a details section.
            if (includeDetailsSection) updateScreenState(detailsUpdate { buildItemDetailsViewStateFromItem(item) })
            // A series restores the season saved for its id, if there is one.
            if (item.isSeries) VHXApplication.preferences.selectedSeason(item.id)?.let { selectedSeasonId = it }
        }
    }
    // The sources made before the item was known list nothing: they load again for the item.
    ItemsPagingSourceFactory.invalidate { it == null }
    // Call to actions load only after the item is in the state.
    viewModel.reloadCallToActions()
}

/**
 * Reads the series' items page by page from page 1 until hasNextPage is false, keeping only
 * Collection entries. Two pages mean two requests. Errors reach the caller.
 */
suspend fun fetchSeasons(series: Item): List<Collection> = buildList {
    var page = 1
    do {
        // The post-increment makes the first request page 1 and the next page 2.
        val response = BrandInteractor.siteApiClient.collection(series.id)
            .items(page = page++, includeCollections = true)
            .awaitFirst()
        addAll(response.items.filterIsInstance<Collection>())
    } while (response.pagination.hasNextPage)
}

// Lists the selected season's items in place of the series' other seasons and loads its call to actions.
suspend fun fetchSelectedSeason(seasonId: Long, viewModel: ItemDetailsViewModel, series: Item) {
    // If the seasons cannot be loaded the list is empty, and then only sources with no type are
    // invalidated.
    val seasonIds = try {
        fetchSeasons(series).map { it.id }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    // With seasons 5, 7 and 9 and seasonId 7, sources of type null, 5 and 9 are invalidated and
    // source 7 is kept.
    ItemsPagingSourceFactory.invalidate { type ->
        type == null || (type.id in seasonIds && type.id != seasonId)
    }
    viewModel.loadCallToActions(series, CallToActionFactory.Config(seasonId = seasonId))
}

/**
 * Turns an update of the details state into an update of the whole screen state by copying both
 * levels.
 */
private fun detailsUpdate(
    block: (ItemDetailsView.State) -> ItemDetailsView.State
): (ItemDetailsViewModel.State) -> ItemDetailsViewModel.State = { state ->
    val content = state.itemContentState
    state.copy(itemContentState = content.copy(itemDetailsState = block(content.itemDetailsState)))
}

/**
 * Screen state update that only changes the description's expand state.
 */
fun descriptionExpandedUpdate(expandState: ItemDetailsView.State.ExpandState) =
    detailsUpdate { it.copy(expandState = expandState) }

// A collection's buttons are the access call to actions of its first video (of the season in [config] for a series).
suspend fun fetchCallToActions(item: Item, config: CallToActionFactory.Config?, viewModel: ItemDetailsViewModel) {
    // A model without a details section shows no buttons, so nothing is requested.
    if (!viewModel.includeDetailsSection) return
    try {
        // A video is used as it is. For anything else, the first entry of page 1 of the season in
        // config, or else of the collection itself, is used, collections left out. It is null if
        // there is none or it is not a video.
        val video = item as? OttVideo ?: BrandInteractor.siteApiClient
            .collection(config?.seasonId ?: item.id)
            .items(page = 1, includeCollections = false)
            .awaitFirst()
            .items.firstOrNull() as? OttVideo
        // With no video the button list is empty, which replaces any earlier buttons.
        val actions = video?.let {
            CallToActionFactory.getAccessCtas(ItemContext(it), BrandInteractor.siteApiClient).await()
        }.orEmpty()
        val buttons = actions.mapIndexed { index, callToAction ->
            CallToActionButton.State.from(
                action = callToAction,
                style = when {
                    // Pre-ordered is always Info, and the rest go by position. [PreOrdered, A, B]
                    // gives Info, Secondary, Secondary; [A, B] gives Primary, Secondary.
                    callToAction is CallToAction.PreOrdered -> CallToActionButton.Style.Info
                    index > 0 -> CallToActionButton.Style.Secondary
                    else -> CallToActionButton.Style.Primary
                },
            ) { viewModel.onCallToActionButtonPressed(it) }
        }
        withContext(Dispatchers.Main) { viewModel.updateScreenState(detailsUpdate { it.copy(callToActions = buttons) }) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure the state is not touched, so earlier buttons stay.
        Log.w(TAG, "Failed to load the call to actions", e)
    }
}
