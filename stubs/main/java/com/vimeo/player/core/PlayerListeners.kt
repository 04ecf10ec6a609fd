// Stands in for the player SDK's listener interfaces (every method has an empty default)
package com.vimeo.player.core

interface SimpleVimeoVideoPlayerListener {
    fun onVideoLoaded() {}
    fun onVideoPlayerPlaying() {}
    fun onVideoPlayerPaused() {}
    fun onVideoPlayerProgress(currentTimecode: Long /* ms */) {}
    fun onVideoPlayerFinished() {}
    fun onVideoPlayerError(e: Exception) {}
}

interface VimeoVideoPlayerAdListener {
    fun onAdTapped() {}
}
