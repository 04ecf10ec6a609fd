/*
 * Builds the JSON body that links a store receipt to a product. It carries the product id, the
 * receipt token, sku and subscription flag, the product's sku and price, and the ids of whichever
 * monthly and yearly plans exist; for example, only a monthly plan gives a list with one id.
 */
package tv.vhx.api.models.subscription

import okhttp3.RequestBody
import tv.vhx.api.RestClient
import tv.vhx.api.models.product.Product
import tv.vhx.billing.ReceiptData
import tv.vhx.billing.SubscriptionsBillingProducts

class ReceiptAssociationBody(
    private val ottProductId: Long,
    private val receiptData: ReceiptData,
    private val product: Product?,
    private val subscriptionsBillingProducts: SubscriptionsBillingProducts?
) {
    fun toRequestBody(): RequestBody = RestClient.jsonBody(
        "product_id" to ottProductId,
        "receipt" to receiptData.token,
        "sku" to receiptData.billingSku,
        "subscription" to receiptData.isSubscription,
        "product_sku" to product?.sku,
        "product_price" to product?.price,
        "subscription_skus" to subscriptionsBillingProducts?.let { listOfNotNull(it.monthly?.id, it.yearly?.id) }
    )
}
