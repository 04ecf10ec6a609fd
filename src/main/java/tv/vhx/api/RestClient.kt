package tv.vhx.api

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response
import tv.vhx.VHXApplication

object RestClient {

    /**
     * Parses the answer into a raw JSONObject, typed as Any.
     */
    class PublicApiServices {
        fun associateReceipt(userId: Long, body: RequestBody): Single<Any> =
            request<Any>("users/$userId/receipts", "POST", body) { JSONObject(it) }
    }

    val publicApiServices = PublicApiServices()

    /**
     * One client for every request, so connections are shared.
     */
    private val http = OkHttpClient()

    // Runs on an io thread when subscribed; a non-2xx answer fails with HttpException. A request
    // disposed in flight is interrupted, and that error is dropped rather than sent to RxJava's
    // global handler, which would end the app.
    internal fun <T : Any> request(path: String, method: String = "GET", body: RequestBody? = null, parse: (String) -> T): Single<T> =
        Single.create<T> { emitter ->
            try {
                val url = VHXApplication.preferences.apiBaseUrl + path
                val response = http.newCall(Request.Builder().url(url).method(method, body).build()).execute()
                // The body is read before the status check so an error answer keeps its text
                // inside the HttpException.
                val text = response.body()!!.string()
                // A null media type leaves the error body without a content type.
                if (!response.isSuccessful) throw HttpException(Response.error<Any>(ResponseBody.create(null, text), response))
                emitter.onSuccess(parse(text))
            } catch (e: Exception) {
                emitter.tryOnError(e)
            }
        }.subscribeOn(Schedulers.io())

    internal fun jsonBody(vararg fields: Pair<String, Any?>): RequestBody =
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(mapOf(*fields)).toString())
}
