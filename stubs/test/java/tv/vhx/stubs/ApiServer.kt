// Stand-in for the OTT API server: MockWebServer on the loopback address answering from stubs/data.json, state in memory.
package tv.vhx.stubs

import java.io.File
import java.net.InetAddress
import java.time.Instant
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import tv.vhx.VHXApplication
import tv.vhx.stubs.store.Store

object ApiServer {
    // Tests read the requests it got.
    var server: MockWebServer? = null
        private set
    private lateinit var data: JSONObject
    private val users = mutableListOf<JSONObject>()
    private val unlocked = mutableMapOf<Long, MutableSet<Long>>()
    private val comments = mutableMapOf<Long, MutableList<JSONObject>>()
    private val playStates = mutableMapOf<String, JSONObject>()
    private val receipts = mutableMapOf<String, Long>()
    private var nextId = 1000L

    fun start(dataPath: String = "stubs/data.json"): String {
        stop()
        load(JSONObject(File(dataPath).readText()))
        val mock = MockWebServer().also { server = it }
        mock.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(ApiServer) { answer(request) }
        })
        mock.start(InetAddress.getLoopbackAddress(), 0)
        return mock.url("/").toString().also { VHXApplication.preferences.apiBaseUrl = it }
    }

    fun stop() {
        server?.shutdown()
        server = null
    }

    @Synchronized
    private fun load(json: JSONObject) {
        data = json
        users.clear(); unlocked.clear(); comments.clear(); playStates.clear(); receipts.clear()
        for ((table, kind) in listOf("videos" to "video", "collections" to "collection", "live_events" to "live_event")) {
            objects(data, table).forEach { it.put("kind", kind) }
        }
        objects(data, "videos").forEach { comments[it.getLong("id")] = objects(it, "comments").toMutableList(); it.remove("comments") }
        objects(data, "live_events").forEach { it.put("latest_video", find("videos", it.getLong("latest_video_id"))) }
        users += objects(data, "users")
        users.forEach { unlocked[it.getLong("id")] = longs(it, "products").toMutableSet() }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val path = url.pathSegments()
        val id = path.getOrNull(1)?.toLongOrNull()
        val userId = url.queryParameter("user_id")?.toLongOrNull()
        val body = request.body.clone().readUtf8().let { if (it.isEmpty()) JSONObject() else JSONObject(it) }
        val video = find("videos", id)
        return when (request.method + " " + path.joinToString("/") { if (it.toLongOrNull() == null) it else "*" }) {
            "GET items/*" -> item(id)?.let(::ok)
            // A geo-blocked video is refused in this region
            "GET videos/*" -> video?.let { if (it.optBoolean("geo_blocked")) status(403) else ok(it) }
            "GET collections/*", "GET live_events/*", "GET products/*" -> find(path[0], id)?.let(::ok)
            "GET collections/*/items" -> find("collections", id)?.let { collection ->
                var items = items(collection)
                // Without collections, a collection lists the videos and live events under it.
                if (url.queryParameter("include_collections") == "false") items = flatten(items).distinctBy { it.getLong("id") }
                when (url.queryParameter("sort")) {
                    "alphabetical" -> items = items.sortedBy { it.getString("title") }
                    "newest" -> items = items.reversed()
                }
                page(items, "items", url)
            }
            "GET videos/*/text_tracks" -> video?.let { ok(it.optJSONArray("text_tracks") ?: JSONArray()) }
            "GET videos/*/play_state" -> video?.let {
                ok(playStates["$userId/$id"] ?: JSONObject().put("timecode", 0).put("completed", false))
            }
            "PUT videos/*/play_state" -> video?.let {
                val time = body.getLong("timecode")
                playStates["$userId/$id"] = JSONObject().put("timecode", time).put("completed", body.getLong("duration") in 1..time)
                ok(JSONObject())
            }
            "GET videos/*/comments" -> comments[id]?.let { page(it, "comments", url) }
            "POST videos/*/comments" -> video?.let {
                val user = users.find { u -> u.getLong("id") == userId }
                if (user == null || !it.optBoolean("comments_enabled") || !canWatch(it, userId)) return status(403)
                val comment = JSONObject().put("id", nextId++).put("user_id", userId).put("user_name", user.getString("name"))
                    .put("content", body.getString("content")).put("created_at", Instant.now().toString())
                comments.getValue(id!!).add(0, comment)
                json(201, comment)
            }
            "GET videos/*/stream" -> video?.let {
                when {
                    it.optBoolean("geo_blocked") -> status(403)
                    // A pending live stream does not exist yet
                    it.optString("live_status") == "pending" -> status(401)
                    !canWatch(it, userId) -> status(401)
                    it.has("concurrent_limit") ->
                        json(429, JSONObject().put("details", JSONObject().put("limit", it.getInt("concurrent_limit"))))
                    else -> ok(JSONObject().put("url", "https://cdn.example.com/videos/$id.m3u8"))
                }
            }
            "GET users/*/permissions" -> unlocked[id]?.let { ok(JSONObject().put("product_ids", JSONArray(it))) }
            // Links a receipt the store sold for the product's sku, to one user only, unlocks the product for
            // the user (both must exist) and acknowledges the purchase.
            "POST users/*/receipts" -> {
                val productId = body.optLong("product_id")
                val token = body.getString("receipt")
                unlocked[id]?.takeIf { find("products", productId) != null }?.let { products ->
                    val purchase = Store.sold(token)
                    val storeProduct = objects(data, "store_products").find { it.getString("sku") == purchase?.sku }
                    if (storeProduct?.optLong("product_id") != productId || (receipts[token] ?: id) != id) return status(422)
                    products += productId
                    receipts[token] = id!!
                    purchase!!.acknowledged = true
                    ok(JSONObject().put("product_ids", JSONArray(products)))
                }
            }
            "POST sign_in" -> users.find {
                it.getString("email") == body.optString("email") && it.getString("password") == body.optString("password")
            }?.let { ok(customer(it)) } ?: status(401)
            "POST sign_up" -> if (body.optString("email").isBlank() || body.optString("password").isBlank() ||
                users.any { it.getString("email") == body.optString("email") }) status(422) else {
                val user = JSONObject().put("id", nextId++).put("name", body.optString("name"))
                    .put("email", body.getString("email")).put("password", body.getString("password"))
                users += user
                unlocked[user.getLong("id")] = mutableSetOf()
                json(201, customer(user))
            }
            "GET customers" -> receipts[url.queryParameter("receipt")]
                ?.let { linked -> users.find { it.getLong("id") == linked } }?.let { ok(customer(it)) }
            else -> null
        } ?: status(404)
    }

    private fun canWatch(video: JSONObject, userId: Long?) =
        video.optBoolean("free") || longs(video, "product_ids").any { it in unlocked[userId].orEmpty() }

    private fun customer(user: JSONObject) = JSONObject().put("id", user.getLong("id")).put("email", user.getString("email"))

    // Pages start at 1; comments are kept newest first.
    private fun page(all: List<JSONObject>, key: String, url: HttpUrl): MockResponse {
        val page = url.queryParameter("page")?.toInt() ?: 1
        val perPage = url.queryParameter("per_page")?.toInt() ?: 20
        val pagination = JSONObject().put("has_next_page", page * perPage < all.size).put("total", all.size)
        return ok(JSONObject().put(key, JSONArray(all.drop((page - 1) * perPage).take(perPage))).put("pagination", pagination))
    }

    private fun item(id: Long?) = find("videos", id) ?: find("collections", id) ?: find("live_events", id)

    private fun items(collection: JSONObject) = longs(collection, "items").mapNotNull(::item)

    private fun flatten(items: List<JSONObject>): List<JSONObject> =
        items.flatMap { if (it.getString("kind") == "collection") flatten(items(it)) else listOf(it) }

    private fun find(table: String, id: Long?) = objects(data, table).find { it.getLong("id") == id }

    private fun objects(json: JSONObject, key: String) = json.optJSONArray(key)?.let { list -> List(list.length()) { list.getJSONObject(it) } }.orEmpty()

    private fun longs(json: JSONObject, key: String) = json.optJSONArray(key)?.let { list -> List(list.length()) { list.getLong(it) } }.orEmpty()

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun ok(body: Any) = json(200, body)

    private fun status(code: Int) = json(code, JSONObject().put("error", code))
}
