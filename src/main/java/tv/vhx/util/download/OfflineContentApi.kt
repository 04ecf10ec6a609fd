/*
 * Reads the JSON copy written by DLManager back into player objects, lazily inside Singles, so the
 * file is read on the scheduler that subscribes. get fails with FileNotFound when no copy exists
 * and points the media at the file itself; getApiTextTracks fails with the read or parse error.
 */
package tv.vhx.util.download

import android.net.Uri
import com.vimeo.player.core.OfflineMedia
import com.vimeo.player.core.TextTrack
import io.reactivex.Single
import org.json.JSONObject
import tv.vhx.video.playback.VHXPlayerService

class OfflineContentApi {
    fun get(videoId: Long): Single<OfflineMedia> = Single.fromCallable {
        val file = DLManager.file(videoId)
        if (!file.exists()) throw VHXPlayerService.Reason.FileNotFound
        val copy = JSONObject(file.readText())
        OfflineMedia(videoId, copy.getString("title"), Uri.fromFile(file).toString(), copy.getLong("duration"))
    }

    fun getApiTextTracks(videoId: Long): Single<List<TextTrack>> = Single.fromCallable {
        val tracks = JSONObject(DLManager.file(videoId).readText()).getJSONArray("text_tracks")
        List(tracks.length()) { i ->
            tracks.getJSONObject(i).let { TextTrack(it.getString("language"), it.getString("label"), it.getString("url")) }
        }
    }
}

val offlineContentApi = OfflineContentApi()
