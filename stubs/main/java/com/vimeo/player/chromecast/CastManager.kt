// Stands in for the player SDK's cast manager and its listener; no cast device exists here
package com.vimeo.player.chromecast

interface SimpleCastManagerListener {
    fun onSessionStarting() {}
    fun onSessionStarted() {}
    fun onSessionStartFailed() {}
    fun onSessionEnded() {}
    fun onVideoLoadingSuccess() {}
    fun onVideoPlaybackFinished() {}
}

@Suppress("UNUSED_PARAMETER")
class CastManager {
    fun addCastManagerListener(listener: SimpleCastManagerListener) = Unit

    fun removeCastManagerListener(listener: SimpleCastManagerListener) = Unit

    fun isConnected() = false
}
