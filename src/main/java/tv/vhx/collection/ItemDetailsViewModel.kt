/*
 * Holds the screen state for an item's details page and publishes it through one StateFlow that
 * the view observes. Item, season and call-to-action loads run in the view model's scope, and
 * their results come back through updateScreenState, which swaps in a whole new State. A Pager
 * built on an invalidating source factory lists the item's children, and each new PagingData is
 * copied into that state. User actions from the header, the description and the buttons are passed
 * on to the UiActions listener, which must be set before those actions can reach the screen.
 */
package tv.vhx.collection

import android.text.SpannableString
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.video.ItemContentView

/**
 * hideDetailsSection is fixed for the view model's lifetime and shapes both the initial content
 * state and includeDetailsSection.
 */
class ItemDetailsViewModel(private val hideDetailsSection: Boolean) : ViewModel() {
    val itemDetailsViewState: StateFlow<State>
        get() = _itemDetailsViewState

    /**
     * canUpdateSelectedItem starts as the opposite of hideDetailsSection. The onAction lambda
     * reads uiActions only when it is invoked, so a listener assigned after construction still
     * receives list actions.
     */
    private val _itemDetailsViewState = MutableStateFlow(
        State(
            itemContentState = ItemContentView.State(
                canUpdateSelectedItem = !hideDetailsSection,
                onAction = { action ->
                    uiActions?.onItemsListAction(action)
                }
            )
        )
    )

    /**
     * This holds the only running call-to-action load, so loadCallToActions can cancel it before
     * starting another.
     */
    private var loadCtaJob: Job? = null

    /**
     * Every callback uses a safe call on this field, so while it is null, user actions are
     * silently dropped.
     */
    var uiActions: UiActions? = null

    /**
     * This is recomputed on each read from the current state. It is false when details are hidden
     * or the item is a GENERIC or DYNAMIC collection. A non-collection or missing item gives a
     * null type, which falls into the else branch and yields true.
     */
    val includeDetailsSection: Boolean
        get() = !hideDetailsSection && when ((itemDetailsViewState.value.itemContext?.item as? Collection)?.type) {
            CollectionType.GENERIC -> false
            CollectionType.DYNAMIC -> false
            else -> true
        }

    var currentOrdering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            // Setting the same ordering again does nothing, so no reload is triggered.
            if (field != value) {
                field = value
                itemsListPagingSourceFactory.invalidate()
            }
        }

    var selectedSeasonId: Long? = null
        set(value) {
            // The value is stored even when it is null or no item is loaded. Only a non-null id
            // with a loaded item is saved to preferences under the series id and then fetched.
            field = value
            if (value != null) {
                // Update the item to reflect the new Season that has been selected.
                _itemDetailsViewState.value.itemContext?.item?.let { series ->
                    VHXApplication.preferences.setSelectedSeason(series.id, value)
                    loadSelectedSeason(series, value)
                }
            }
        }

    /**
     * This runs on Dispatchers.Default, and the fetch receives the view model so it can write its
     * results back.
     */
    private fun loadSelectedSeason(series: Item, seasonId: Long) = viewModelScope.launch(Dispatchers.Default) {
        fetchSelectedSeason(seasonId, this@ItemDetailsViewModel, series)
    }

    internal fun getItemsTotal(): Int? {
        // A negative count is treated as unknown. A count of -1 returns null, while 12 returns 12.
        // The value comes from the most recently created paging source.
        return latestItemsPagingSource?.count?.value?.takeIf { it >= 0 }
    }

    /**
     * The factory lambda replaces this on every creation, so it always tracks the source the Pager
     * is currently using.
     */
    private var latestItemsPagingSource: CountableItemsPagingSource? = null

    /**
     * Creates the paging sources for the listed items, based on the [currentOrdering] and, for series,
     * the [selectedSeasonId].
     *
     * It is invalidated whenever [currentOrdering] changes, so that the [Pager] of [itemsListPagerFlow]
     * loads again from a new [PagingSource].
     */
    private val itemsListPagingSourceFactory = InvalidatingPagingSourceFactory<Int, Item> {
        // For a series, the listed items come from the selected season. If no season is selected,
        // type is null. Other collections list themselves by their own id, and non-collections
        // derive their type from the ItemContext. Ordering only reaches collection types through
        // sortBy.
        val type: ItemsPagingSourceFactory.ContentType? = itemDetailsViewState.value.itemContext?.let { itemContext ->
            when (itemContext.item) {
                is Collection -> {
                    when (itemContext.item.type) {
                        CollectionType.SERIES -> selectedSeasonId?.let {
                            ItemsPagingSourceFactory.ContentType.Collection(
                                id = it,
                                sortBy = currentOrdering.param
                            )
                        }
                        else -> ItemsPagingSourceFactory.ContentType.Collection(
                            id = itemContext.item.id,
                            sortBy = currentOrdering.param
                        )
                    }
                }
                else -> ItemsPagingSourceFactory.ContentType.from(itemContext)
            }
        }
        // The new source is recorded before it is returned, so getItemsTotal reads the count of
        // the source now in use.
        ItemsPagingSourceFactory(type).create().also {
            latestItemsPagingSource = it
        }
    }

    /**
     * cachedIn keeps loaded pages within viewModelScope, so the collector in init does not restart
     * loading from scratch.
     */
    private val itemsListPagerFlow: Flow<PagingData<ItemContext<Item>>> =
        Pager(
            config = PagingConfig(
                pageSize = 0,
                prefetchDistance = 5,
                enablePlaceholders = false,
            ),
            pagingSourceFactory = itemsListPagingSourceFactory
        )
            .flow
            .mapItemsToContexts()
            .cachedIn(viewModelScope)

    init {
        // Publishes every new set of listed items to the screen state.
        viewModelScope.launch {
            // collectLatest drops work on an older PagingData once a newer one arrives. Each
            // emission replaces only itemsPagingData and keeps the rest of the state.
            itemsListPagerFlow.collectLatest { pagingData ->
                updateScreenState { state ->
                    state.copy(itemContentState = state.itemContentState.copy(itemsPagingData = pagingData))
                }
            }
        }
    }

    /**
     * This suspends the caller while fetchSeasons runs on Dispatchers.Default and then returns its
     * list.
     */
    internal suspend fun loadSeasons(series: Item): List<Collection> = withContext(Dispatchers.Default) {
        fetchSeasons(series)
    }

    /**
     * The returned Job lets the caller cancel the item load.
     */
    fun <T : Item?> loadItem(asyncItem: Single<T>) = viewModelScope.launch(Dispatchers.Default) {
        fetchItem(asyncItem, this@ItemDetailsViewModel)
    }

    /**
     * The block receives the current state and must return the complete replacement.
     */
    internal fun updateScreenState(block: (State) -> State) {
        _itemDetailsViewState.value = block(_itemDetailsViewState.value)
    }

    /**
     * The header and description callbacks capture item, so the options dialog always refers to
     * this item. The cast, crew and tags lists are empty when the item is not a MetadataHolder or
     * has no metadata.
     */
    internal fun buildItemDetailsViewStateFromItem(item: Item) = ItemDetailsView.State(
        headerViewState = ItemHeaderViewStateFactory.from(ItemContext(item)) { action: ItemHeaderView.State.Action ->
            when (action) {
                is ItemHeaderView.State.Action.ItemReferenceSelected -> Unit
                is ItemHeaderView.State.Action.MetadataSelected -> {
                    uiActions?.showMetadataSearch(action.metadata)
                }
                is ItemHeaderView.State.Action.OptionsSelected -> {
                    uiActions?.showOptionsDialogForItem(ItemContext(item))
                }
            }
        },
        description = SpannableString(item.descriptionHtml),
        cast = (item as? MetadataHolder)?.metadata?.cast.orEmpty(),
        crew = (item as? MetadataHolder)?.metadata?.crew.orEmpty(),
        tags = (item as? MetadataHolder)?.metadata?.tags.orEmpty(),
        expandState = ItemDetailsView.State.ExpandState.Collapsed,
        onAction = { action: ItemDetailsView.State.Action ->
            when (action) {
                is ItemDetailsView.State.Action.MetadataSelected -> {
                    uiActions?.showMetadataSearch(action.searchableMetadata)
                }
                is ItemDetailsView.State.Action.ExpandButtonPressed -> {
                    // The button toggles between Collapsed and Expanded. AlwaysExpanded cannot be
                    // toggled.
                    when (action.currentState) {
                        ItemDetailsView.State.ExpandState.Collapsed -> updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Expanded)
                        ItemDetailsView.State.ExpandState.Expanded -> updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Collapsed)
                        ItemDetailsView.State.ExpandState.AlwaysExpanded -> Unit
                    }
                }
            }
        }
    )

    private fun updateDescriptionExpandedState(expandState: ItemDetailsView.State.ExpandState) {
        // If the requested state is already shown, the method returns without emitting a new
        // state.
        if (expandState == _itemDetailsViewState.value.itemContentState.itemDetailsState?.expandState) {
            return
        }
        updateScreenState(descriptionExpandedUpdate(expandState))
    }

    internal fun loadCallToActions(item: Item, config: CallToActionFactory.Config? = null) {
        // The earlier load is cancelled before the new one starts, so results from a stale item or
        // season cannot follow newer ones.
        loadCtaJob?.cancel()
        loadCtaJob = viewModelScope.launch(Dispatchers.Default) {
            fetchCallToActions(item, config, this@ItemDetailsViewModel)
        }
    }

    fun reloadCallToActions() {
        // Nothing happens until an item is loaded. The season id is passed only when a season is
        // selected.
        itemDetailsViewState.value.itemContext?.item?.let { item ->
            loadCallToActions(
                item = item,
                config = selectedSeasonId?.let { CallToActionFactory.Config(seasonId = it) }
            )
        }
    }

    internal fun onCallToActionButtonPressed(callToAction: CallToAction) {
        // All three watching actions go to the same callback with their own ItemContext.
        // HowToUpgrade, PreOrdered and WatchLive do nothing on press.
        when (callToAction) {
            is CallToAction.Authenticate,
            is CallToAction.Subscribe,
            is CallToAction.HowToWatch,
            is CallToAction.Purchase -> {
                // The router is created with the COLLECTION_DETAIL screen for each press.
                val target = CallToActionRouter(Screen.COLLECTION_DETAIL).getTargetFor(callToAction)
                uiActions?.navigateTo(target)
            }
            is CallToAction.ResumeWatching -> {
                uiActions?.onStartWatchingPressed(callToAction.itemContext)
            }
            is CallToAction.StartWatching -> {
                uiActions?.onStartWatchingPressed(callToAction.itemContext)
            }
            is CallToAction.StartOver -> {
                uiActions?.onStartWatchingPressed(callToAction.itemContext)
            }
            is CallToAction.SetReminder -> {
                uiActions?.setReminder(callToAction.itemContext)
            }
            is CallToAction.HowToUpgrade,
            is CallToAction.PreOrdered,
            is CallToAction.WatchLive -> Unit
        }
    }

    /**
     * This is implemented by the screen, which performs navigation, dialogs and messages for the
     * view model.
     */
    interface UiActions {
        fun showErrorMessage(error: Exception)
        fun showOptionsDialogForItem(itemContext: ItemContext<*>)
        fun showMetadataSearch(searchableMetadata: SearchableMetadata)
        fun navigateTo(navigationTarget: NavigationTarget)
        fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>)
        fun onItemsListAction(itemsListAction: ItemsListAction)
        fun setReminder(itemContext: ItemContext<*>)
    }

    /**
     * The default State has no item and an empty content state.
     */
    data class State(
        val itemContext: ItemContext<Item>? = null,
        val itemContentState: ItemContentView.State = ItemContentView.State()
    )

    class Factory(
        private val hideDetailsSection: Boolean
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // modelClass is not inspected. An ItemDetailsViewModel with this factory's flag is
            // returned for every request.
            return ItemDetailsViewModel(hideDetailsSection) as T
        }
    }
}
