// Stands in for the player SDK's PlaybackInfo: what the player plays (a remote stream or an offline copy)
package com.vimeo.player.core

import com.vimeo.player.ott.models.video.OttStreamProvider
import com.vimeo.player.ott.models.video.OttVideo
import retrofit2.HttpException

class OfflineMedia(val videoId: Long, val title: String, val localUri: String, val duration: Long /* seconds */)

class PlaybackInfo private constructor(
    val videoId: Long,
    val title: String,
    val streamUrl: String,
    val duration: Long, // seconds
    val initialTime: Long, // seconds
    val textTracks: List<TextTrack>
) {
    // The trailer flag and extras only feed the real player's analytics, so they are not kept
    @Suppress("UNUSED_PARAMETER")
    class Builder private constructor(
        private val videoId: Long,
        private val title: String,
        private val streamUrl: String?,
        private val duration: Long,
        private var initialTime: Long = 0,
        private var textTracks: List<TextTrack> = emptyList()
    ) {
        constructor(video: OttVideo) : this(video.id, video.title, null, video.duration)

        constructor(media: OfflineMedia) : this(media.videoId, media.title, media.localUri, media.duration)

        constructor(info: PlaybackInfo) : this(info.videoId, info.title, info.streamUrl, info.duration, info.initialTime, info.textTracks)

        fun setInitialTime(seconds: Long) = apply { initialTime = seconds }

        fun setTextTracks(tracks: List<TextTrack>) = apply { textTracks = tracks }

        fun setIsTrailer(trailer: Boolean) = this

        fun setExtras(values: Map<String, Any?>) = this

        // A remote video's stream is looked up here (blocking): build it off the main thread
        fun build() = PlaybackInfo(videoId, title, streamUrl ?: fetchStream(), duration, initialTime, textTracks)

        private fun fetchStream(): String = try {
            OttStreamProvider(videoId).stream
        } catch (e: HttpException) {
            throw streamErrorMapper(e)
        }
    }

    companion object {
        // Lets the app turn a refused stream into its own error
        var streamErrorMapper: (HttpException) -> Exception = { it }
    }
}
