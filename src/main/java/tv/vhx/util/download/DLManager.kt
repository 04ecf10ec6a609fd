/*
 * Tracks downloads as in-memory ExoPlayer Download records and writes each one as a JSON file
 * under filesDir/downloads named by video id, which OfflineContentApi reads back. download fetches
 * the video and its text tracks together on the io scheduler, moving the record from queued to
 * completed or failed. stop disposes the job and removes the record and the file. getVideoDownload
 * also reports a file found on disk as completed.
 */
package tv.vhx.util.download

import android.net.Uri
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.vimeo.player.core.TextTrack
import com.vimeo.player.ott.api.OttClient
import com.vimeo.player.ott.models.video.OttStreamProvider
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import tv.vhx.VHXApplication
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.video.playback.connectStreamProvider
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object DLManager {
    private val downloads = ConcurrentHashMap<Long, Download>()
    private val jobs = ConcurrentHashMap<Long, Disposable>()

    /**
     * Runs once, on the object's first use, before any download builds an OttStreamProvider.
     */
    init {
        connectStreamProvider()
    }

    internal fun file(videoId: Long) = File(VHXApplication.context.filesDir, "downloads/$videoId.json")

    fun download(videoId: Long) {
        downloads[videoId] = record(videoId, Download.STATE_QUEUED)
        // zipWith waits for both calls; a text track failure becomes an empty list, writeCopy runs
        // on the io thread, and the file's length becomes the completed record's size.
        jobs[videoId] = OttClient.getInstance().getOttVideo(videoId)
            .zipWith(BrandInteractor.siteApiClient.video(videoId).apiTextTracks().onErrorReturn { emptyList() }) { video, tracks ->
                writeCopy(video, tracks)
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { downloads[videoId] = record(videoId, Download.STATE_FAILED, failureReason = Download.FAILURE_REASON_UNKNOWN) },
                onSuccess = { downloads[videoId] = record(videoId, Download.STATE_COMPLETED, it.length()) }
            )
    }

    fun stop(videoId: Long) {
        jobs.remove(videoId)?.dispose()
        downloads.remove(videoId)
        file(videoId).delete()
    }

    // A copy left by an earlier run counts as completed
    fun getVideoDownload(videoId: Long): Download? =
        downloads[videoId] ?: file(videoId).takeIf { it.exists() }?.let { record(videoId, Download.STATE_COMPLETED, it.length()) }

    // The copy keeps what offline playback needs; fetching the stream also checks the user may watch
    private fun writeCopy(video: OttVideo, textTracks: List<TextTrack>): File {
        val tracks = JSONArray(textTracks.map { JSONObject().put("language", it.language).put("label", it.label).put("url", it.url) })
        val copy = JSONObject()
            .put("title", video.title)
            .put("duration", video.duration)
            .put("url", OttStreamProvider(video.id).stream)
            .put("text_tracks", tracks)
        return file(video.id).apply {
            parentFile?.mkdirs()
            writeText(copy.toString())
        }
    }

    /**
     * Builds a Download snapshot with start and update time both now, the id as request id, the
     * JSON file's uri, and bytes as contentLength.
     */
    private fun record(videoId: Long, state: Int, bytes: Long = 0, failureReason: Int = Download.FAILURE_REASON_NONE): Download {
        val now = System.currentTimeMillis()
        val request = DownloadRequest.Builder(videoId.toString(), Uri.fromFile(file(videoId))).build()
        return Download(request, state, now, now, bytes, Download.STOP_REASON_NONE, failureReason)
    }
}
