// Stand-in for the player SDK's video model, its metadata and live status.
package com.vimeo.player.ott.models.video

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import java.util.Date

open class OttVideo(
    id: Long,
    title: String = "",
    description: String? = null,
    thumbnail: String? = null,
    val metadata: VideoMetadata? = null,
    val isFree: Boolean = false,
    val commentsEnabled: Boolean = false,
    val isLiveVideo: Boolean = false,
    val liveStatus: LiveStatus? = null,
    val scheduledAt: Date? = null,
    val liveEventId: Long? = null,
    val productIds: List<Long>? = null,
    val duration: Long = 0 // seconds
) : Item(id, title, description, thumbnail) {

    constructor(video: OttVideo) : this(
        video.id, video.title, video.description, video.thumbnail, video.metadata, video.isFree,
        video.commentsEnabled, video.isLiveVideo, video.liveStatus, video.scheduledAt, video.liveEventId,
        video.productIds, video.duration
    )
}

class VideoMetadata(
    val season: Season?,
    val cast: List<SearchableMetadata>? = null,
    val crew: List<SearchableMetadata>? = null,
    val tags: List<SearchableMetadata>? = null
)

class Season(val number: Int, val episodeNumber: Int?)

enum class LiveStatus { PENDING, STARTED, ENDED }
