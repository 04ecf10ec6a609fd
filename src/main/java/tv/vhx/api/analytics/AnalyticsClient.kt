/*
 * Defines the screens, item types and event types that analytics calls refer to, and an object
 * whose methods only write a line to the Android log under the Analytics tag, so nothing is sent
 * anywhere. Exceptions are logged at error level and everything else at info.
 */
package tv.vhx.api.analytics

import android.util.Log
import tv.vhx.billing.BillingProduct
import tv.vhx.ui.item.ContextParent

enum class Screen {
    COLLECTION_DETAIL, LIVE_EVENT, LOGIN_ROOT, PLAN_SELECTION, PURCHASE_GATE, RENEWAL_GATE, ROADBLOCK, SIGN_UP,
    VIDEO_MOBILE, WELCOME_GATE
}

enum class AnalyticsItemType { Product, Video }

enum class PlatformEventType { PURCHASE_STARTED }

object AnalyticsClient {
    private const val TAG = "Analytics"

    fun sendEvent(eventType: PlatformEventType, screen: Screen, itemId: Long, itemType: AnalyticsItemType) {
        Log.i(TAG, "$eventType on $screen: $itemType $itemId")
    }

    fun setLastTappedSubscription(subscription: BillingProduct, isNewSubscription: Boolean, screen: Screen) {
        Log.i(TAG, "subscription ${subscription.id} tapped on $screen, new: $isNewSubscription")
    }

    fun sendScreenEvent(screen: Screen, itemId: Long, itemType: AnalyticsItemType, contextParent: ContextParent?) {
        // A null contextParent prints its type and id as null.
        Log.i(TAG, "$screen shown: $itemType $itemId from ${contextParent?.type} ${contextParent?.id}")
    }

    fun track(event: String, properties: Map<String, String>) {
        Log.i(TAG, "$event $properties")
    }

    fun logException(e: Throwable) {
        Log.e(TAG, "exception", e)
    }
}
