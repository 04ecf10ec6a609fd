/*
 * Connects the player controls, the video player and the hosting screen. Taps from PlayerView
 * arrive through controlsListener and player events through playerEventListener. Each becomes a
 * PlayerAdapter call, a new PlayerView.State written to the shared playerViewState flow, or an
 * Action passed to the single action callback. The flow is written only through update, and most
 * blocks copy the current state so unnamed fields are kept, while onChangingVideo starts from a
 * fresh State. The host registers the callback with setActionCallback and drops it with release;
 * actions sent with no callback go nowhere.
 */
package tv.vhx.video.player

import android.app.MediaRouteButton
import android.media.MediaRouter
import android.view.View
import android.view.ViewGroup
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.SimpleVimeoVideoPlayerListener
import com.vimeo.player.core.VimeoVideoPlayerAdListener
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.TimeValue
import tv.vhx.video.player.PlayerView.PlaybackState

class PlaybackControlGlue(
    val playerAdapter: PlayerAdapter,
    private val playerViewState: MutableStateFlow<PlayerView.State>,
    private val mediaInfoProvider: MediaInfoProvider,
    private val restartPlayback: (Long) -> Unit
) {
    /**
     * Queue facts that decide skip buttons and continuous play.
     */
    interface MediaInfoProvider {
        fun isTrailer(): Boolean
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
    }

    /**
     * Requests the glue cannot carry out itself and hands to the host.
     */
    sealed class Action {
        object StartPlayback : Action()
        class RestartPlayback(val initialTimeCode: Long /* seconds */) : Action()
        object AdTapped : Action()
        object SkipNext : Action()
        object SkipPrevious : Action()
        object FullScreen : Action()
        object Subtitle : Action()
        object PlaybackSettings : Action()
    }

    private var actionCallback: ((Action) -> Unit)? = null
    /**
     * True from onSeekStarted to onSeekFinished; release clears it so a drag cut off midway does
     * not stay set.
     */
    private var seeking = false
    private var inPictureInPicture = false
    private var isLive = false
    /**
     * Fetched from the application context on every access rather than held.
     */
    private val mediaRouter: MediaRouter get() = VHXApplication.context.getSystemService(MediaRouter::class.java)
    /**
     * Has no overrides; it is the one instance that addMediaRouteCallback registers and
     * removeMediaRouteCallback removes.
     */
    private val mediaRouteCallback = object : MediaRouter.SimpleCallback() {}

    val controlsListener = object : PlayerView.PlayerControlsListener {
        override fun onPlayPausePressed() {
            // Branches are tried in order: a playing player pauses; after an error the current
            // position, in seconds, is reloaded even if the state reads ENDED; an ended video asks
            // the host to restart at 0; a paused one resumes; anything else asks the host to start
            // playback.
            when {
                playerAdapter.isPlaying() -> pause()
                playerViewState.value.error != null -> restartPlayback(playerAdapter.currentPosition)
                playerViewState.value.playbackState == PlaybackState.ENDED -> send(Action.RestartPlayback(0))
                playerAdapter.isPaused -> play()
                else -> send(Action.StartPlayback)
            }
        }

        // The play button goes through the same decision as onPlayPausePressed, while skips and
        // the other buttons become host actions.
        override fun onActionPressed(action: PlayerAdapter.Action) = when (action) {
            PlayerAdapter.Action.PlayPause -> onPlayPausePressed()
            PlayerAdapter.Action.SkipPrevious -> skipPrevious()
            PlayerAdapter.Action.SkipNext -> skipNext()
            PlayerAdapter.Action.FullScreen -> send(Action.FullScreen)
            PlayerAdapter.Action.Subtitles -> send(Action.Subtitle)
            PlayerAdapter.Action.PlaybackSettings -> send(Action.PlaybackSettings)
        }

        override fun onSeekStarted() {
            seeking = true
        }

        override fun onSeekFinished(seconds: Long) {
            seeking = false
            // The seek bar counts seconds, so a release at 90 calls seekTo(90), which the adapter
            // turns into 90000.
            playerAdapter.seekTo(seconds)
        }
    }

    val playerEventListener = object : SimpleVimeoVideoPlayerListener {
        // Playing clears loading and any error, so a recovered stream hides the message.
        override fun onVideoPlayerPlaying() = update { it.copy(playbackState = PlaybackState.PLAYING, isLoading = false, error = null) }

        override fun onVideoPlayerPaused() = update { it.copy(playbackState = PlaybackState.PAUSED) }

        override fun onVideoPlayerProgress(currentTimecode: Long) = update { it.copy(currentTime = TimeValue(currentTimecode)) }

        override fun onVideoPlayerFinished() {
            // Continuous play needs the preference on, a video that is not a trailer, and a next
            // item; a trailer that ends never advances.
            val playNext = VHXApplication.preferences.continuousPlayback && !mediaInfoProvider.isTrailer() && mediaInfoProvider.hasNextMedia()
            update {
                it.copy(
                    playbackState = PlaybackState.ENDED,
                    continuousPopupInfo = if (playNext) VHXApplication.getString(R.string.playback_up_next) else null
                )
            }
            // The ENDED state with the up-next text is written first, then the host is asked to
            // skip.
            if (playNext) skipNext()
        }

        override fun onVideoPlayerError(e: Exception) {
            // A crypto failure goes to the adapter's callback and shows no message; any other
            // error stops loading and shows the generic message.
            if (!playerAdapter.onPlayerError(e)) {
                update { it.copy(isLoading = false, error = VHXApplication.getString(R.string.video_player_playback_generic_message_error)) }
            }
        }
    }

    val playerAdEventListener = object : VimeoVideoPlayerAdListener {
        override fun onAdTapped() = send(Action.AdTapped)
    }

    fun showControls() = update { it.copy(showHUD = true) }

    fun hideControls() = update { it.copy(showHUD = false) }

    fun isSeeking() = seeking

    fun isInPictureInPictureMode() = inPictureInPicture

    fun play() = playerAdapter.play()

    fun pause() = playerAdapter.pause()

    fun skipPrevious() = send(Action.SkipPrevious)

    fun skipNext() = send(Action.SkipNext)

    // Flag 4 (CALLBACK_FLAG_REQUEST_DISCOVERY) scans for cast routes while the screen is started
    fun addMediaRouteCallback(flags: Int = 0) = mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mediaRouteCallback, flags)

    /**
     * Removes the single shared callback instance, so it undoes addMediaRouteCallback on this same
     * glue.
     */
    fun removeMediaRouteCallback() = mediaRouter.removeCallback(mediaRouteCallback)

    /**
     * Only stops actions reaching the host and clears the seeking flag; the player, the flow and
     * any route callback are left as they are.
     */
    fun release() {
        actionCallback = null
        seeking = false
    }

    fun setupPlayerView(container: ViewGroup?) = playerAdapter.setPlayerView(container)

    fun setUpMediaRouteButton(button: MediaRouteButton) {
        button.setRouteTypes(MediaRouter.ROUTE_TYPE_LIVE_VIDEO)
        // The cast button shows only when the application has a cast manager.
        button.visibility = if (VHXApplication.castManager == null) View.GONE else View.VISIBLE
    }

    fun setActionCallback(callback: (Action) -> Unit) {
        actionCallback = callback
    }

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        inPictureInPicture = isInPictureInPictureMode
        // Entering picture-in-picture hides the HUD; leaving it shows the HUD again.
        update { it.copy(showHUD = !isInPictureInPictureMode) }
    }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) = update { it.copy(isFullscreen = isFullscreen) }

    /**
     * Pauses, then records whatever state the caller chose.
     */
    fun stop(state: PlaybackState) {
        pause()
        update { it.copy(playbackState = state) }
    }

    fun notifyMetadataLoaded(video: OttVideo) {
        // The live flag is stored before withActions reads it, so skip buttons are hidden for live
        // videos.
        isLive = video.isLiveVideo
        update { it.copy(isLoading = true, liveEventMessage = null).withActions() }
    }

    fun clearContinuousPopupInfo() = update { it.copy(continuousPopupInfo = null) }

    /**
     * A null playbackInfo leaves the player untouched and keeps the playback state, but still ends
     * loading and resets the time to 0; initialTime 45 shows 45 seconds. isPlaying is read right
     * after load, so PLAYING appears only if the player already reports it.
     */
    fun notifyPlaybackInfoLoaded(playbackInfo: PlaybackInfo?, startPlayback: Boolean) {
        if (playbackInfo != null) playerAdapter.load(playbackInfo, startPlayback)
        update {
            it.copy(
                isLoading = false,
                error = null,
                playbackState = when {
                    playbackInfo == null -> it.playbackState
                    playerAdapter.isPlaying() -> PlaybackState.PLAYING
                    else -> PlaybackState.READY
                },
                currentTime = TimeValue.seconds(playbackInfo?.initialTime ?: 0),
                videoDuration = playerAdapter.duration
            ).withActions()
        }
    }

    fun startPlayback(video: OttVideo) {
        // If the same video is already loaded it only resumes; otherwise the host has to fetch and
        // load it.
        if (playerAdapter.playbackInfo?.videoId == video.id) play() else send(Action.StartPlayback)
    }

    fun showMessage(message: String) = update { it.copy(isLoading = false, liveEventMessage = message) }

    fun onChangingVideo() {
        pause()
        // Keeps only HUD visibility and fullscreen, so errors, messages, times and action maps of
        // the previous video do not carry over.
        update { PlayerView.State(showHUD = it.showHUD, isFullscreen = it.isFullscreen, isLoading = true) }
    }

    private fun send(action: Action) {
        actionCallback?.invoke(action)
    }

    private fun update(block: (PlayerView.State) -> PlayerView.State) {
        // Reads and then writes the flow's value with no locking, so updates are expected from one
        // thread.
        playerViewState.value = block(playerViewState.value)
    }

    /**
     * Every action starts enabled and shown, then the skips and subtitles are overridden. A
     * trailer with a next item has SkipNext enabled but hidden, and Subtitles stays hidden until
     * the loaded playback info has text tracks.
     */
    private fun PlayerView.State.withActions(): PlayerView.State {
        val all = PlayerAdapter.Action.values().associateWith { true }
        val canSkip = !mediaInfoProvider.isTrailer() && !isLive
        return copy(
            actions = all + mapOf(PlayerAdapter.Action.SkipPrevious to mediaInfoProvider.hasPreviousMedia(), PlayerAdapter.Action.SkipNext to mediaInfoProvider.hasNextMedia()),
            showAction = all + mapOf(
                PlayerAdapter.Action.SkipPrevious to canSkip,
                PlayerAdapter.Action.SkipNext to canSkip,
                PlayerAdapter.Action.Subtitles to (playerAdapter.playbackInfo?.textTracks?.isNotEmpty() == true)
            )
        )
    }
}
