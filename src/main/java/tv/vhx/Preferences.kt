/*
 * Stores the app's settings and small records in one private SharedPreferences file: the API base
 * URL, the signed-in user, playback switches, the chosen season per series, blocked users, view
 * counts per video and a receipt still waiting to be sent. Every write goes through edit, which
 * applies changes asynchronously, and reads return a default when a key is absent. Nullable longs
 * are told apart from zero by checking that the key exists first. A pending receipt is kept as
 * JSON, with its product id under a separate key.
 */
package tv.vhx

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import tv.vhx.billing.ReceiptData

class Preferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)
    /**
     * Used whenever no base URL has been saved; setting apiBaseUrl overrides it.
     */
    private val defaultApiBaseUrl = context.getString(R.string.api_base_url)

    var apiBaseUrl: String
        get() = prefs.getString("api_base_url", null) ?: defaultApiBaseUrl
        set(value) = edit { putString("api_base_url", value) }

    /**
     * Setting null removes the key, which makes isLoggedIn false.
     */
    var userId: Long?
        get() = long("user_id")
        set(value) = edit { if (value == null) remove("user_id") else putLong("user_id", value) }

    var userEmail: String?
        get() = prefs.getString("user_email", null)
        set(value) = edit { putString("user_email", value) }

    val isLoggedIn: Boolean
        get() = userId != null

    var browsingEnabled: Boolean
        get() = prefs.getBoolean("browsing_enabled", false)
        set(value) = edit { putBoolean("browsing_enabled", value) }

    var autoplay: Boolean
        get() = prefs.getBoolean("autoplay", true)
        set(value) = edit { putBoolean("autoplay", value) }

    var continuousPlayback: Boolean
        get() = prefs.getBoolean("continuous_playback", true)
        set(value) = edit { putBoolean("continuous_playback", value) }

    var backgroundAudio: Boolean
        get() = prefs.getBoolean("background_audio", false)
        set(value) = edit { putBoolean("background_audio", value) }

    // QA setting: a BillingViewModel.AssociationError name that forces receipt linking to fail.
    var failSubscription: String?
        get() = prefs.getString("fail_subscription", null)
        set(value) = edit { putString("fail_subscription", value) }

    fun setSelectedSeason(seriesId: Long, seasonId: Long) = edit { putLong("selected_season_$seriesId", seasonId) }

    fun selectedSeason(seriesId: Long): Long? = long("selected_season_$seriesId")

    /**
     * Kept as a string set, the only set type SharedPreferences stores; a missing key gives an
     * empty set.
     */
    fun blockedUsers(): Set<Long> =
        prefs.getStringSet("blocked_users", emptySet()).orEmpty().map { it.toLong() }.toSet()

    /**
     * Reads, extends and rewrites the whole set; blocking an id already in it leaves the set
     * unchanged.
     */
    fun blockUser(userId: Long) =
        edit { putStringSet("blocked_users", blockedUsers().plus(userId).map { it.toString() }.toSet()) }

    fun videoViews(videoId: Long): Int = prefs.getInt("video_views_$videoId", 0)

    /**
     * Synchronized so that two increments on this instance read and write in turn, e.g. 2 views
     * become 3 and then 4; apply updates the in-memory values at once, so the next read sees the
     * new count.
     */
    @Synchronized
    fun increaseVideoViews(videoId: Long) = edit { putInt("video_views_$videoId", videoViews(videoId) + 1) }

    val unsentProductId: Long?
        get() = long("unsent_product_id")

    var unsentReceiptData: ReceiptData?
        get() = prefs.getString("unsent_receipt", null)?.let { JSONObject(it).toReceiptData() }
        set(value) = edit { putString("unsent_receipt", value?.toJson()?.toString()) }

    /**
     * Writes the receipt and the product id in two separate edits; a null receipt removes the
     * saved JSON but still stores the product id.
     */
    fun saveUnsentReceiptData(receiptData: ReceiptData?, productId: Long) {
        unsentReceiptData = receiptData
        edit { putLong("unsent_product_id", productId) }
    }

    /**
     * getLong's default is never returned because contains is checked first, so a stored 0 stays 0
     * instead of becoming null.
     */
    private fun long(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0) else null

    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    private fun ReceiptData.toJson() = JSONObject()
        .put("billingSku", billingSku)
        .put("token", token)
        .put("isPending", isPending)
        .put("ottProductId", ottProductId)
        .put("ottUserId", ottUserId)
        .put("isSubscription", isSubscription)
        .put("acknowledged", acknowledged)

    // toJson leaves null fields out.
    private fun JSONObject.toReceiptData() = ReceiptData(
        billingSku = opt("billingSku") as String?,
        token = getString("token"),
        isPending = getBoolean("isPending"),
        ottProductId = (opt("ottProductId") as Number?)?.toLong(),
        ottUserId = (opt("ottUserId") as Number?)?.toLong(),
        isSubscription = getBoolean("isSubscription"),
        acknowledged = opt("acknowledged") as Boolean?
    )
}
