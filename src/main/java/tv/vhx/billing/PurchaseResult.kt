/*
 * The outcome of a purchase with an optional value, such as the receipts bought.
 */
package tv.vhx.billing

class PurchaseResult<T>(val type: Type, val value: T? = null) {

    enum class Type { SUCCESS, FAILED, CANCELED }
}
