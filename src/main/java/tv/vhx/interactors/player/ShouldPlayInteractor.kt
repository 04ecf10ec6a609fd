package tv.vhx.interactors.player

class ShouldPlayInteractor(
    private val isCasting: Boolean,
    private val isInPictureInPictureMode: Boolean,
    private val isInForeground: Boolean,
    private val playbackRequested: Boolean,
    private val isBackgroundAudioEnabled: Boolean
) {
    // Plays only what was asked for, and only where it can be seen or heard
    fun shouldPlay(): Boolean =
        playbackRequested && (isCasting || isInPictureInPictureMode || isInForeground || isBackgroundAudioEnabled)
}
