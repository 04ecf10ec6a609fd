/*
 * Relays media session play, pause and skip commands to a PlayerControlInterface, one call each,
 * keeping no state of its own.
 */
package tv.vhx.video.playback

import android.media.session.MediaSession

class PlayerMediaSessionHandler(private val controls: PlayerControlInterface) : MediaSession.Callback() {
    override fun onPlay() = controls.play()

    override fun onPause() = controls.pause()

    override fun onSkipToPrevious() = controls.skipPrevious()

    override fun onSkipToNext() = controls.skipNext()
}
