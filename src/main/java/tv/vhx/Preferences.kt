package tv.vhx

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import tv.vhx.billing.ReceiptData

class Preferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)
    private val defaultApiBaseUrl = context.getString(R.string.api_base_url)

    var apiBaseUrl: String
        get() = prefs.getString(API_BASE_URL, null) ?: defaultApiBaseUrl
        set(value) = edit { putString(API_BASE_URL, value) }

    var userId: Long?
        get() = if (prefs.contains(USER_ID)) prefs.getLong(USER_ID, 0) else null
        set(value) = edit { if (value == null) remove(USER_ID) else putLong(USER_ID, value) }

    var userEmail: String?
        get() = prefs.getString(USER_EMAIL, null)
        set(value) = edit { putString(USER_EMAIL, value) }

    var userToken: String?
        get() = prefs.getString(USER_TOKEN, null)
        set(value) = edit { putString(USER_TOKEN, value) }

    val isLoggedIn: Boolean
        get() = userId != null

    var browsingEnabled: Boolean
        get() = prefs.getBoolean(BROWSING_ENABLED, false)
        set(value) = edit { putBoolean(BROWSING_ENABLED, value) }

    var autoplay: Boolean
        get() = prefs.getBoolean(AUTOPLAY, true)
        set(value) = edit { putBoolean(AUTOPLAY, value) }

    var continuousPlayback: Boolean
        get() = prefs.getBoolean(CONTINUOUS_PLAYBACK, true)
        set(value) = edit { putBoolean(CONTINUOUS_PLAYBACK, value) }

    var backgroundAudio: Boolean
        get() = prefs.getBoolean(BACKGROUND_AUDIO, false)
        set(value) = edit { putBoolean(BACKGROUND_AUDIO, value) }

    // QA setting: a BillingViewModel.AssociationError name that forces receipt linking to fail.
    var failSubscription: String?
        get() = prefs.getString(FAIL_SUBSCRIPTION, null)
        set(value) = edit { putString(FAIL_SUBSCRIPTION, value) }

    fun setSelectedSeason(seriesId: Long, seasonId: Long) = edit { putLong("$SELECTED_SEASON$seriesId", seasonId) }

    fun selectedSeason(seriesId: Long): Long? =
        "$SELECTED_SEASON$seriesId".let { if (prefs.contains(it)) prefs.getLong(it, 0) else null }

    fun blockedUsers(): Set<Long> =
        prefs.getStringSet(BLOCKED_USERS, emptySet()).orEmpty().map { it.toLong() }.toSet()

    fun blockUser(userId: Long) =
        edit { putStringSet(BLOCKED_USERS, blockedUsers().plus(userId).map { it.toString() }.toSet()) }

    fun videoViews(videoId: Long): Int = prefs.getInt("$VIDEO_VIEWS$videoId", 0)

    @Synchronized
    fun increaseVideoViews(videoId: Long) = edit { putInt("$VIDEO_VIEWS$videoId", videoViews(videoId) + 1) }

    val unsentProductId: Long?
        get() = if (prefs.contains(UNSENT_PRODUCT_ID)) prefs.getLong(UNSENT_PRODUCT_ID, 0) else null

    var unsentReceiptData: ReceiptData?
        get() = prefs.getString(UNSENT_RECEIPT, null)?.let { JSONObject(it).toReceiptData() }
        set(value) = edit { putString(UNSENT_RECEIPT, value?.toJson()?.toString()) }

    fun saveUnsentReceiptData(receiptData: ReceiptData?, productId: Long) {
        unsentReceiptData = receiptData
        edit { putLong(UNSENT_PRODUCT_ID, productId) }
    }

    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    private fun ReceiptData.toJson() = JSONObject()
        .put("billingSku", billingSku)
        .put("token", token)
        .put("isPending", isPending)
        .put("ottProductId", ottProductId)
        .put("ottUserId", ottUserId)
        .put("isSubscription", isSubscription)
        .put("acknowledged", acknowledged)

    private fun JSONObject.optLongOrNull(name: String): Long? = if (isNull(name)) null else getLong(name)

    private fun JSONObject.toReceiptData() = ReceiptData(
        billingSku = if (isNull("billingSku")) null else getString("billingSku"),
        token = getString("token"),
        isPending = getBoolean("isPending"),
        ottProductId = optLongOrNull("ottProductId"),
        ottUserId = optLongOrNull("ottUserId"),
        isSubscription = getBoolean("isSubscription"),
        acknowledged = if (isNull("acknowledged")) null else getBoolean("acknowledged")
    )

    private companion object {
        const val API_BASE_URL = "api_base_url"
        const val USER_ID = "user_id"
        const val USER_EMAIL = "user_email"
        const val USER_TOKEN = "user_token"
        const val BROWSING_ENABLED = "browsing_enabled"
        const val AUTOPLAY = "autoplay"
        const val CONTINUOUS_PLAYBACK = "continuous_playback"
        const val BACKGROUND_AUDIO = "background_audio"
        const val FAIL_SUBSCRIPTION = "fail_subscription"
        const val SELECTED_SEASON = "selected_season_"
        const val BLOCKED_USERS = "blocked_users"
        const val VIDEO_VIEWS = "video_views_"
        const val UNSENT_PRODUCT_ID = "unsent_product_id"
        const val UNSENT_RECEIPT = "unsent_receipt"
    }
}
