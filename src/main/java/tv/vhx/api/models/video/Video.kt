/*
 * Video wraps an OttVideo; isLiveEventLatest holds only for a LiveEventVideo whose event's latest
 * video has the same id.
 */
package tv.vhx.api.models.video

import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.live.LiveEventVideo

class Video(video: OttVideo) : OttVideo(video), MetadataHolder

val OttVideo.isLiveEventLatest: Boolean
    get() = (this as? LiveEventVideo)?.liveEvent?.latestVideo?.id == id
