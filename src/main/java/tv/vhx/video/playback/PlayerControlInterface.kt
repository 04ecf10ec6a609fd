/*
 * Playback commands taken from a media session; pause does nothing unless overridden.
 */
package tv.vhx.video.playback

interface PlayerControlInterface {
    fun play()
    fun pause() {}
    fun skipPrevious()
    fun skipNext()
}
