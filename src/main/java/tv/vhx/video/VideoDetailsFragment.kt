/*
 * Shows a video player above a tabbed details pager, and connects the shared VHXApplication
 * player, cast manager, media session and PiP actions to the PlaybackControlGlue held by the view
 * model. Arguments reach the model through loadVideoFromBundle. The model's playerViewState and
 * videoDetailState are collected while STARTED and drive playerViewStateObserver and
 * videoDetailStateObserver, which update the controls, tabs, collapsed header and error dialogs. A
 * main-looper handler hides the controls after a delay, and the fullscreen layout is switched by
 * configuration changes, the fullscreen button and PiP. setupTransportControls must run in
 * onViewCreated before anything touches playbackControlGlue, and onDestroyView removes every
 * listener registered there and clears the bindings.
 */
package tv.vhx.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaRouter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2
import com.vimeo.player.chromecast.SimpleCastManagerListener
import com.vimeo.player.core.SimpleVimeoVideoPlayerListener
import com.vimeo.player.extensions.onTapListener
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.launch
import tv.vhx.EspressoIdlingResource
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.ErrorResponse
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.comment.CommentOptionsListener
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.dialog.showComingSoonMessage
import tv.vhx.dialog.showFileNotFoundError
import tv.vhx.dialog.showUnsupportedDrmError
import tv.vhx.extension.debugLog
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.onClick
import tv.vhx.extension.setViewCutoutInsetListener
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.player.ShouldPlayInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.util.imaging.loadImage
import tv.vhx.video.VideoDetailTab.CommentsTab
import tv.vhx.video.VideoDetailTab.PlaybackSettingsTab
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerControlInterface
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.playback.VHXPlayerService.Reason
import tv.vhx.video.playback.preferences.PlaybackPreferencesDialog
import tv.vhx.video.playback.preferences.SubtitlesDialog
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlaybackControlGlue.Action
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

/**
 * Builds on ModalBaseFragment, whose createModalContainer, setUseModalLayout, getModalWidth and
 * onDimBackgroundPressed are used below.
 */
class VideoDetailsFragment : ModalBaseFragment() {

    companion object {
        const val TAG = "tv.vhx.video.VideoDetailsFragment"
        const val VIDEO_ID_EXTRA = "videoId"
        /**
         * Argument keys are private; only TAG and VIDEO_ID_EXTRA are visible to other code.
         */
        private const val CONTEXT_PARENT_EXTRA = "contextParent"
        private const val LIVE_EVENT_ID_EXTRA = "liveEventIdExtra"
        private const val START_FULLSCREEN_EXTRA = "startFullscreen"
        private const val IS_TRAILER_EXTRA = "isTrailer"

        /**
         * A trailer always starts fullscreen: options [TRAILER] stores startFullscreen=true and
         * isTrailer=true, while [FULLSCREEN] alone stores true and false.
         */
        fun newInstance(videoId: Long, contextParent: ContextParent? = null, vararg options: NavigationOptions): VideoDetailsFragment {
            return VideoDetailsFragment().apply {
                val isTrailer = NavigationOptions.TRAILER in options
                val startFullscreen = NavigationOptions.FULLSCREEN in options

                arguments = bundleOf(
                    VIDEO_ID_EXTRA to videoId,
                    CONTEXT_PARENT_EXTRA to contextParent,
                    START_FULLSCREEN_EXTRA to (startFullscreen || isTrailer),
                    IS_TRAILER_EXTRA to isTrailer
                )
            }
        }

        /**
         * Stores no video id or trailer flag, so later getLong(VIDEO_ID_EXTRA) reads 0 and
         * getBoolean(IS_TRAILER_EXTRA) reads false. The caller's parent is wrapped in a
         * ContextParent.LiveEvent for this event.
         */
        fun newInstanceForLiveEvent(liveEventId: Long, contextParent: ContextParent? = null, vararg options: NavigationOptions): VideoDetailsFragment {
            return VideoDetailsFragment().apply {
                arguments = bundleOf(
                    LIVE_EVENT_ID_EXTRA to liveEventId,
                    CONTEXT_PARENT_EXTRA to ContextParent.LiveEvent(liveEventId, parent = contextParent),
                    START_FULLSCREEN_EXTRA to (NavigationOptions.FULLSCREEN in options)
                )
            }
        }
        /**
         * Message.what code that the handler acts on; every schedule and cancel of the control
         * fade-out uses it.
         */
        private const val START_FADE_OUT = 1
        /**
         * Delay before auto-hiding controls once playback runs, and after a failed cast session
         * start.
         */
        private const val AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS = 3000
    }

    /**
     * Registered with HomeActivity in onCreate and removed in onDestroyView; a try-again request
     * restarts playback through the model.
     */
    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    /**
     * Any fragment implementing this, in the activity's or this fragment's child manager, is told
     * of collapse, expand or dismissal by notifyUiStateChangeToChildFragments.
     */
    interface VideoDetailUiStateListener {
        enum class UiState {
            COLLAPSED,
            EXPANDED,
            DISMISSED
        }

        fun onVideoDetailUiStateChanged(currentState: UiState)
    }

    /**
     * The factory reads the arguments, so the model must not be touched before arguments are set;
     * requireArguments throws when there are none. The context parent may be null.
     */
    internal val model: VideoDetailsViewModel by viewModels {
        VideoDetailsViewModel.Factory(
            requireArguments().getParcelable(CONTEXT_PARENT_EXTRA),
            requireArguments().getBoolean(IS_TRAILER_EXTRA)
        )
    }

    /**
     * Its autoplay flag decides whether stepping back to a previous video starts playback.
     */
    private val preferences = VHXApplication.preferences

    /**
     * Tablets keep rotating and leave fullscreen when casting starts; phones are locked to
     * portrait instead.
     */
    private val allowRotationWhenCasting = Device.isTablet()

    /**
     * Both bindings exist only between onCreateView and onDestroyView; the non-null getters below
     * throw outside that window.
     */
    private var _detailsBinding: FragmentVideoDetailBinding? = null

    private var _playerBinding: VideoDetailsPlayerContainerBinding? = null

    internal val detailsBinding: FragmentVideoDetailBinding
        get() {
            return _detailsBinding!!
        }

    private val playerBinding: VideoDetailsPlayerContainerBinding
        get() {
            return _playerBinding!!
        }

    /**
     * Assigned in onViewCreated with the modal width; onBackPressed and loadVideoFromBundle read
     * isCollapsed from it.
     */
    lateinit var constraints: VideoDetailConstraints

    /**
     * Toggles the HUD. When controls show during playback it schedules an immediate (0 ms) fade.
     * In every other case, including paused with controls visible, it cancels any pending fade and
     * shows the controls.
     */
    private val onSingleTap: () -> Unit = {
        val state = model.playerViewState.value
        if (state.showHUD && state.playbackState == PlayerView.PlaybackState.PLAYING) {
            startPlaybackControlsFadeTimer(0)
        } else {
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()
        }
    }

    internal var itemActionDialog: ItemActionsDialog? = null

    /**
     * Applied on every player state emission. It keeps the fade timer in step with playback,
     * animates the change unless PiP is involved, sets the close button and then passes the state
     * to the player view.
     */
    internal val playerViewStateObserver: (PlayerView.State) -> Unit = { state: PlayerView.State ->
        if (state.playbackState == PlayerView.PlaybackState.PLAYING) {
            // Video is playing
            if (playbackControlGlue.isSeeking()) {
                // Maintain control visibility if user is seeking
                stopPlaybackControlsFadeTimer()
            } else if (state.showHUD && !handler.hasMessages(START_FADE_OUT)) {
                // Quickly hide controls on video playing
                startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
            }
        } else if (!playbackControlGlue.isInPictureInPictureMode() && !state.showHUD && state.error == null) {
            // Video is not playing and controls are NOT showing
            playbackControlGlue.showControls()
            stopPlaybackControlsFadeTimer()
        }

        if (!inPipModeOrJustLeft) {
            // Skipped during PiP and for 200 ms after leaving it, so the window resize is not
            // animated.
            TransitionManager.beginDelayedTransition(playerBinding.playerView as ViewGroup)
        }

        playerBinding.videoCloseButton.visibility =
            if (state.showHUD || state.error != null || state.liveEventMessage != null) View.VISIBLE else View.GONE

        playerBinding.playerView.setState(state)
    }

    /**
     * Set when PiP ends. The initial 0 keeps inPipModeOrJustLeft false outside PiP, because the
     * elapsed time is then huge.
     */
    private var leftPipTimeMillis: Long = 0

    /**
     * An error replaces all other handling for that emission. Otherwise the pager tabs are rebuilt
     * on every emission, and the collapsed header and coming-soon dialog update only when their
     * values are present.
     */
    internal val videoDetailStateObserver: (State) -> Unit = { state ->
        when {
            state.error != null -> {
                handleError(state.error)
            }
            else -> {
                setupVideoPager(PlaybackSettingsTab.State(state.itemContentViewState), state.commentsTabState)
                state.collapsedDetailsViewState?.let {
                    playerBinding.videoThumbnailCollapsed.loadImage(it.thumbnail)
                    playerBinding.collapsedSubtitle.text = it.subtitle
                    playerBinding.collapsedTitle.text = it.title
                }

                state.comingSoonMessage?.let {
                    // Dismissing the coming-soon dialog tells the model, then recomputes the
                    // call-to-action buttons.
                    showComingSoonMessage(message = it, onDismiss = {
                        model.onPreOrderDialogDismissed()
                        model.updateCallToActions()
                    })
                }
            }
        }
    }

    /**
     * Handler that hides the playback controls when a fade-out message is delivered.
     * Scheduling a new fade-out removes any pending one first.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        // Callback execution is bound to the main looper thread
        override fun handleMessage(msg: Message) {
            // Seeking, an active cast session or a shown continuous-play popup keep the controls
            // on screen even when the fade message arrives.
            val canHideControls = !playbackControlGlue.isSeeking() &&
                !playbackControlGlue.playerAdapter.isCasting() &&
                model.playerViewState.value.continuousPopupInfo == null
            if (msg.what == START_FADE_OUT && canHideControls) {
                playbackControlGlue.hideControls()
            }
        }
    }

    /**
     * Listens on the shared player for this fragment's whole view lifetime; it is removed in
     * onDestroyView.
     */
    private val videoPlayerListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoLoaded() {
            // Acts only when the video loads while the fragment is not resumed and not in PiP.
            // Casting sessions are left alone, and otherwise ShouldPlayInteractor decides from
            // foreground state, the playbackRequested flag saved in onStop and the
            // background-audio preference whether to pause.
            if (!isInPictureInPictureMode() && !isResumed) {
                if (!playbackControlGlue.playerAdapter.isCasting()) {
                    val shouldAutoPlay = ShouldPlayInteractor(
                        isCasting = playbackControlGlue.playerAdapter.isCasting(),
                        isInPictureInPictureMode = playbackControlGlue.isInPictureInPictureMode(),
                        isInForeground = isResumed,
                        playbackRequested = model.playbackRequested,
                        isBackgroundAudioEnabled = VHXApplication.preferences.backgroundAudio
                    ).shouldPlay()

                    if (!shouldAutoPlay) {
                        playbackControlGlue.pause()
                    }
                }
            }
        }

        // Closes the subtitles dialog first so it does not outlive the video.
        override fun onVideoPlayerFinished() {
            dismissSubtitlesDialog()
            // A next video exists only with continuous playback on and a non-empty playlist; a
            // null playlist counts as empty.
            val hasNextVideo = VHXApplication.preferences.continuousPlayback && !model.playlist.value.isNullOrEmpty()
            // Fullscreen playback without a next video exits through the activity's back handling,
            // but never in PiP.
            if (isInFullscreen && !isInPictureInPictureMode() && !hasNextVideo) {
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Comes from model state, not from the current screen orientation.
     */
    private val isInFullscreen: Boolean get() = model.playerViewState.value.isFullscreen

    /**
     * Reads false when arguments are missing.
     */
    private val isTrailer: Boolean get() =
        arguments?.getBoolean(IS_TRAILER_EXTRA) ?: false

    /**
     * 200 ms grace after PiP: leaving at t=1000 gives true at t=1150 and false at t=1250.
     */
    private val inPipModeOrJustLeft get() =
        isInPictureInPictureMode() || System.currentTimeMillis() - leftPipTimeMillis <= 200L

    /**
     * Also placed on model.uiActions in onViewCreated and cleared in onDestroyView.
     */
    internal val videoDetailsUiActions = VideoDetailsUiActions(this)

    /**
     * Tapping the dimmed area outside the modal closes the details, the same as the close button.
     */
    override fun onDimBackgroundPressed() {
        videoDetailsUiActions.close()
    }

    /**
     * Reads the nullable backing field, so it yields null rather than throwing once the view is
     * gone or the adapter is not a VideoPagerAdapter.
     */
    private val commentsPagingAdapter: CommentsPagingAdapter?
        get() = (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.commentsPagingAdapter

    /**
     * Used by the long-press comment options sheet to reach this fragment, the comments
     * controller, list refresh and blocked-user updates.
     */
    private val commentOptionsListener = object : CommentOptionsListener {
        override fun getFragment() = this@VideoDetailsFragment

        override fun getCommentsController() = model.getCommentsController()

        override fun refreshComments() {
            commentsPagingAdapter?.refresh()
        }

        override fun updateBlockedUsers() {
            model.updateBlockedUsers()
        }
    }

    private val castManagerListener = object : SimpleCastManagerListener {
        // Trailers on phones keep their locked orientation; every other case resumes sensor-driven
        // orientation when a context exists.
        private fun resumeOrientationManager() {
            if (!isTrailer || Device.isTablet()) {
                context?.let { orientationManager.onResume(it) }
            }
        }
        // Controls stay visible once a cast session starts; the handler also refuses to hide them
        // while casting.
        override fun onSessionStarted() {
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()

            super.onSessionStarted()
        }

        // On tablets the layout leaves fullscreen. On phones the orientation manager is disabled
        // and portrait is forced until loading succeeds, fails or the session ends.
        override fun onSessionStarting() {
            if (allowRotationWhenCasting) {
                exitFullscreenLayout()
            } else {
                orientationManager.disable()
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }

        override fun onVideoLoadingSuccess() {
            resumeOrientationManager()
        }

        override fun onSessionStartFailed() {
            // A failed cast restarts the normal 3 s fade.
            startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
            resumeOrientationManager()
        }

        override fun onSessionEnded() {
            resumeOrientationManager()
        }

        override fun onVideoPlaybackFinished() {
            dismissSubtitlesDialog()
        }
    }

    /**
     * Registered only while in PiP. A "media_control" broadcast toggles play/pause through the
     * same listener as the on-screen button, then asks the activity to refresh the PiP actions.
     */
    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "media_control") {
                playbackControlGlue.controlsListener.onPlayPausePressed()
                homeActivity?.updatePipControls()
            }
        }
    }

    internal var wasPlayingBeforeCollapsing = false

    /**
     * Uses the application context and reports requested orientations back through setOrientation
     * to the hosting activity.
     */
    internal val orientationManager = OrientationManager(VHXApplication.context, ::setOrientation)

    /**
     * Assigned at the end of setupTransportControls in onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var playbackControlGlue: PlaybackControlGlue

    /**
     * The host must be a HomeActivity, since the cast throws otherwise. The video load is queued
     * until STARTED, by which time the view and glue exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val homeActivity = activity as HomeActivity
        homeActivity.setOnTryAgainListener(onTryAgainListener)
        homeActivity.registerBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        loadVideoFromBundle(requireArguments())

        // A fullscreen start is applied once: when the model is already fullscreen nothing
        // repeats. It locks landscape and disables the orientation manager so sensor changes
        // cannot undo it.
        if (arguments?.getBoolean(START_FULLSCREEN_EXTRA, false) == true && !isInFullscreen) {
            // Runs with the async default, so the layout work is posted to the main thread and not
            // done here in onCreate, before onCreateView sets the bindings it touches.
            enterFullscreenLayout()
            orientationManager.disable()
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _detailsBinding = FragmentVideoDetailBinding.inflate(inflater, container, false)

        // The player binding wraps a sub-view of the details layout, so both bindings share one
        // view tree.
        _playerBinding = VideoDetailsPlayerContainerBinding.bind(detailsBinding.root.findViewById(R.id.video_player_container))

        // The details root is wrapped by the base class's modal container, which becomes the
        // fragment's view.
        return createModalContainer(inflater, detailsBinding.root, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EspressoIdlingResource.increment()
        model.uiActions = videoDetailsUiActions

        // Must come first, because it assigns playbackControlGlue, which addMediaRouteCallback and
        // the observers below use.
        setupTransportControls()
        setupCollapsedDetailsViews()

        constraints = VideoDetailConstraints(view.context, getModalWidth())

        // The pager adapter routes comment clicks, long presses and retries to onAdapterAction.
        detailsBinding.viewPager.adapter = VideoPagerAdapter(::onAdapterAction)
        detailsBinding.tabLayout.syncWith(detailsBinding.viewPager)

        // Clicks are debounced by one second
        playerBinding.videoCloseButton.onClick {
            videoDetailsUiActions.close()
        }

        // Both collectors run only while STARTED and are cancelled on stop, so no view updates
        // happen while the fragment is in the background.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { model.playerViewState.collect { playerViewStateObserver(it) } }
                launch { model.videoDetailState.collect { videoDetailStateObserver(it) } }
            }
        }

        // These two registrations are matched by removals in onDestroyView.
        VHXApplication.castManager?.addCastManagerListener(castManagerListener)

        VHXApplication.player.addVideoPlayerListener(videoPlayerListener)
        playerBinding.videoCloseButton.setViewCutoutInsetListener()

        playbackControlGlue.addMediaRouteCallback()

        // Any change in unlocked products re-evaluates the purchase actions and whether comments
        // may be posted.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            model.updateCallToActions()
            model.updateCommentsPermission()
        }

        detailsBinding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Hide the soft keyboard when switching tabs
                ViewCompat.getWindowInsetsController(view)?.hide(WindowInsetsCompat.Type.ime())
            }
        })
    }

    override fun onStart() {
        // Discovery is requested on start; view creation and stop use the no-argument form.
        playbackControlGlue.addMediaRouteCallback(MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        super.onStart()
    }

    /**
     * While visible the cast playlist is cleared and the screen kept on; onPause hands the
     * playlist back to the cast session.
     */
    override fun onResume() {
        super.onResume()
        homeActivity?.run {
            setCastPlaylist(listOf())
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // Returning from PiP into fullscreen hides the system bars again.
            if (isInFullscreen && inPipModeOrJustLeft) {
                setSystemBarsVisible(false)
            }
        }

        // Sensor orientation resumes when rotation is allowed while casting or when not casting,
        // but never for trailers; a phone that is casting keeps the manager disabled.
        if (allowRotationWhenCasting || !playbackControlGlue.playerAdapter.isCasting()) {
            if (!isTrailer) {
                context?.let { orientationManager.onResume(it) }
            }
        } else {
            orientationManager.disable()
        }
    }

    /**
     * Undoes onResume and closes all transient UI: action and settings dialogs, subtitles and an
     * open comment detail. The play state is saved first so the model can restore it later.
     */
    override fun onPause() {
        super.onPause()

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        VHXApplication.castManager?.let { castManager ->
            if (castManager.isConnected()) {
                // A null playlist is sent as an empty list.
                homeActivity?.setCastPlaylist(model.playlist.value ?: emptyList())
            }
        }

        itemActionDialog?.dismiss()
        dismissPlaybackSettingsDialog()
        dismissSubtitlesDialog()
        model.savePlayState()

        context?.let { orientationManager.onPause(it) }

        closeCommentDetailFragmentIfOpen()
    }

    /**
     * Records whether the player was playing at stop; onVideoLoaded later reads this through
     * ShouldPlayInteractor.
     */
    override fun onStop() {
        playbackControlGlue.addMediaRouteCallback()
        model.playbackRequested = VHXApplication.player.isPlaying()
        super.onStop()
    }

    /**
     * Reverses onViewCreated and setupTransportControls. Pending fade messages are dropped so no
     * hide runs against released views, and the bindings are cleared last among the view work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacksAndMessages(null)
        VHXApplication.castManager?.removeCastManagerListener(castManagerListener)
        VHXApplication.player.removeVideoPlayerListener(videoPlayerListener)
        VHXApplication.player.removeVideoPlayerListener(playbackControlGlue.playerEventListener)
        VHXApplication.player.removeVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)
        playbackControlGlue.release()
        playbackControlGlue.setupPlayerView(null)
        homeActivity?.removeOnTryAgainListener()
        homeActivity?.unregisterBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        playbackControlGlue.removeMediaRouteCallback()

        _detailsBinding = null
        _playerBinding = null
        model.uiActions = null
    }

    /**
     * Three cases. In CREATED state the fragment is stopped, so the fullscreen layout is exited
     * asynchronously and the receiver removed. Entering PiP registers the media receiver and
     * closes playback settings. Leaving PiP records the time for the 200 ms grace and removes the
     * receiver.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        playbackControlGlue.notifyPictureInPictureModeChanged(isInPictureInPictureMode)

        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            exitFullscreenLayout(async = true)
            unregisterPipReceiver()
        } else if (isInPictureInPictureMode) {
            activity?.registerReceiver(pipActionsReceiver, IntentFilter("media_control"))
            dismissPlaybackSettingsDialog()
        } else {
            leftPipTimeMillis = System.currentTimeMillis()
            unregisterPipReceiver()
        }
    }

    /**
     * Returning true consumes back. The checks run in order: fullscreen, collapsed, comment
     * detail, then previous video. Only the last can let the fragment be dismissed.
     */
    override fun onBackPressed(): Boolean {
        // Fullscreen back restores orientation and bars and is consumed, except for trailers,
        // which let back go on and close the trailer.
        if (isInFullscreen) {
            orientationManager.undoOrientationChanges()
            setSystemBarsVisible(true)
            if (isTrailer) {
                return false
            }
        } else if (constraints.isCollapsed) {
            videoDetailsUiActions.expand()
        } else if (closeCommentDetailFragmentIfOpen()) {
            model.refreshComments()
        } else {
            // Step back to the previous video, starting it when autoplay is on or something is
            // playing. With no previous video the search screen is refreshed, children hear
            // DISMISSED and back is not consumed.
            val wasPlaying = preferences.autoplay || playbackControlGlue.playerAdapter.isPlaying()
            if (!model.skipPrevious(wasPlaying)) {
                // Refresh the metadata search screen if it is empty
                (parentFragmentManager
                    .findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") as? MetadataSearchFragment)?.refreshIfEmpty()
                notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
                return false
            }
        }
        return true
    }

    /**
     * In PiP the layout is forced to fullscreen synchronously. Portrait always exits fullscreen,
     * while landscape enters it only on phones and not within the PiP grace period; tablets in
     * landscape keep their layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (isInPictureInPictureMode()) {
            if (!isInFullscreen) {
                enterFullscreenLayout(async = false)
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullscreenLayout()
        } else if (Device.isPhone() && !inPipModeOrJustLeft) {
            enterFullscreenLayout()
        }
    }

    internal val contextParent get() = model.videoContext.value?.parent

    /**
     * Comment pager actions: open the detail, show options for a long press, or retry paging.
     */
    internal fun onAdapterAction(action: CommentsPagingAdapter.Action) {
        when (action) {
            is CommentsPagingAdapter.Action.SelectedComment -> {
                childFragmentManager.beginTransaction().apply {
                    val comment = action.comment
                    // A RequestPermission action from the detail is reported to the model as a
                    // comment access denial.
                    val commentFragment = CommentDetailFragment.newInstance(comment, contextParent) { action ->
                        if (action is CommentDetailFragment.Action.RequestPermission) {
                            model.onCommentAccessDenied()
                        }
                    }

                    setReorderingAllowed(true)
                    setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                    // The tag and back stack name must match the name popped by
                    // closeCommentDetailFragmentIfOpen. State loss is allowed, so the commit also
                    // runs after state is saved.
                    add(R.id.video_info_container, commentFragment, "tv.vhx.comment.CommentDetailFragment")
                    addToBackStack("tv.vhx.comment.CommentDetailFragment")
                    commitAllowingStateLoss()
                }
            }
            is CommentsPagingAdapter.Action.LongPressedComment -> {
                val comment = action.comment
                // Deleted comments get no options sheet.
                if (!comment.wasDeleted) {
                    view?.run {
                        ViewCompat.getWindowInsetsController(this)?.hide(WindowInsetsCompat.Type.ime())
                    }
                    // The sheet uses the activity's fragment manager, which is null when the
                    // context is not a HomeActivity.
                    val dialog = CommentOptionsBottomSheetDialog(comment, (context as? HomeActivity)?.supportFragmentManager)

                    dialog.setItemSelectedListener(commentOptionsListener.getOptionsListener())
                    dialog.show()
                }
            }
            CommentsPagingAdapter.Action.Retry -> {
                commentsPagingAdapter?.retry()
            }
        }
    }

    /**
     * Passed to OrientationManager and used by fullscreen toggles; it does nothing once the
     * fragment is detached.
     */
    private fun setOrientation(orientation: Int) {
        activity?.requestedOrientation = orientation
    }

    // Forces the system bars (including nav bar and status bar) to hide or show.
    // Note: the actual implementation may vary according to the Android version of the device.
    private fun setSystemBarsVisible(visible: Boolean) {
        // Without an insets controller for the root view, nothing changes.
        val windowInsetsController = ViewCompat.getWindowInsetsController(detailsBinding.root) ?: return

        // Hidden bars can be revealed briefly by a swipe and then hide again.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (visible) {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        } else {
            // API 30 and later hide through the insets controller; older versions use
            // immersive-sticky flags and FLAG_FULLSCREEN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                activity?.window?.apply {
                    @Suppress("DEPRECATION")
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }
    }

    /**
     * With async, the call re-posts itself to the main thread with async=false and returns, so the
     * layout change happens after the current work. That delay is why onCreate and PiP paths may
     * call it before views are settled.
     */
    private fun enterFullscreenLayout(async: Boolean = true) {
        if (async) {
            AndroidSchedulers.mainThread().scheduleDirect {
                enterFullscreenLayout(async = false)
            }
            return
        }

        val horizontalMargin = VHXApplication.res.getDimensionPixelSize(R.dimen.fullscreen_controls_horizontal_padding)
        val verticalMargin = VHXApplication.res.getDimensionPixelSize(R.dimen.fullscreen_controls_vertical_padding)
            playerBinding.playerView.controlsContainer.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
            // The continuous-play popup gets no top padding, unlike the controls and close button.
            playerBinding.playerView.continuousPopupContainer.setPadding(horizontalMargin, 0, horizontalMargin, verticalMargin)
            playerBinding.videoCloseButtonContainer.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
        setSystemBarsVisible(false)
        constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.FULL_SCREEN)
        // Fullscreen never uses the modal frame; the glue is told last, after the layout is
        // switched.
        setUseModalLayout(false)
        playbackControlGlue.notifyFullscreenStateChanged(true)
    }

    /**
     * Mirrors enterFullscreenLayout, including the async re-post. Padding is reset to zero and the
     * expanded constraints are applied.
     */
    private fun exitFullscreenLayout(async: Boolean = true) {
        if (async) {
            AndroidSchedulers.mainThread().scheduleDirect {
                exitFullscreenLayout(async = false)
            }
            return
        }

        playerBinding.playerView.controlsContainer.setPadding(0, 0, 0, 0)
        playerBinding.playerView.continuousPopupContainer.setPadding(0, 0, 0, 0)
        playerBinding.videoCloseButtonContainer.setPadding(0, 0, 0, 0)
        setSystemBarsVisible(true)

        constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.EXPANDED)
        // Only tablets return to the modal frame; phones stay edge to edge.
        setUseModalLayout(Device.isTablet())
        playbackControlGlue.notifyFullscreenStateChanged(false)
    }

    private fun stopPlaybackControlsFadeTimer() {
        handler.removeMessages(START_FADE_OUT)
    }

    /**
     * Removes any pending fade before posting, so only one fade is ever queued; a timeout of 0
     * hides on the next main-loop turn.
     */
    private fun startPlaybackControlsFadeTimer(fadeOutTimeout: Int) {
        handler.removeMessages(START_FADE_OUT)
        handler.sendEmptyMessageDelayed(START_FADE_OUT, fadeOutTimeout.toLong())
    }

    /**
     * Both the collapsed thumbnail and its info area expand the details; the collapsed close
     * button closes them.
     */
    private fun setupCollapsedDetailsViews() {
        playerBinding.collapsedCloseButton.setOnClickListener {
            videoDetailsUiActions.close()
        }

        playerBinding.videoThumbnailCollapsed.setOnClickListener {
            videoDetailsUiActions.expand()
        }

        playerBinding.collapsedInfoContainer.setOnClickListener {
            videoDetailsUiActions.expand()
        }
    }

    private val onTryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() {
            model.startPlayback()
        }
    }

    /**
     * Bluetooth and media-session commands arrive here; the handler is registered with the
     * activity in onCreate.
     */
    private val bluetoothMediaSessionHandler = PlayerMediaSessionHandler(object : PlayerControlInterface {

        override fun play() {
            // READY restarts at the glue's current position, ENDED starts playback again from the
            // model, and any other state just resumes.
            when (model.playerViewState.value.playbackState) {
                PlayerView.PlaybackState.READY -> model.restartPlayback(playbackControlGlue.playerAdapter.currentPosition)
                PlayerView.PlaybackState.ENDED -> model.startPlayback()
                else -> playbackControlGlue.play()
            }
        }

        override fun pause() {
            playbackControlGlue.pause()
            super.pause()
        }

        override fun skipPrevious() {
            // Skips run only when the state marks the action enabled; a missing entry counts as
            // disabled.
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipPrevious] == true) {
                playbackControlGlue.skipPrevious()
            }
        }

        override fun skipNext() {
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipNext] == true) {
                playbackControlGlue.skipNext()
            }
        }
    })

    /**
     * Registers the glue's player and ad listeners on the shared player, which onDestroyView
     * removes. It binds the video container and cast button and routes glue actions to the model
     * or to dialogs.
     */
    private fun setupTransportControls() {
        val playbackControlGlue = model.playbackControlGlue.apply {
            VHXApplication.player.addVideoPlayerListener(playerEventListener)
            VHXApplication.player.addVideoPlayerAdListener(playerAdEventListener)
        }

        playbackControlGlue.setupPlayerView(playerBinding.playerView.videoContainer)
        playbackControlGlue.setUpMediaRouteButton(playerBinding.playerView.castMediaButton)
        playbackControlGlue.setActionCallback { action ->
            when (action) {
                is Action.StartPlayback -> model.startPlayback()
                is Action.RestartPlayback -> model.restartPlayback(action.initialTimeCode)
                Action.AdTapped -> {
                    onSingleTap()
                }
                Action.SkipNext -> {
                    closeCommentFragmentAndHideSoftKeyboard()
                    model.skipNext()
                }
                Action.SkipPrevious -> {
                    closeCommentFragmentAndHideSoftKeyboard()
                    model.skipPrevious(startPlayback = true)
                }
                Action.FullScreen -> {
                    onFullscreenButtonClicked()
                }
                is Action.Subtitle -> {
                    showSubtitleDialog()
                }
                Action.PlaybackSettings -> {
                    showPlaybackSettingsDialog()
                }
            }
        }

        playerBinding.playerView.setPlayerControlsListener(playbackControlGlue.controlsListener)

        // The controls container and the player root both take taps, so a tap on either toggles
        // the HUD and a double tap runs the scale toggle.
        playerBinding.playerView.controlsContainer.onTapListener(
            onSingleTap = onSingleTap,
            onDoubleTap = { toggleScaleAndControlsVisibility() }
        )

        playerBinding.root.onTapListener(
            onSingleTap = onSingleTap,
            onDoubleTap = { toggleScaleAndControlsVisibility() }
        )

        // Assigned last, after all wiring, to the lateinit field the rest of the fragment uses.
        this.playbackControlGlue = playbackControlGlue
    }

    /**
     * Tablets change orientation and layout together. Phones only request an orientation, and
     * onConfigurationChanged then switches the layout: portrait exits fullscreen, landscape enters
     * it.
     */
    private fun onFullscreenButtonClicked() {
        if (Device.isTablet()) {
            if (isInFullscreen) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                exitFullscreenLayout()
            } else {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
                enterFullscreenLayout()
            }
        } else if (isInFullscreen) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
        }
    }

    /**
     * In fullscreen a double tap switches the player's scale type; elsewhere it acts as a single
     * tap.
     */
    private fun toggleScaleAndControlsVisibility() {
        if (isInFullscreen) {
            VHXApplication.player.toggleScaleType()
        } else {
            onSingleTap()
        }
    }

    /**
     * After the dialog opens, the system bars are hidden again 200 ms later when fullscreen.
     */
    private fun showSubtitleDialog() {
        SubtitlesDialog().show(childFragmentManager, "tv.vhx.video.playback.preferences.SubtitlesDialog")
        hideFullScreenSystemBarWithDelay(200L)
    }

    private fun showPlaybackSettingsDialog() {
        PlaybackPreferencesDialog().show(childFragmentManager, "tv.vhx.video.playback.preferences.PlaybackSettingsDialog")
        hideFullScreenSystemBarWithDelay(200L)
    }

    /**
     * Does nothing outside fullscreen; the check happens now, not when the delayed hide runs.
     */
    private fun hideFullScreenSystemBarWithDelay(inTimeMillis: Long) {
        if (isInFullscreen) {
            Handler(Looper.getMainLooper()).postDelayed({
                setSystemBarsVisible(false)
            }, inTimeMillis)
        }
    }

    /**
     * The tag must match the one used in showSubtitleDialog; a missing dialog is ignored.
     */
    private fun dismissSubtitlesDialog() {
        (childFragmentManager.findFragmentByTag("tv.vhx.video.playback.preferences.SubtitlesDialog") as? SubtitlesDialog)?.dismiss()
    }

    /**
     * The tag must match the one used in showPlaybackSettingsDialog.
     */
    private fun dismissPlaybackSettingsDialog() {
        (childFragmentManager.findFragmentByTag("tv.vhx.video.playback.preferences.PlaybackSettingsDialog") as? PlaybackPreferencesDialog)?.dismiss()
    }

    /**
     * Each player error gets its own response. The file-not-found dialog can download or stop a
     * download of the current item, and unauthorized playback goes to the model's access-denied
     * flow. OfflinePlaybackUnavailable is ignored.
     */
    private fun handleError(error: Reason) {
        when (error) {
            is Reason.UnsupportedDrmLicense -> showUnsupportedDrmError()
            Reason.FileNotFound -> {
                showFileNotFoundError(
                    onDownload = { model.videoContext.value?.item?.id?.let { DLManager.download(it) } },
                    onCancel = { model.videoContext.value?.item?.id?.let { DLManager.stop(it) } }
                )
            }
            is Reason.ConcurrentLimitExceeded -> showConcurrentViewingDialog(error.errorResponse)
            is Reason.Unauthorized -> model.onWatchAccessDenied()
            is Reason.Unknown -> VHXApplication.showToast(error.message.toString())
            Reason.VideoNotFound -> {
                // Under a product parent, a missing video is treated as needing purchase and leads
                // to the matching gate screen; elsewhere a generic toast shows and back is
                // pressed.
                when (contextParent) {
                    is ContextParent.Product -> {
                        model.videoContext.value?.let { videoContext ->
                            GateAction.Factory(BrandInteractor.siteApiClient)
                                .from(AccessResult.AccessDenied.RequiresPurchase(videoContext))
                                .map { gateAction ->
                                    NavigationTarget.Factory(Screen.VIDEO_MOBILE).getTargetFor(gateAction)
                                }.subscribeBy { target ->
                                    videoDetailsUiActions.navigateTo(target)
                                }
                        }
                    }
                    else -> {
                        VHXApplication.showToast(R.string.video_player_playback_generic_message_error)
                        activity?.onBackPressed()
                    }
                }
            }
            Reason.OfflinePlaybackUnavailable -> {}
        }
    }

    /**
     * Restores orientation, drops the player except for trailers, then posts a "concurrent_view"
     * fragment result naming the video, the trailer flag and this fragment's tag.
     */
    private fun showConcurrentViewingDialog(errorResponse: ErrorResponse) {
        orientationManager.undoOrientationChanges()

        if (!isTrailer) {
            VHXApplication.player.removeVideoPlayer()
        }

        val result = bundleOf("concurrent_action_key" to "device_count",
            "video_id" to model.videoContext.value?.item?.id,
            "is_trailer" to isTrailer,
            "source_tag" to tag)

        // device_count is added only when the error response carries a limit.
        errorResponse.details?.limit?.let { result.putInt("device_count", it) }
        setFragmentResult("concurrent_view", result)
    }

    /**
     * Runs before skipping to the next or previous video.
     */
    private fun closeCommentFragmentAndHideSoftKeyboard() {
        if (closeCommentDetailFragmentIfOpen()) {
            // When a comment detail was open the pager's tabs are cleared until the next video's
            // state fills them; otherwise the pager goes back to the first tab and the keyboard is
            // hidden.
            (detailsBinding.viewPager.adapter as? VideoPagerAdapter)?.submitList(emptyList())
        } else {
            detailsBinding.viewPager.currentItem = 0
            activity?.currentFocus?.let { focus ->
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(focus.windowToken, 0)
            }
        }
    }

    /**
     * Sends a screen event for the real item behind the current one, marked as live event or
     * mobile video.
     */
    internal fun sendScreenEvent() {
        model.videoContext.value?.item?.let { item ->
            val videoItem = item.extractRealItem()
            // Parent fallback: the fragment's parent, then the first unlocked product, then the
            // first product, else null. With no parent, productIds [5, 9] and only 9 unlocked,
            // this gives Product(9).
            val contextParent = contextParent ?: item.firstUnlockedProductId()?.let { unlockedProductId ->
                ContextParent.Product(unlockedProductId)
            } ?: item.productIds?.firstOrNull()?.let { lockedProductId ->
                ContextParent.Product(lockedProductId)
            }
            AnalyticsClient.sendScreenEvent(
                screen = if (videoItem is LiveEvent) Screen.LIVE_EVENT else Screen.VIDEO_MOBILE,
                itemId = videoItem.id,
                itemType = AnalyticsItemType.Video,
                contextParent = contextParent
            )
        }
    }

    /**
     * Null when productIds is null or none of them is unlocked.
     */
    private fun OttVideo.firstUnlockedProductId(): Long? {
        return productIds?.firstOrNull { productId -> AccessController.isProductUnlocked(productId) }
    }

    /**
     * Called on every PiP exit path even if the receiver was never registered. That case's
     * IllegalArgumentException is ignored, and any other failure is logged.
     */
    private fun unregisterPipReceiver() {
        try {
            activity?.unregisterReceiver(pipActionsReceiver)
        } catch (e: IllegalArgumentException) {
            // Catch java.lang.IllegalArgumentException: Receiver not registered
        } catch (e: Exception) {
            AnalyticsClient.logException(e)
        }
    }

    /**
     * Notifies listeners in both the activity's and this fragment's child fragment manager; onEach
     * is used only for its side effect.
     */
    internal fun notifyUiStateChangeToChildFragments(state: VideoDetailUiStateListener.UiState) {
        ((activity?.supportFragmentManager?.fragments ?: emptyList()) + childFragmentManager.fragments)
            .mapNotNull { it as? VideoDetailUiStateListener }
            .onEach { it.onVideoDetailUiStateChanged(state) }
    }

    /**
     * The settings tab is always first; the comments tab is added only when its state is non-null.
     * The current page index is handed to the tab layout so the selection survives the rebuild.
     */
    private fun setupVideoPager(itemContentViewState: PlaybackSettingsTab.State, commentsViewState: CommentsTab.State? = null) {
        val tabs = mutableListOf<VideoDetailTab>().apply {
            add(PlaybackSettingsTab(itemContentViewState))
            commentsViewState?.let { state ->
                add(CommentsTab(state))
            }
        }
        val currentItem = detailsBinding.viewPager.currentItem
        (detailsBinding.viewPager.adapter as? VideoPagerAdapter)?.let { adapter ->
            adapter.submitList(tabs)
            detailsBinding.tabLayout.configureTabs(tabs, currentItem)
        }
    }

    /**
     * Public so it can be called again with new arguments. It replaces the arguments and waits
     * until STARTED, when the view, constraints and glue exist.
     */
    fun loadVideoFromBundle(args: Bundle) {
        // Runs once the fragment has reached the STARTED state.
        lifecycleScope.launchWhenStarted {
            arguments = args
            val liveEventId = requireArguments().getLong(LIVE_EVENT_ID_EXTRA)
            val videoId = requireArguments().getLong(VIDEO_ID_EXTRA)
            val currentVideoId = model.videoContext.value?.item?.id
            // A nonzero live event id loads that event unless it is already the current item.
            // Otherwise a video id that differs from the current item loads. Anything else
            // restarts the current item at its position, e.g. current 42 with args 42 restarts,
            // args 7 loads 7.
            if (liveEventId != 0L && (currentVideoId == null || liveEventId != currentVideoId)) {
                model.loadLiveEvent(liveEventId)
            } else if (liveEventId == 0L && (currentVideoId == null || videoId != currentVideoId)) {
                model.loadVideo(videoId)
            } else {
                model.restartPlayback(playbackControlGlue.playerAdapter.currentPosition)
            }

            // Expand the details if they are currently collapsed
            if (constraints.isCollapsed) {
                // Expansion is unanimated when the model's item already matches the requested
                // video id.
                videoDetailsUiActions.expand(noAnimation = model.videoContext.value?.item?.id == videoId)
            }
        }
    }

    /**
     * True only when a comment detail entry was popped; inclusive popping removes the named entry
     * itself. After state is saved the pop throws, which is logged and reported as false.
     */
    private fun closeCommentDetailFragmentIfOpen(): Boolean {
        return try {
            childFragmentManager.popBackStackImmediate("tv.vhx.comment.CommentDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState()")
            e.printStackTrace()
            false
        }
    }

    /**
     * Details UI state from the model; a non-null error overrides everything else in
     * videoDetailStateObserver.
     */
    data class State(
        val itemContentViewState: ItemContentView.State = ItemContentView.State(),
        val commentsTabState: CommentsTab.State? = null,
        val collapsedDetailsViewState: VideoDetailsViewModel.CollapsedDetailsViewState? = null,
        val isLoading: Boolean = true,
        val comingSoonMessage: String? = null,
        val error: Reason? = null
    )
}
