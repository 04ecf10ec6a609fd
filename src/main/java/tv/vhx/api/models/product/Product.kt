/*
 * Value type for a product parsed from the API; the price is kept as text.
 */
package tv.vhx.api.models.product

data class Product(val id: Long, val name: String, val sku: String, val price: String, val isSubscription: Boolean)
