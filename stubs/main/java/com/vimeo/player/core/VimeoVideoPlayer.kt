// Stands in for the player SDK's video player: renders nothing, counts the position while playing
package com.vimeo.player.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("UNUSED_PARAMETER")
class VimeoVideoPlayer(context: Context) {
    private val listeners = CopyOnWriteArrayList<SimpleVimeoVideoPlayerListener>()
    private val handler = Handler(Looper.getMainLooper())
    private var playing = false

    var playbackInfo: PlaybackInfo? = null
        private set
    var currentPosition = 0L // ms
        private set
    val duration: Long get() = (playbackInfo?.duration ?: 0) * 1000 // ms; 0 when unknown
    var isPaused = false
        private set
    var textTrack: TextTrack? = null

    private val tick = object : Runnable {
        override fun run() {
            currentPosition += 1000
            val finished = duration in 1..currentPosition
            if (finished) currentPosition = duration
            listeners.forEach { it.onVideoPlayerProgress(currentPosition) }
            if (finished) {
                playing = false
                listeners.forEach { it.onVideoPlayerFinished() }
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    fun load(info: PlaybackInfo, startPlayback: Boolean) {
        halt()
        playbackInfo = info
        currentPosition = info.initialTime * 1000
        listeners.forEach { it.onVideoLoaded() }
        if (startPlayback) play()
    }

    fun play() {
        if (playing || playbackInfo == null) return
        playing = true
        isPaused = false
        handler.postDelayed(tick, 1000)
        listeners.forEach { it.onVideoPlayerPlaying() }
    }

    fun pause() {
        if (!playing) return
        halt()
        isPaused = true
        listeners.forEach { it.onVideoPlayerPaused() }
    }

    fun seekTo(ms: Long) {
        currentPosition = if (duration > 0) ms.coerceIn(0, duration) else ms
        listeners.forEach { it.onVideoPlayerProgress(currentPosition) }
    }

    fun isPlaying() = playing

    fun toggleScaleType() = Unit

    fun removeVideoPlayer() {
        halt()
        playbackInfo = null
        currentPosition = 0
    }

    fun setPlayerView(container: ViewGroup?) = Unit

    // Raises a playback error (e.g. a MediaCodec.CryptoException) as the decoder would
    fun failWith(e: Exception) {
        halt()
        listeners.forEach { it.onVideoPlayerError(e) }
    }

    fun addVideoPlayerListener(listener: SimpleVimeoVideoPlayerListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeVideoPlayerListener(listener: SimpleVimeoVideoPlayerListener) {
        listeners.remove(listener)
    }

    fun addVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) = Unit

    fun removeVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) = Unit

    private fun halt() {
        handler.removeCallbacks(tick)
        playing = false
        isPaused = false
    }
}
