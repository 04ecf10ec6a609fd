/*
 * Playback needs a request plus one of casting, picture-in-picture, foreground or background
 * audio; e.g. requested while backgrounded without these gives false.
 */
package tv.vhx.interactors.player

class ShouldPlayInteractor(
    private val isCasting: Boolean,
    private val isInPictureInPictureMode: Boolean,
    private val isInForeground: Boolean,
    private val playbackRequested: Boolean,
    private val isBackgroundAudioEnabled: Boolean
) {
    fun shouldPlay(): Boolean =
        playbackRequested && (isCasting || isInPictureInPictureMode || isInForeground || isBackgroundAudioEnabled)
}
