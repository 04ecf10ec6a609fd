package tv.vhx.api

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.VHXApplication

object RestClient {

    interface ApiService {
        @GET("items/{id}")
        fun item(@Path("id") id: Long): Call<ResponseBody>

        @GET("videos/{id}")
        fun video(@Path("id") id: Long): Call<ResponseBody>

        @GET("videos/{id}/text_tracks")
        fun textTracks(@Path("id") id: Long): Call<ResponseBody>

        @GET("videos/{id}/play_state")
        fun playState(@Path("id") id: Long, @Query("user_id") userId: Long?): Call<ResponseBody>

        @PUT("videos/{id}/play_state")
        fun updatePlayState(@Path("id") id: Long, @Query("user_id") userId: Long?, @Body body: RequestBody): Call<ResponseBody>

        @GET("videos/{id}/comments")
        fun comments(@Path("id") id: Long, @Query("page") page: Int, @Query("per_page") perPage: Int): Call<ResponseBody>

        @POST("videos/{id}/comments")
        fun postComment(@Path("id") id: Long, @Query("user_id") userId: Long?, @Body body: RequestBody): Call<ResponseBody>

        @GET("collections/{id}")
        fun collection(@Path("id") id: Long): Call<ResponseBody>

        @GET("collections/{id}/items")
        fun collectionItems(
            @Path("id") id: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int,
            @Query("sort") sort: String?,
            @Query("include_collections") includeCollections: Boolean
        ): Call<ResponseBody>

        @GET("live_events/{id}")
        fun liveEvent(@Path("id") id: Long): Call<ResponseBody>

        @GET("products/{id}")
        fun product(@Path("id") id: Long): Call<ResponseBody>

        @GET("users/{id}/permissions")
        fun permissions(@Path("id") userId: Long): Call<ResponseBody>

        @POST("users/{id}/receipts")
        fun associateReceipt(@Path("id") userId: Long, @Body body: RequestBody): Call<ResponseBody>

        @POST("sign_in")
        fun signIn(@Body body: RequestBody): Call<ResponseBody>

        @POST("sign_up")
        fun signUp(@Body body: RequestBody): Call<ResponseBody>

        @GET("customers")
        fun customer(@Query("receipt") receipt: String): Call<ResponseBody>
    }

    class PublicApiServices {
        fun associateReceipt(userId: Long, body: RequestBody): Single<Any> =
            request<Any>({ it.associateReceipt(userId, body) }) { JSONObject(it) }
    }

    val publicApiServices = PublicApiServices()

    private var cached: Pair<String, ApiService>? = null

    // The base URL is a setting: a new one gets a new Retrofit.
    @Synchronized
    private fun service(): ApiService {
        val baseUrl = VHXApplication.preferences.apiBaseUrl
        return cached?.takeIf { it.first == baseUrl }?.second
            ?: Retrofit.Builder().baseUrl(baseUrl).build().create(ApiService::class.java)
                .also { cached = baseUrl to it }
    }

    // Runs the call on an io thread when subscribed; a non-2xx answer throws HttpException.
    internal fun <T : Any> request(call: (ApiService) -> Call<ResponseBody>, parse: (String) -> T): Single<T> =
        Single.fromCallable {
            val response = call(service()).execute()
            if (!response.isSuccessful) throw HttpException(response)
            parse(response.body()?.string().orEmpty())
        }.subscribeOn(Schedulers.io())

    internal fun jsonBody(vararg fields: Pair<String, Any?>): RequestBody =
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(mapOf(*fields)).toString())
}
