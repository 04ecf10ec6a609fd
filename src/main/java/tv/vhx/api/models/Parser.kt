/*
 * Turns JSON answers from the API into model objects. parseItem picks the model by the "kind"
 * field and treats any kind other than collection or live_event as a video; the page parser reuses
 * it for each listed item. Required fields use the throwing getters, so a missing id or title
 * fails the whole parse with a JSONException, while optional fields use text, opt calls or isNull
 * checks, so that a missing key and JSON null both give null or a default.
 */
package tv.vhx.api.models

import com.vimeo.player.core.TextTrack
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.Season
import com.vimeo.player.ott.models.video.VideoMetadata
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import java.time.Instant
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.comment.Comment
import tv.vhx.api.models.comment.CommentsPage
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.Product
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.PageResponse
import tv.vhx.api.response.Pagination

/**
 * isNull is true both for a missing key and for JSON null, so either one gives null.
 */
private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * Parses the elements in order, each as an object; a non-object element throws.
 */
private fun <T> JSONArray.mapObjects(parse: (JSONObject) -> T): List<T> = List(length()) { parse(getJSONObject(it)) }

internal fun JSONArray.toLongs(): List<Long> = List(length()) { getLong(it) }

internal fun parseItem(json: JSONObject): Item = when (json.getString("kind")) {
    "collection" -> parseCollection(json)
    "live_event" -> parseLiveEvent(json)
    else -> parseVideo(json)
}

internal fun parseVideo(json: JSONObject): Video = json.run {
    // Each name in the array becomes a SearchableMetadata of the given type; a missing array gives
    // null, not an empty list.
    fun metadata(key: String, type: String) =
        optJSONArray(key)?.let { names -> List(names.length()) { SearchableMetadata(names.getString(it), type) } }

    // The season's episode may be null. live_status is upper-cased to match a LiveStatus constant,
    // so "live" becomes LIVE and an unknown name throws. optBoolean and optLong default to false
    // and 0.
    Video(
        OttVideo(
            getLong("id"), getString("title"), text("description"), text("thumbnail"),
            VideoMetadata(
                optJSONObject("season")?.let { Season(it.getInt("number"), if (it.isNull("episode")) null else it.getInt("episode")) },
                metadata("cast", "cast"), metadata("crew", "crew"), metadata("tags", "tag")
            ),
            optBoolean("free"), optBoolean("comments_enabled"), optBoolean("live"),
            text("live_status")?.let { LiveStatus.valueOf(it.uppercase()) },
            text("scheduled_at")?.let { Date.from(Instant.parse(it)) },
            if (isNull("live_event_id")) null else getLong("live_event_id"),
            optJSONArray("product_ids")?.toLongs(),
            optLong("duration")
        )
    )
}

/**
 * Matching ignores case, so "series" gives SERIES; an unknown or missing type leaves type null
 * instead of failing.
 */
internal fun parseCollection(json: JSONObject) = Collection(
    json.getLong("id"), json.getString("title"), json.text("description"), json.text("thumbnail"),
    json.text("type")?.let { type -> CollectionType.values().find { it.name.equals(type, ignoreCase = true) } }
)

internal fun parseLiveEvent(json: JSONObject) = LiveEvent(
    json.getLong("id"), json.getString("title"), json.text("description"), json.text("thumbnail"),
    json.optJSONObject("latest_video")?.let { LiveEvent.LatestVideo(parseVideo(it)) }
)

internal fun parsePage(json: JSONObject) = PageResponse(json.getJSONArray("items").mapObjects(::parseItem), parsePagination(json))

/**
 * Both fields are required, so a page without a full pagination object fails to parse.
 */
private fun parsePagination(json: JSONObject) = json.getJSONObject("pagination").run {
    Pagination(getBoolean("has_next_page"), getInt("total"))
}

internal fun parseTextTracks(json: JSONArray) = json.mapObjects {
    TextTrack(it.getString("language"), it.getString("label"), it.getString("url"))
}

internal fun parseComment(json: JSONObject) = json.run {
    Comment(getLong("id"), getLong("user_id"), getString("user_name"), getString("content"), getString("created_at"), optBoolean("deleted"))
}

/**
 * Only has_next_page is kept, but total is still read and so must be present.
 */
internal fun parseCommentsPage(json: JSONObject) =
    CommentsPage(json.getJSONArray("comments").mapObjects(::parseComment), parsePagination(json).hasNextPage)

internal fun parseProduct(json: JSONObject) = json.run {
    Product(getLong("id"), getString("name"), getString("sku"), getString("price"), optBoolean("subscription"))
}

internal fun parseCustomer(json: JSONObject) = CustomerWithOAuth(json.getLong("id"), json.text("email"))
