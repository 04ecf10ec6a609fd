/*
 * Builds REST requests for items, videos, collections, products and live events and returns
 * per-resource clients that work through this instance. Videos, collections and live events go
 * through fetch, which keeps the last parsed answer for each path in a concurrent map. With
 * COMBINED, a kept answer is emitted first and the network answer follows; with REMOTE, only the
 * network answer is emitted. Calls about the user's own data append the signed-in user's id as a
 * query parameter, read when the request is built.
 */
package tv.vhx.api.client

import com.vimeo.player.core.TextTrack
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient.jsonBody
import tv.vhx.api.RestClient.request
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.comment.Comment
import tv.vhx.api.models.comment.CommentsPage
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.parseCollection
import tv.vhx.api.models.parseComment
import tv.vhx.api.models.parseCommentsPage
import tv.vhx.api.models.parseItem
import tv.vhx.api.models.parseLiveEvent
import tv.vhx.api.models.parsePage
import tv.vhx.api.models.parseProduct
import tv.vhx.api.models.parseTextTracks
import tv.vhx.api.models.parseVideo
import tv.vhx.api.models.product.Product
import tv.vhx.api.response.PageResponse
import tv.vhx.util.TimeValue

class VimeoOTTApiClient {

    /**
     * COMBINED can emit twice, the kept value and then the fresh one; REMOTE emits once.
     */
    enum class FetchPriorityStrategy { COMBINED, REMOTE }

    // The last answer for each fetched path, which COMBINED answers first.
    private val kept = ConcurrentHashMap<String, Item>()

    /**
     * Deferred so the map is read at subscription time, not when the Observable is created. A
     * failed request leaves the kept value in place, and the error follows any kept emission.
     * Example: a second COMBINED fetch of videos/5 emits the first answer and then the new one.
     */
    private fun <T : Item> fetch(path: String, strategy: FetchPriorityStrategy, parse: (JSONObject) -> T): Observable<T> =
        Observable.defer {
            val fresh = request(path) { parse(JSONObject(it)) }.doOnSuccess { kept[path] = it }.toObservable()
            @Suppress("UNCHECKED_CAST")
            val copy = kept[path] as T?
            if (strategy == FetchPriorityStrategy.COMBINED && copy != null) fresh.startWith(copy) else fresh
        }

    /**
     * Empty when nobody is signed in, so the path then carries no user_id; user 42 gives
     * "?user_id=42".
     */
    private val userQuery get() = VHXApplication.preferences.userId?.let { "?user_id=$it" }.orEmpty()

    /**
     * Goes straight to request, so items are never kept or answered from the map.
     */
    fun item(id: Long): Single<Item> = request("items/$id") { parseItem(JSONObject(it)) }

    fun video(id: Long) = VideoClient(id)

    fun collection(id: Long) = CollectionClient(id)

    fun product(productId: Long) = ProductClient(productId)

    fun liveEvent(id: Long) = LiveEventClient(id)

    inner class VideoClient(private val id: Long) {
        fun get(strategy: FetchPriorityStrategy = FetchPriorityStrategy.REMOTE): Observable<OttVideo> =
            fetch("videos/$id", strategy, ::parseVideo)

        fun apiTextTracks(): Single<List<TextTrack>> = request("videos/$id/text_tracks") { parseTextTracks(JSONArray(it)) }

        // The saved position and whether the video was watched to its end.
        fun playState(): Single<Pair<TimeValue, Boolean>> = request("videos/$id/play_state$userQuery") {
            JSONObject(it).run { TimeValue.seconds(getLong("timecode")) to getBoolean("completed") }
        }

        // The response body is ignored; only success or failure reaches the Completable.
        fun updatePlayState(timeInSeconds: Long, videoDuration: Long): Completable =
            request("videos/$id/play_state$userQuery", "PUT", jsonBody("timecode" to timeInSeconds, "duration" to videoDuration)) { }
                .ignoreElement()

        fun comments(page: Int, perPage: Int): Single<CommentsPage> =
            request("videos/$id/comments?page=$page&per_page=$perPage") { parseCommentsPage(JSONObject(it)) }

        fun postComment(content: String): Single<Comment> =
            request("videos/$id/comments$userQuery", "POST", jsonBody("content" to content)) { parseComment(JSONObject(it)) }
    }

    inner class CollectionClient(private val id: Long) {
        fun get(strategy: FetchPriorityStrategy = FetchPriorityStrategy.REMOTE): Observable<Collection> =
            fetch("collections/$id", strategy, ::parseCollection)

        // Pages start at 1.
        fun items(page: Int, includeCollections: Boolean, sortBy: String? = null): Flowable<PageResponse> =
            request("collections/$id/items?page=$page&per_page=20&include_collections=$includeCollections" +
                sortBy?.let { "&sort=$it" }.orEmpty()) { parsePage(JSONObject(it)) }
                .toFlowable()
    }

    /**
     * Nested rather than inner: it uses neither fetch nor userQuery, so it needs no outer
     * instance.
     */
    class ProductClient(private val productId: Long) {
        fun get(): Single<Product> = request("products/$productId") { parseProduct(JSONObject(it)) }
    }

    inner class LiveEventClient(private val id: Long) {
        fun get(strategy: FetchPriorityStrategy = FetchPriorityStrategy.REMOTE): Observable<LiveEvent> =
            fetch("live_events/$id", strategy, ::parseLiveEvent)
    }
}
