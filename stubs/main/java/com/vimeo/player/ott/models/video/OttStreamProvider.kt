// Stands in for the player SDK's stream lookup: asks the API which stream a video plays
package com.vimeo.player.ott.models.video

import com.vimeo.player.ott.api.OttClient
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

class OttStreamProvider(private val videoId: Long) {

    // Blocking; a refused stream throws retrofit's HttpException with the server's code
    val stream: String
        get() {
            val url = HttpUrl.get(OttClient.baseUrl()).newBuilder().addPathSegments("videos/$videoId/stream")
            userId()?.let { url.addQueryParameter("user_id", it.toString()) }
            if (forceSdQuality) url.addQueryParameter("quality", "sd")
            client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
                val body = response.body()!!
                val text = body.string()
                if (!response.isSuccessful) {
                    throw HttpException(Response.error<Any>(response.code(), ResponseBody.create(body.contentType(), text)))
                }
                return JSONObject(text).getString("url")
            }
        }

    companion object {
        private val client = OkHttpClient()

        var forceSdQuality = false

        // The signed-in user, whose access the server checks
        var userId: () -> Long? = { null }
    }
}
