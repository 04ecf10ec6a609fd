/*
 * Models a live event together with its latest video, and LiveEventVideo pairs a video with its
 * event. LatestVideo exposes only the video's id. It can also build a video that is marked live
 * and tied to the event, using the event's description and thumbnail where the video has none.
 */
package tv.vhx.api.models.live

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.item.MetadataHolder

class LiveEvent(id: Long, title: String, description: String?, thumbnail: String?, val latestVideo: LatestVideo?) :
    Item(id, title, description, thumbnail) {

    class LatestVideo(private val video: OttVideo) {
        val id: Long get() = video.id

        // Shown until the video itself is fetched: a live video of this event.
        fun toTemporaryVideo(liveEvent: LiveEvent): OttVideo = OttVideo(
            id, video.title, video.description ?: liveEvent.description, video.thumbnail ?: liveEvent.thumbnail,
            video.metadata, video.isFree, video.commentsEnabled, true, video.liveStatus, video.scheduledAt,
            liveEvent.id, video.productIds, video.duration
        )
    }
}

class LiveEventVideo(video: OttVideo, val liveEvent: LiveEvent) : OttVideo(video), MetadataHolder
