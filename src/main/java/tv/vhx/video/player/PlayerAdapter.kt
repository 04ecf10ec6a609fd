/*
 * Wraps a VimeoVideoPlayer behind the calls PlaybackControlGlue needs, and converts positions
 * between the player's milliseconds and the seconds used by callers. Building one installs the
 * global stream hooks through connectStreamProvider. Player errors come back through
 * onPlayerError, which takes only MediaCodec crypto failures, passing them to the constructor
 * callback.
 */
package tv.vhx.video.player

import android.media.MediaCodec
import android.view.ViewGroup
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.VimeoVideoPlayer
import tv.vhx.VHXApplication
import tv.vhx.util.TimeValue
import tv.vhx.video.playback.connectStreamProvider

class PlayerAdapter(
    private val player: VimeoVideoPlayer,
    private val onCryptoException: (MediaCodec.CryptoException) -> Unit
) {
    enum class Action { PlayPause, SkipPrevious, SkipNext, FullScreen, Subtitles, PlaybackSettings }

    init {
        // Runs for every adapter built and sets the same global hooks again each time.
        connectStreamProvider()
    }

    val playbackInfo: PlaybackInfo? get() = player.playbackInfo

    val isPaused: Boolean get() = player.isPaused

    // In seconds, the unit of play states and of PlaybackInfo's initial time
    val currentPosition: Long get() = player.currentPosition / 1000

    val duration: TimeValue get() = TimeValue(player.duration)

    fun isPlaying() = player.isPlaying()

    /**
     * No cast manager counts as not casting.
     */
    fun isCasting() = VHXApplication.castManager?.isConnected() == true

    fun load(info: PlaybackInfo, startPlayback: Boolean) = player.load(info, startPlayback)

    fun play() = player.play()

    fun pause() = player.pause()

    /**
     * Seconds in, milliseconds out: seekTo(90) asks the player for 90000.
     */
    fun seekTo(seconds: Long) = player.seekTo(seconds * 1000)

    fun setPlayerView(container: ViewGroup?) = player.setPlayerView(container)

    // True when the error was a crypto failure, which the view model recovers from
    fun onPlayerError(e: Exception): Boolean {
        // Returning false leaves the error to the glue, which then shows its generic message.
        if (e !is MediaCodec.CryptoException) return false
        onCryptoException(e)
        return true
    }
}
