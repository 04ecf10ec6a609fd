// Stand-in for the player SDK's OTT client: fetches videos from the API base URL the app gives it.
package com.vimeo.player.ott.api

import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.Season
import com.vimeo.player.ott.models.video.VideoMetadata
import io.reactivex.Single
import java.time.Instant
import java.util.Date
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

class OttClient private constructor() {

    private val http = OkHttpClient()

    fun getOttVideo(videoId: Long): Single<OttVideo> = Single.fromCallable {
        val response = http.newCall(Request.Builder().url(baseUrl() + "videos/$videoId").build()).execute()
        if (!response.isSuccessful) throw errorMapper(HttpException(Response.error<Any>(response.body()!!, response)))
        JSONObject(response.body()!!.string()).toOttVideo()
    }

    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

    private fun JSONObject.toOttVideo() = OttVideo(
        getLong("id"), optString("title"), text("description"), text("thumbnail"),
        optJSONObject("season")?.let { VideoMetadata(Season(it.getInt("number"), it.optInt("episode"))) },
        optBoolean("free"), optBoolean("comments_enabled"), optBoolean("live"),
        text("live_status")?.let { LiveStatus.valueOf(it.uppercase()) },
        text("scheduled_at")?.let { Date.from(Instant.parse(it)) },
        if (isNull("live_event_id")) null else getLong("live_event_id"),
        optJSONArray("product_ids")?.let { ids -> List(ids.length()) { ids.getLong(it) } },
        optLong("duration")
    )

    companion object {
        private val instance = OttClient()
        private lateinit var baseUrlProvider: () -> String
        private var errorMapper: (HttpException) -> Exception = { it }

        fun getInstance(): OttClient = instance

        // The app may turn a refused request into its own exception
        fun initialize(baseUrl: () -> String, mapError: (HttpException) -> Exception = { it }) {
            baseUrlProvider = baseUrl
            errorMapper = mapError
        }

        fun baseUrl(): String = baseUrlProvider()
    }
}
