package tv.vhx.billing

// A store purchase's receipt; ottProductId and ottUserId name the product and the account it was bought for.
data class ReceiptData(
    val billingSku: String?,
    val token: String,
    val isPending: Boolean = false,
    val ottProductId: Long? = null,
    val ottUserId: Long? = null,
    val isSubscription: Boolean = false,
    val acknowledged: Boolean? = null
)
