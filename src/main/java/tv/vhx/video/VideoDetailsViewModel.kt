/*
 * Drives a video details screen by loading a video by id, or a live event's latest video, and
 * publishing its details, call-to-action buttons, comments and up-next playlist as state flows.
 * Playback is coordinated through a lazily created PlaybackControlGlue. Each load runs the private
 * suspend loadVideo, which fetches the video, resolves pre-order status and sets _videoContext. It
 * then rebuilds the screen state and either starts playback or only preloads playback info. Three
 * loading flags combine into the screen's isLoading value, and view events return through callback
 * lambdas stored in the state objects. Rx subscriptions collect in compositeDisposable, which
 * every video load clears, while coroutines run in viewModelScope.
 */
package tv.vhx.video

import android.graphics.Rect
import android.media.MediaCodec
import android.text.SpannableString
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import androidx.paging.filter
import com.google.android.exoplayer2.offline.Download
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.SimpleVimeoVideoPlayerListener
import com.vimeo.player.ott.api.OttClient
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttStreamProvider
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.video.isLiveEventLatest
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsView
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.isOnlyOnPreOrder
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DateUtils
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.offlineContentApi
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView
import java.util.Date
import java.util.Stack
import java.util.concurrent.TimeUnit

/**
 * originalContextParent is the context of the first video shown and is also sent as playback
 * extras. isTrailer makes a load skip the details, comments, call-to-action and playlist work and
 * only prepare playback.
 */
class VideoDetailsViewModel(
    private val originalContextParent: ContextParent?,
    val isTrailer: Boolean
) : ViewModel() {

    /**
     * Host callbacks for navigation and dialogs. The view model reaches them only through the
     * nullable uiActions, so any call made while no host is attached is silently dropped.
     */
    interface UiActions {
        fun setReminder(itemContext: ItemContext<*>)
        fun navigateTo(navigationTarget: NavigationTarget)
        fun expand(dispatchScreenEvent: Boolean = true, endAction: () -> Unit = {})
        fun collapse(endAction: () -> Unit = {})
        fun onNewVideoRect(videoRect: Rect)
        fun openCollectionDetails(collectionId: Long, isCategory: Boolean = false)
        fun openMetadataSearch(metadata: SearchableMetadata)
        fun close()
        /**
         * Only reached after the forced-SD retry has already been used; the onDismiss passed in
         * stops playback in the ENDED state.
         */
        fun showHdcpErrorMessage(cryptoException: MediaCodec.CryptoException, onDismiss: () -> Unit)
        fun showPostCommentErrorMessage(message: String)
        fun showSortItemsDialog()
        fun showActionsDialog(
            itemContext: ItemContext<*>,
            actions: List<ItemActionsController.Action>,
            onAccessDenied: (AccessResult.AccessDenied) -> Unit
        )
    }

    companion object {
        const val TAG = "VideoDetailsViewModel"
        /**
         * Both timeouts are in seconds and are applied in loadPlaybackInfo to a video that the
         * player has not already loaded. Casting gets the longer limit.
         */
        private const val START_CAST_PLAYBACK_TIMEOUT: Long = 25
        private const val START_LOCAL_PLAYBACK_TIMEOUT: Long = 15
        /**
         * Passed to Rx retry, so getOttVideo is resubscribed at most once after its first failure.
         */
        private const val VIDEO_INFO_FETCH_RETRY_COUNT: Long = 1
    }

    /**
     * Set and cleared by the host. Every use is a safe call, so dialogs and navigation do nothing
     * while it is null.
     */
    var uiActions: UiActions? = null

    /**
     * Treated as three-valued. Playback starts only when this is exactly false, and
     * onWatchAccessDenied re-checks pre-order status whenever it is not false.
     */
    private var isOnlyOnPreOrder: Boolean? = false

    private val _isLoadingVideo = MutableStateFlow(true)
    private val _isLoadingPlaylist = MutableStateFlow(true)
    private val _isLoadingCallToAction = MutableStateFlow(true)

    /**
     * True while any of the video, playlist or call-to-action loads is running. All three start
     * true, so the screen starts in the loading state. distinctUntilChanged copies the screen
     * state only when the combined value flips.
     */
    private val isLoading = combine(_isLoadingVideo, _isLoadingPlaylist, _isLoadingCallToAction) { isLoadingVideo, isLoadingPlaylist, isLoadingCallToAction ->
        isLoadingVideo || isLoadingPlaylist || isLoadingCallToAction
    }.distinctUntilChanged()

    /**
     * Current video wrapped with its context parent. It stays null until the first load succeeds,
     * and most actions below do nothing while it is null.
     */
    private val _videoContext: MutableStateFlow<ItemContext<OttVideo>?> = MutableStateFlow(null)
    val videoContext: StateFlow<ItemContext<OttVideo>?> = _videoContext

    /**
     * null means the playlist is being reloaded, which keeps _isLoadingPlaylist true. Any non-null
     * list, even an empty one, clears that flag through the init collector. skipNext and
     * hasNextMedia use only its first element.
     */
    private val _playlist: MutableStateFlow<List<OttVideo>?> = MutableStateFlow(null)
    val playlist: StateFlow<List<OttVideo>?> = _playlist

    /**
     * Ids of the videos left through playlist selection or skipNext, popped by skipPrevious. A
     * non-empty stack also changes the context parent given to later loads.
     */
    private val videoHistoryBackStack = Stack<Long>()
    private val siteApiClient = BrandInteractor.siteApiClient
    private val callToActionRouter = CallToActionRouter(Screen.VIDEO_MOBILE)
    private val gateActionRouter = GateActionRouter(Screen.VIDEO_MOBILE)
    private val preferences = VHXApplication.preferences
    /**
     * Replaced by buildCommentsTabState for each video that has comments enabled. The comments
     * paging factory reads it lazily.
     */
    private var commentsController: CommentsController? = null
    private val compositeDisposable = CompositeDisposable()

    // Falls back to an empty source while no comments controller exists
    private val commentsPagingSourceFactory = InvalidatingPagingSourceFactory<Int, CommentsPagingAdapter.CommentItem> {
        // The factory runs each time the pager needs a new source, which happens after
        // refreshComments invalidates it. It reads commentsController at that moment, so
        // invalidating after a new controller is built switches the pager to that video's
        // comments. The fallback returns a single empty page with no keys, which ends paging.
        commentsController?.createPagingSource() ?: object : PagingSource<Int, CommentsPagingAdapter.CommentItem>() {
            override fun getRefreshKey(state: PagingState<Int, CommentsPagingAdapter.CommentItem>): Int? = null

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentsPagingAdapter.CommentItem> =
                LoadResult.Page(emptyList(), null, null)
        }
    }

    /**
     * Seeded from preferences once; updateBlockedUsers replaces the value so the comment filter
     * reruns.
     */
    private val _blockedUsersFlow = MutableStateFlow(VHXApplication.preferences.blockedUsers())
    private val blockedUsersFlow = _blockedUsersFlow.stateIn(_blockedUsersFlow.value)

    /**
     * The first cachedIn keeps the loaded raw pages, so a blocked-users change refilters them
     * without reloading comments. The second cachedIn shares the filtered stream with all
     * collectors. For example, with blocked users {42}, every comment whose userId is 42 is
     * removed from each emitted PagingData.
     */
    val commentsPagerFlow: Flow<PagingData<CommentsPagingAdapter.CommentItem>> = Pager(
        PagingConfig(
            pageSize = 0,
            prefetchDistance = 10,
            enablePlaceholders = false
        ),
        null,
        commentsPagingSourceFactory
    ).flow
        .cachedIn(viewModelScope)
        .combine(blockedUsersFlow) { pagingData, blockedUsers ->
            pagingData.filter { item -> item.userId !in blockedUsers }
        }
        .cachedIn(viewModelScope)

    /**
     * Each source the pager creates is stored in latestPlaylistSource, so ordering changes and
     * loadPlaylist can invalidate or load the current one.
     */
    private val playlistPagerFlow = Pager(
        PagingConfig(
            pageSize = 0,
            prefetchDistance = 10,
            enablePlaceholders = false
        ),
        null
    ) {
        val source: PagingSource<Int, Item> = object : PagingSource<Int, Item>() {
            override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> {
                // Writing a non-null empty list marks the playlist as loaded through the init
                // collector and leaves hasNextMedia false.
                _playlist.value = emptyList()
                // One empty page with null previous and next keys, so the pager requests nothing
                // further.
                return LoadResult.Page(emptyList(), null, null)
            }
        }
        // also returns the source unchanged while remembering it as the newest one.
        source.also { latestPlaylistSource = it }
    }.flow
        .cachedIn(viewModelScope)

    /**
     * The most recent source built by the playlist pager, or null before the pager first creates
     * one.
     */
    var latestPlaylistSource: PagingSource<Int, Item>? = null

    private val _playerViewState = MutableStateFlow(PlayerView.State())
    val playerViewState: StateFlow<PlayerView.State> = _playerViewState
    /**
     * Setting a different ordering invalidates the current playlist source so the pager builds a
     * fresh one. Assigning the same value does nothing.
     */
    var ordering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            if (field != value) {
                field = value
                latestPlaylistSource?.invalidate()
            }
        }
    /**
     * Answers the glue's queries from view model state. Previous media exists whenever the history
     * stack has an entry, and next media exists when the playlist holds at least one video.
     */
    private val mediaInfoProvider = object : PlaybackControlGlue.MediaInfoProvider {
        override fun isTrailer(): Boolean = this@VideoDetailsViewModel.isTrailer

        override fun hasPreviousMedia(): Boolean = videoHistoryBackStack.isNotEmpty()

        override fun hasNextMedia(): Boolean = _playlist.value?.isNotEmpty() == true
    }

    /**
     * Initial screen state. Its list callback routes a sort header to the sort dialog and list
     * item actions to onPlaylistAction, and ignores every other header type.
     */
    private val _videoDetailState = MutableStateFlow(
        VideoDetailsFragment.State(
            itemContentViewState = ItemContentView.State(
                itemDetailsState = ItemDetailsView.State(),
                onAction = { action: ItemsListAction ->
                    if (action is ItemsListAction.HeaderAction) {
                        if (action.header is ItemsListHeader.SortListHeader) {
                            uiActions?.showSortItemsDialog()
                        }
                    } else if (action is ItemsListAction.ListItemAction) {
                        onPlaylistAction(action.listItemAction)
                    }
                }
            )
        )
    )
    /**
     * Shared through the private stateIn helper, so collectors first see a default State until the
     * upstream value arrives. The upstream stays active for five seconds after the last collector
     * leaves.
     */
    val videoDetailState = _videoDetailState.stateIn(VideoDetailsFragment.State())
    val itemActionsController = ItemActionsController { BrandInteractor.siteApiClient }

    /**
     * Starts from the autoplay preference and is set to true whenever startPlayback runs.
     */
    var playbackRequested: Boolean = VHXApplication.preferences.autoplay

    /**
     * Built on first access, which is usually the first loadVideo call reading playerAdapter. The
     * glue calls back into onCryptoException and restartPlayback.
     */
    val playbackControlGlue by lazy {
        PlaybackControlGlue(
            PlayerAdapter(VHXApplication.player, ::onCryptoException),
            _playerViewState,
            mediaInfoProvider,
            ::restartPlayback
        )
    }

    /**
     * The progress listener for the current playback on the shared player. It is swapped in
     * startPlayback and removed in onCleared.
     */
    private var videoWatchedPlayerListener: VideoWatchedPlayerListener? = null

    init {
        viewModelScope.launch {
            // collectLatest reacts only to non-null lists; setting the playlist back to null
            // leaves the flag as loadPlaylist set it.
            playlist.collectLatest { videos ->
                if (videos != null) {
                    _isLoadingPlaylist.value = false
                }
            }
        }
        viewModelScope.launch {
            // Each new PagingData replaces the playlist in the item content state.
            playlistPagerFlow.collectLatest { pagingData ->
                updateItemContentState { it.copy(playlist = pagingData) }
            }
        }
        viewModelScope.launch {
            // Mirrors the combined loading value into the screen state.
            isLoading.collectLatest { loading ->
                updateVideoDetailState { it.copy(isLoading = loading) }
            }
        }
        viewModelScope.launch {
            // drop(1) skips the first emission of the unlocked-products flow, so states are
            // rebuilt only on later changes. After such a change the call-to-actions and comment
            // permissions reflect the new unlocks.
            AccessApiClient
                .unlockedProductIdsLiveData
                .asFlow()
                .drop(1)
                .collectLatest { rebuildStates() }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The player belongs to VHXApplication and outlives this view model, so the listener is
        // removed explicitly. Clearing the disposables cancels pending Rx work.
        videoWatchedPlayerListener?.let { VHXApplication.player.removeVideoPlayerListener(it) }
        compositeDisposable.clear()
    }

    /**
     * The first crypto failure sets OttStreamProvider's forceSdQuality flag and restarts at the
     * current position. That flag is a shared static on OttStreamProvider and is not reset here.
     * Any later failure shows the HDCP error, and dismissing it stops playback as ENDED.
     */
    internal fun onCryptoException(cryptoException: MediaCodec.CryptoException) {
        if (!OttStreamProvider.forceSdQuality) {
            OttStreamProvider.forceSdQuality = true
            restartPlayback(playbackControlGlue.playerAdapter.currentPosition)
        } else {
            uiActions?.showHdcpErrorMessage(cryptoException) {
                playbackControlGlue.stop(PlayerView.PlaybackState.ENDED)
            }
        }
    }

    /**
     * The subtitle has a season part only when a season number exists, and an episode part only
     * alongside a season. Season 2 episode 5 gives the two formatted strings joined by
     * joinToString's default ", ". An episode with no season gives an empty subtitle.
     */
    internal fun buildCollapsedDetailsViewState(itemContext: ItemContext<OttVideo>): CollapsedDetailsViewState {
        val video = itemContext.item
        val details = mutableListOf<String>()

        val seasonNumber = video.metadata?.season?.number
        if (seasonNumber != null) {
            details.add(
                String.format(
                    VHXApplication.getString(R.string.general_item_detail_season_number_suffix_text),
                    seasonNumber
                )
            )
            val episodeNumber = video.metadata?.season?.episodeNumber?.toInt()
            if (episodeNumber != null) {
                details.add(
                    String.format(
                        VHXApplication.getString(R.string.general_item_detail_episode_number_suffix_text),
                        episodeNumber
                    )
                )
            }
        }

        // The title falls back to an empty string when the video has none.
        val thumbnail = video.getListThumbnailOrBlank()
        val title = video.title ?: ""
        val subtitle = details.joinToString()

        return CollapsedDetailsViewState(
            thumbnail = thumbnail,
            title = title,
            subtitle = subtitle
        )
    }

    /**
     * The header state factory gets onItemHeaderAction as its callback. Cast, crew and tags come
     * from metadata only when the video is a MetadataHolder, and are empty lists otherwise.
     */
    internal fun buildItemDetailsViewState(itemContext: ItemContext<OttVideo>): ItemDetailsView.State {
        val video = itemContext.item
        val headerState: ItemHeaderView.State = ItemHeaderViewStateFactory.from(itemContext, ::onItemHeaderAction)

        return ItemDetailsView.State(
            headerViewState = headerState,
            description = SpannableString(video.descriptionHtml),
            cast = (video as? MetadataHolder)?.metadata?.cast ?: emptyList(),
            crew = (video as? MetadataHolder)?.metadata?.crew ?: emptyList(),
            tags = (video as? MetadataHolder)?.metadata?.tags ?: emptyList(),
            onAction = ::onItemDetailsViewAction
        )
    }

    internal fun updateItemDetailsState(block: (ItemDetailsView.State) -> ItemDetailsView.State) {
        updateItemContentState { it.copy(itemDetailsState = block(it.itemDetailsState)) }
    }

    private fun updateCommentsState(block: (VideoDetailTab.CommentsTab.State) -> VideoDetailTab.CommentsTab.State) {
        // When the comments tab state is null, because comments are disabled, block is not applied
        // and the tab stays null.
        updateVideoDetailState { it.copy(commentsTabState = _videoDetailState.value.commentsTabState?.let(block)) }
    }

    /**
     * Each helper nests its change one level deeper through copy, ending in
     * updateVideoDetailState, which writes the whole new state back.
     */
    internal fun updateItemContentState(block: (ItemContentView.State) -> ItemContentView.State) {
        updateVideoDetailState { it.copy(itemContentViewState = block(it.itemContentViewState)) }
    }

    internal fun updateVideoDetailState(block: (VideoDetailsFragment.State) -> VideoDetailsFragment.State) {
        _videoDetailState.value = block(_videoDetailState.value)
    }

    /**
     * The return type is Unit? because the branches end in safe calls. A collection reference
     * opens that collection, flagged as a category when its parent is one, then closes this
     * screen.
     */
    internal fun onItemHeaderAction(action: ItemHeaderView.State.Action): Unit? =
        when (action) {
            is ItemHeaderView.State.Action.ItemReferenceSelected -> {
                when (action.reference) {
                    is ItemHeaderView.State.ItemReference.Collection -> {
                        uiActions?.openCollectionDetails(
                            action.reference.id,
                            action.reference.parent is ContextParent.Collection.Category
                        )
                        uiActions?.close()
                    }
                    is ItemHeaderView.State.ItemReference.LiveEvent -> {
                        (_videoContext.value?.item as? LiveEventVideo)?.liveEvent?.let { liveEvent ->
                            liveEvent.latestVideo?.let { latestVideo ->
                                loadVideo(latestVideo.id)
                            }
                        }
                    }
                }
            }
            is ItemHeaderView.State.Action.MetadataSelected -> {
                uiActions?.openMetadataSearch(action.metadata)
            }
            ItemHeaderView.State.Action.OptionsSelected -> {
                // The allowed actions take the current isOnlyOnPreOrder value into account.
                _videoContext.value?.let { itemContext ->
                    uiActions?.showActionsDialog(
                        itemContext,
                        ItemActionsController.getAllowedActions(itemContext, isOnlyOnPreOrder),
                        ::onAccessDenied
                    )
                }
            }
        }

    internal fun onItemDetailsViewAction(action: ItemDetailsView.State.Action) {
        when (action) {
            is ItemDetailsView.State.Action.MetadataSelected -> {
                uiActions?.openMetadataSearch(action.searchableMetadata)
            }
            is ItemDetailsView.State.Action.ExpandButtonPressed -> {
                // Collapsed and Expanded swap with each other, while AlwaysExpanded stays
                // unchanged.
                val newState = when (action.currentState) {
                    ItemDetailsView.State.ExpandState.Collapsed -> {
                        ItemDetailsView.State.ExpandState.Expanded
                    }
                    ItemDetailsView.State.ExpandState.Expanded -> {
                        ItemDetailsView.State.ExpandState.Collapsed
                    }
                    ItemDetailsView.State.ExpandState.AlwaysExpanded -> {
                        ItemDetailsView.State.ExpandState.AlwaysExpanded
                    }
                }

                updateItemDetailsState { it.copy(expandState = newState) }
            }
        }
    }

    /**
     * The first video keeps the original parent. Once the history stack holds an entry, the parent
     * is copied with null for both copy arguments.
     */
    private fun getContextParent(): ContextParent? =
        if (videoHistoryBackStack.empty()) {
            originalContextParent
        } else {
            originalContextParent?.copy(null, null)
        }

    /**
     * Re-fetches the call-to-action buttons for the current video and does nothing before a video
     * is loaded.
     */
    fun updateCallToActions() {
        _videoContext.value?.let { loadCallToActions(it) }
    }

    /**
     * Rewraps the current video with the current context parent and rebuilds the details, comments
     * tab, collapsed state, call-to-actions and comments. Building the comments tab also creates a
     * new comments controller. For trailers only the context is refreshed, and the playlist is not
     * reloaded either way.
     */
    internal fun rebuildStates() {
        _videoContext.value?.item?.let {
            val itemContext = ItemContext(it, getContextParent())
            _videoContext.value = itemContext
            if (!isTrailer) {
                updateVideoDetailState {
                    it.copy(
                        itemContentViewState = it.itemContentViewState.copy(
                            itemDetailsState = buildItemDetailsViewState(itemContext)
                        ),
                        commentsTabState = buildCommentsTabState(itemContext),
                        collapsedDetailsViewState = buildCollapsedDetailsViewState(itemContext)
                    )
                }
                loadCallToActions(itemContext)
                refreshComments()
            }
        }
    }

    /**
     * The call-to-action loading flag goes true at the start and false at the end, even on
     * failure. Failures, including coroutine cancellation, are only logged, and the previous
     * buttons stay in place. The idling counter is decremented once per run.
     */
    private fun loadCallToActions(videoContext: ItemContext<OttVideo>): Job = viewModelScope.launch {
        _isLoadingCallToAction.value = true
        try {
            val data = CallToActionFactory
                .getAccessCtas(videoContext, siteApiClient)
                .await()
                .mapIndexed { index, callToAction ->
                    CallToActionButton.State.from(
                        action = callToAction,
                        style = when {
                            // A PreOrdered action is always Info. Otherwise the first button is
                            // Primary and every later one Secondary, so [StartWatching, Purchase]
                            // gives Primary and Secondary.
                            callToAction is CallToAction.PreOrdered -> CallToActionButton.Style.Info
                            index > 0 -> CallToActionButton.Style.Secondary
                            else -> CallToActionButton.Style.Primary
                        },
                    ) {
                        onCallToActionButtonPressed(it)
                    }
                }
            updateItemDetailsState { it.copy(callToActions = data) }
        } catch (e: Exception) {
            debugLog("Failed to load CallToActions: $e")
        }
        _isLoadingCallToAction.value = false
        EspressoIdlingResource.decrement()
    }

    /**
     * Navigation-type actions go through the router, watch actions start playback, and a reminder
     * goes to the host. Any other action type is ignored.
     */
    internal fun onCallToActionButtonPressed(callToAction: CallToAction) {
        when (callToAction) {
            is CallToAction.HowToWatch,
            is CallToAction.Authenticate,
            is CallToAction.Subscribe,
            is CallToAction.Purchase -> {
                callToActionRouter.getTargetFor(callToAction).let(::navigateTo)
            }
            is CallToAction.ResumeWatching,
            is CallToAction.StartWatching -> {
                startPlayback()
            }
            is CallToAction.SetReminder -> {
                uiActions?.setReminder(callToAction.itemContext)
            }
            else -> Unit
        }
    }

    /**
     * Selecting a non-video item does nothing.
     */
    private fun onPlaylistAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                (action.itemContext.item as? OttVideo)?.let { video ->
                    _videoContext.value?.item?.let {
                        // The current video goes onto the history stack so skipPrevious can return
                        // to it.
                        videoHistoryBackStack.push(it.id)
                    }
                    // The new video autoplays if the preference is on or the player is currently
                    // playing.
                    loadVideo(video.id, preferences.autoplay || playbackControlGlue.playerAdapter.isPlaying())
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                // The options dialog for a playlist item offers only its unlocked actions.
                uiActions?.showActionsDialog(
                    action.itemContext,
                    ItemActionsController.getUnlockedActions(action.itemContext),
                    ::onAccessDenied
                )
            }
        }
    }

    /**
     * Returns null, which hides the comments tab, when comments are disabled. Otherwise it creates
     * a new CommentsController as a side effect. The pager picks that controller up only after the
     * next refreshComments, which both rebuildStates and loadVideo call afterwards.
     */
    internal fun buildCommentsTabState(itemContext: ItemContext<OttVideo>): VideoDetailTab.CommentsTab.State? {
        if (!itemContext.item.commentsEnabled) {
            return null
        } else {
            commentsController = CommentsController(itemContext, viewModelScope = viewModelScope)
            return VideoDetailTab.CommentsTab.State(
                canComment = AccessController.canComment(itemContext),
                onAction = ::onCommentsViewAction
            )
        }
    }

    private fun updateCommentsViewIsPostingState(isPosting: Boolean) {
        updateCommentsState { it.copy(isPosting = isPosting) }
    }

    fun getCommentsController(): CommentsController? = commentsController

    internal fun onCommentsViewAction(action: CommentsView.CommentsAction) {
        when (action) {
            is CommentsView.CommentsAction.Post -> {
                // The posting flag is cleared in the post callback before the result is handled.
                updateCommentsViewIsPostingState(true)
                commentsController?.post(action.content) { result ->
                    updateCommentsViewIsPostingState(false)
                    when (result) {
                        is CommentsController.Result.Failed -> {
                            // A failed post shows its reason, a permission problem goes to the
                            // access flow, and a success reloads the comments.
                            uiActions?.showPostCommentErrorMessage(result.reason)
                        }
                        CommentsController.Result.NeedPermission -> {
                            onCommentAccessDenied()
                        }
                        CommentsController.Result.Success -> {
                            refreshComments()
                        }
                    }
                }
            }
            CommentsView.CommentsAction.Dismiss -> Unit
            is CommentsView.CommentsAction.RequestPermission -> {
                onCommentAccessDenied()
            }
        }
    }

    fun updateBlockedUsers() {
        // Rereads the blocked users from preferences so the comments stream refilters what it has
        // already loaded.
        _blockedUsersFlow.value = VHXApplication.preferences.blockedUsers()
    }

    fun refreshComments() {
        // Forces the pager to build a new source from the current commentsController.
        commentsPagingSourceFactory.invalidate()
    }

    /**
     * Recomputes only the canComment flag, and does nothing when no video is loaded or the
     * comments tab is null.
     */
    fun updateCommentsPermission() {
        _videoContext.value?.let {
            val canComment = AccessController.canComment(it)
            updateCommentsState { state ->
                state.copy(canComment = canComment)
            }
        }
    }

    /**
     * The download state is read when this method is called, not on subscription. The result fails
     * unless a completed download exists and nothing is casting. Text tracks load in parallel, and
     * a failure there falls back to an empty list.
     */
    private fun getOfflinePlaybackInfo(videoId: Long, isCasting: Boolean): Single<PlaybackInfo> {
        val videoDownload = DLManager.getVideoDownload(videoId)
        return Completable.fromCallable {
            // When online, the stream is requested first. An HttpException that maps to a
            // VHXPlayerService.Reason fails the Single with that reason, while any other error is
            // ignored and the offline path continues.
            if (ConnectivityHelper.hasNetworkAccess) {
                runCatching { OttStreamProvider(videoId).stream }.exceptionOrNull()?.let {
                    (it as? HttpException)?.let {
                        // return@fromCallable ends the callable normally when the HTTP error maps
                        // to no reason.
                        throw (VHXPlayerService.Reason.fromHttpExceptionOrNull(it) ?: return@fromCallable Unit)
                    }
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .andThen(offlineContentApi.get(videoId))
            .map { offlineVideo ->
                // Offline playback only works locally with a completed download
                if (isCasting || videoDownload?.state != Download.STATE_COMPLETED) {
                    // Any failure here makes loadPlaybackInfo fall back to the remote info.
                    throw IllegalStateException()
                }
                offlineVideo
            }
            .zipWith(
                offlineContentApi
                    .getApiTextTracks(videoId)
                    .subscribeOn(Schedulers.io())
                    .onErrorReturn { emptyList() }
            ) { offlineVideo, textTracks ->
                PlaybackInfo.Builder(offlineVideo).setTextTracks(textTracks).build()
            }
    }

    /**
     * The OTT video is fetched with one retry, and site text tracks are fetched alongside it. A
     * failure of the track call becomes an empty list, so only a video fetch failure fails the
     * result.
     */
    internal fun getRemotePlaybackInfo(videoId: Long): Single<PlaybackInfo> {
        return OttClient.getInstance()
            .getOttVideo(videoId)
            .subscribeOn(Schedulers.io())
            .doOnError(Throwable::printStackTrace)
            .retry(VIDEO_INFO_FETCH_RETRY_COUNT)
            .zipWith(
                siteApiClient.video(videoId)
                    .apiTextTracks()
                    .subscribeOn(Schedulers.io())
                    .onErrorReturn { emptyList() }
            ) { ottVideo, textTracks ->
                PlaybackInfo.Builder(ottVideo).setTextTracks(textTracks).build()
            }
    }

    /**
     * Tries offline playback info first and falls back to remote info on any offline error. It
     * pairs that with a start position, and each source emits once, so combineLatest yields a
     * single PlaybackInfo.
     */
    private fun loadPlaybackInfo(video: OttVideo): Observable<PlaybackInfo> {
        val adapter = playbackControlGlue.playerAdapter
        val isCasting = adapter.isCasting()

        val playerInfo = getOfflinePlaybackInfo(video.id, isCasting).onErrorResumeNext {
            getRemotePlaybackInfo(video.id)
        }.toObservable()

        val loadedPlaybackInfo = playbackControlGlue.playerAdapter.playbackInfo
        val videoIsLoadedForPlayback = loadedPlaybackInfo?.videoId == video.id

        // A video the player already has loaded and is playing or paused keeps its current
        // position. Otherwise the saved play state in seconds is used, or 0 if fetching it fails.
        val initialPlayState: Single<Long> = if ((adapter.isPlaying() || adapter.isPaused) && videoIsLoadedForPlayback) {
            Single.just(adapter.currentPosition)
        } else {
            siteApiClient.video(video.id).playState()
                .map { it.first.seconds }
                .onErrorReturn { 0L }
        }

        return Observable.combineLatest(playerInfo, initialPlayState.toObservable()) { playbackInfo, initialTime ->
            val builder = PlaybackInfo.Builder(playbackInfo)
                .setInitialTime(initialTime)
                .setIsTrailer(isTrailer)
            // Context id and type are attached as playback extras only when an original context
            // parent exists.
            originalContextParent?.let { parent ->
                builder.setExtras(
                    mapOf(
                        "context_id_extra" to parent.id,
                        "context_type_extra" to parent.type
                    )
                )
            }
            builder.build()
        }
            .timeout(
                when {
                    // Long.MAX_VALUE seconds in effect disables the timeout for an already loaded
                    // or live video. Otherwise a new video gets 25 seconds while casting and 15
                    // seconds locally, and running out fails the stream with a timeout error.
                    videoIsLoadedForPlayback || video.isLiveVideo -> Long.MAX_VALUE
                    isCasting -> START_CAST_PLAYBACK_TIMEOUT
                    else -> START_LOCAL_PLAYBACK_TIMEOUT
                },
                TimeUnit.SECONDS
            )
    }

    /**
     * Does nothing when the playlist is null or empty. Otherwise it pushes the current id onto the
     * history and always starts playback of the first playlist video.
     */
    fun skipNext() {
        _playlist.value?.firstOrNull()?.let { video ->
            _videoContext.value?.item?.let {
                videoHistoryBackStack.push(it.id)
            }
            loadVideo(video.id, true)
        }
    }

    /**
     * Returns false without any change when there is no history. Otherwise it pops the last id and
     * loads it.
     */
    fun skipPrevious(startPlayback: Boolean): Boolean {
        if (videoHistoryBackStack.isEmpty()) {
            return false
        }
        loadVideo(videoHistoryBackStack.pop(), startPlayback)
        return true
    }

    /**
     * When the live event's latest video matches the id, a LiveEventVideo is built from its
     * temporary video without a network call.
     */
    private fun getVideoSingle(videoId: Long, liveEvent: LiveEvent? = null): Single<OttVideo> {
        val latestVideo = liveEvent?.latestVideo
        return if (liveEvent == null || latestVideo == null || latestVideo.id != videoId) {
            // Otherwise the video is fetched and, if it belongs to a live event, wrapped with that
            // event. If the event fetch fails, the plain video is returned.
            siteApiClient.video(videoId)
                .get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED)
                .firstOrError()
                .flatMap { video ->
                    val liveEventId = video.liveEventId
                    if (liveEventId == null) {
                        Single.just<OttVideo>(video)
                    } else {
                        siteApiClient.liveEvent(liveEventId)
                            .get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED)
                            .firstOrError()
                            .map<OttVideo> { event -> LiveEventVideo(video, event) }
                            .onErrorReturn { video }
                    }
                }
        } else {
            Single.just(LiveEventVideo(latestVideo.toTemporaryVideo(liveEvent), liveEvent))
        }
    }

    /**
     * The live event is fetched with the REMOTE strategy first and falls back to COMBINED. A
     * missing latest video, or any failure, shows the error toast and closes the screen.
     */
    fun loadLiveEvent(liveEventId: Long, startPlayback: Boolean = preferences.autoplay || isTrailer) {
        viewModelScope.launch {
            _isLoadingVideo.value = true

            val client = siteApiClient.liveEvent(liveEventId)

            try {
                val liveEvent = client.get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                    .firstOrError()
                    .onErrorResumeNext { client.get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED).firstOrError() }
                    .await()

                liveEvent.latestVideo?.id?.let {
                    // The suspend loadVideo is called directly, so the loading flag covers the
                    // whole video load.
                    loadVideo(it, startPlayback, liveEvent)
                } ?: throw Exception("Corrupted Live Event: No latest video found")
            } catch (e: Exception) {
                handleUnrecoverableError()
            }

            _isLoadingVideo.value = false
        }
    }

    /**
     * Public entry point. The loading flag stays true until the suspend load, including its error
     * handling, returns.
     */
    fun loadVideo(videoId: Long, startPlayback: Boolean = preferences.autoplay || isTrailer) {
        viewModelScope.launch {
            _isLoadingVideo.value = true
            loadVideo(videoId, startPlayback, liveEvent = null)
            _isLoadingVideo.value = false
        }
    }

    private suspend fun loadVideo(videoId: Long, startPlayback: Boolean, liveEvent: LiveEvent?) {
        // Disposes playback-info, gate and play-state subscriptions that belong to the previous
        // video, so their results cannot reach the new one.
        compositeDisposable.clear()

        val loadedPlaybackInfo = playbackControlGlue.playerAdapter.playbackInfo
        // The glue is told about the change only when it has a different video loaded.
        if (loadedPlaybackInfo != null && videoId != loadedPlaybackInfo.videoId) {
            playbackControlGlue.onChangingVideo()
        }

        updateVideoDetailState { it.copy(error = null) }

        try {
            // If the site API fetch fails, the video is fetched again from OttClient before the
            // load gives up.
            val video = getVideoSingle(videoId, liveEvent)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext { OttClient.getInstance().getOttVideo(videoId) }
                .await()
                .let { ItemContext(it, getContextParent()) }

            // A failed pre-order check counts as not pre-order only.
            isOnlyOnPreOrder = video.isOnlyOnPreOrder(siteApiClient)
                .onErrorReturn { false }
                .await()

            // Set before building states, because header actions, comments and access checks read
            // _videoContext.
            _videoContext.value = video

            if (!isTrailer) {
                updateVideoDetailState { currentState ->
                    currentState.copy(
                        itemContentViewState = currentState.itemContentViewState.copy(
                            itemDetailsState = buildItemDetailsViewState(video)
                        ),
                        commentsTabState = buildCommentsTabState(video),
                        collapsedDetailsViewState = buildCollapsedDetailsViewState(video)
                    )
                }
                loadCallToActions(video)
                loadPlaylist()
                refreshComments()
            }

            playbackControlGlue.notifyMetadataLoaded(video.item)

            // Playback starts only when requested, when the user can watch, and when the video is
            // known not to be pre-order only. Otherwise playback info is preloaded without
            // starting.
            if (startPlayback && AccessController.canWatch(video) && isOnlyOnPreOrder == false) {
                startPlayback()
            } else {
                preLoadPlaybackInfo(video.item)
            }
        } catch (e: Exception) {
            // Geo-blocking gets its own message; any other failure shows the generic one, and both
            // close the screen.
            when (e) {
                is GeoBlockedContentException -> handleUnrecoverableError(R.string.video_player_errors_geoblocked_message_error)
                else -> handleUnrecoverableError()
            }
        }
    }

    private fun loadPlaylist() {
        // The playlist is reset to null so the loading flag stays true until the source's load
        // writes a list.
        _isLoadingPlaylist.value = true
        _playlist.value = null
        playbackControlGlue.clearContinuousPopupInfo()
        latestPlaylistSource?.invalidate()
        viewModelScope.launch {
            // The current source is loaded directly with key 1 and load size 10; its load sets the
            // playlist.
            latestPlaylistSource?.load(PagingSource.LoadParams.Refresh(1, 10, false))
        }
    }

    /**
     * The latest video of a live event gets a sortable header, and every other video gets the
     * up-next header.
     */
    internal fun buildPlaylistHeader(itemContext: ItemContext<OttVideo>): ItemsListHeader =
        if (itemContext.item.isLiveEventLatest) {
            ItemsListHeader.SortListHeader(itemContext.item, false)
        } else {
            ItemsListHeader.UpNextHeader
        }

    /**
     * Shows the toast and then asks the host to close the screen.
     */
    private fun handleUnrecoverableError(messageRes: Int = R.string.general_content_load_title_error) {
        VHXApplication.showToast(messageRes)
        uiActions?.close()
    }

    /**
     * Resolves the gate action asynchronously and navigates on the main thread. The subscription
     * sits in compositeDisposable, so loading another video cancels it.
     */
    internal fun onAccessDenied(accessDenied: AccessResult.AccessDenied) {
        GateAction.Factory(siteApiClient)
            .from(accessDenied)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = Throwable::printStackTrace,
                onSuccess = { action ->
                    navigateTo(gateActionRouter.getTargetFor(action))
                }
            )
            .addTo(compositeDisposable)
    }

    fun navigateTo(navigationTarget: NavigationTarget) {
        uiActions?.navigateTo(navigationTarget)
    }

    fun onCommentAccessDenied() {
        // A free video needs only registration. Otherwise the watch-access flow runs, either
        // showing a coming-soon message or showing the post-comment error.
        if (_videoContext.value?.item?.isFree == true) {
            onAccessDenied(AccessResult.AccessDenied.RequiresRegistration)
        } else {
            onWatchAccessDenied(
                { releaseDate ->
                    updateVideoDetailState { it.copy(comingSoonMessage = getComingSoonMessage(releaseDate)) }
                },
                {
                    uiActions?.showPostCommentErrorMessage(
                        VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error)
                    )
                }
            )
        }
    }

    fun onPreOrderDialogDismissed() {
        updateVideoDetailState { it.copy(comingSoonMessage = null) }
    }

    fun onWatchAccessDenied(
        onOnlyOnPreOrder: (String?) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ) {
        // Does nothing before a video is loaded.
        val itemContext = _videoContext.value ?: return
        // If the user can watch but pre-order status is not known to be false, it is checked again
        // on the IO dispatcher. When the video is pre-order only, the callback receives null, so
        // getComingSoonMessage picks its unknown-date text. Otherwise, and in every other case,
        // the purchase gate is shown.
        if (AccessController.canWatch(itemContext) && isOnlyOnPreOrder != false) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val onlyOnPreOrder = itemContext.isOnlyOnPreOrder(siteApiClient).await()
                    // Both callbacks run on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        if (onlyOnPreOrder) {
                            onOnlyOnPreOrder(null)
                        } else {
                            onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(itemContext))
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { onError(e) }
                }
            }
        } else {
            onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(itemContext))
        }
    }

    /**
     * Preloads playback info without starting playback: the glue is notified with false as the
     * second argument, where startPlayback and restartPlayback pass true. On failure it is
     * notified with null.
     */
    private fun preLoadPlaybackInfo(video: OttVideo) {
        loadPlaybackInfo(video)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    playbackControlGlue.notifyPlaybackInfoLoaded(it, false)
                },
                onError = {
                    playbackControlGlue.notifyPlaybackInfoLoaded(null, false)
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Copies the currently loaded playback info with a new start time, or passes null when none is
     * loaded, and starts playback of the current video. The crypto fallback and the glue both call
     * it.
     */
    fun restartPlayback(initialTime: Long) {
        _videoContext.value?.item?.let {
            playbackControlGlue.let { glue ->
                val playbackInfo = glue.playerAdapter.playbackInfo?.let { info ->
                    PlaybackInfo
                        .Builder(info)
                        .setInitialTime(initialTime)
                        .build()
                }
                glue.notifyPlaybackInfoLoaded(playbackInfo, true)
                glue.startPlayback(it)
            }
        }
    }

    /**
     * Marks playback as requested and loads playback info for the current video. Any previous
     * watched listener is removed on subscription.
     */
    fun startPlayback() {
        _videoContext.value?.item?.let { video ->
            playbackControlGlue.let { controlGlue ->
                playbackRequested = true
                loadPlaybackInfo(video)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        videoWatchedPlayerListener?.let {
                            VHXApplication.player.removeVideoPlayerListener(it)
                        }
                    }
                    .subscribeBy(
                        onNext = { nextInfo ->
                            val listener = VideoWatchedPlayerListener(video.id)
                            VHXApplication.player.addVideoPlayerListener(listener)
                            videoWatchedPlayerListener = listener
                            controlGlue.notifyPlaybackInfoLoaded(nextInfo, true)
                            if (controlGlue.playerAdapter.isPlaying().not() && controlGlue.playerAdapter.isPaused.not()) {
                                controlGlue.startPlayback(video)
                            }
                        },
                        onError = { error ->
                            _playerViewState.value = _playerViewState.value.copy(
                                isLoading = false,
                                showAction = mapOf(PlayerAdapter.Action.PlayPause to true)
                            )
                            when (error) {
                                is VHXPlayerService.Reason.Unauthorized -> {
                                    when {
                                        // A pending live video shows the scheduled message instead
                                        // of an access prompt.
                                        video.isLiveVideo && video.liveStatus == LiveStatus.PENDING -> {
                                            controlGlue.showMessage(getLiveEventScheduledMessage(video.scheduledAt))
                                        }
                                        else -> {
                                            onWatchAccessDenied(
                                                { releaseDate ->
                                                    updateVideoDetailState {
                                                        it.copy(comingSoonMessage = getComingSoonMessage(releaseDate))
                                                    }
                                                },
                                                {
                                                    playbackControlGlue.showMessage(
                                                        VHXApplication.getString(R.string.general_content_load_title_error)
                                                    )
                                                }
                                            )
                                        }
                                    }
                                }
                                is VHXPlayerService.Reason -> {
                                    // Any other Reason is exposed as the screen's error state.
                                    updateVideoDetailState {
                                        it.copy(error = error)
                                    }
                                }
                            }
                        }
                    )
                    .addTo(compositeDisposable)
            }
        }
    }

    /**
     * With a date, the scheduled text and the formatted time are joined by a newline. Without a
     * date, the no-date text is returned.
     */
    private fun getLiveEventScheduledMessage(releaseDate: Date?): String {
        return when (releaseDate) {
            is Date -> {
                VHXApplication.context.getString(R.string.video_player_live_event_scheduled_text) +
                        "\n" +
                        DateUtils.getLiveEventScheduledFormattedTime(releaseDate)
            }
            else -> {
                VHXApplication.context.getString(R.string.video_player_live_event_scheduled_no_date_text)
            }
        }
    }

    /**
     * A given release date is inserted into the scheduled-date message, and null selects the
     * unknown-date message.
     */
    internal fun getComingSoonMessage(formattedReleaseDate: String?): String =
        formattedReleaseDate?.let {
            VHXApplication.context.getString(R.string.product_preorder_purchased_content_error_message_scheduled_date_text, it)
        } ?: VHXApplication.context.getString(R.string.product_preorder_purchased_content_error_message_unknown_date_text)

    /**
     * Live videos are skipped. Otherwise the current time and duration from the player view state
     * are sent in seconds.
     */
    fun savePlayState() {
        _videoContext.value?.item?.let {
            if (!it.isLiveVideo) {
                val timeInSeconds = _playerViewState.value.currentTime.seconds
                val videoDuration = _playerViewState.value.videoDuration.seconds
                siteApiClient
                    .video(it.id)
                    .updatePlayState(timeInSeconds, videoDuration)
                    .subscribeBy(
                        onError = Throwable::printStackTrace,
                        onComplete = { debugLog("Play state saved at $timeInSeconds") }
                    ).addTo(compositeDisposable)
            }
        }
    }

    /**
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves.
     */
    private fun <T> Flow<T>.stateIn(initialValue: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), initialValue)

    /**
     * Counts a view once per listener when progress reaches 90% of the player duration. For a
     * duration of 600000 ms, a timecode of 540000 gives 0.9 and triggers it. A duration of zero or
     * less never triggers, and finished blocks repeats. The view count is increased on the IO
     * scheduler.
     */
    inner class VideoWatchedPlayerListener(
        val videoId: Long
    ) : SimpleVimeoVideoPlayerListener {
        private var finished = false
        override fun onVideoPlayerProgress(currentTimecode: Long) {
            val duration = playbackControlGlue.playerAdapter.duration
            // Counts the video as viewed once 90% of it has been played
            if (finished.not() && duration.millis > 0 && currentTimecode.toFloat() / duration.millis >= 0.9) {
                finished = true
                Schedulers.io().scheduleDirect { VHXApplication.preferences.increaseVideoViews(videoId) }
            }
        }
    }

    /**
     * All fields default to empty strings.
     */
    data class CollapsedDetailsViewState(
        val thumbnail: String = "",
        val title: String = "",
        val subtitle: String = ""
    )

    /**
     * Passes its arguments to the view model, whatever modelClass is requested, through an
     * unchecked cast.
     */
    class Factory(
        val contextParent: ContextParent?,
        val isTrailer: Boolean
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return VideoDetailsViewModel(contextParent, isTrailer) as T
        }
    }
}
