package tv.vhx.billing

// A store's answer to a purchase; value holds the purchase when there is one.
class PurchaseResult<T>(val type: Type, val value: T? = null) {

    enum class Type { SUCCESS, FAILED, CANCELED }
}
