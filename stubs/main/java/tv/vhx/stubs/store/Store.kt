// Stands in for the Google Play / Amazon app stores: sells the data file's store_products, owns what tests bought.
package tv.vhx.stubs.store

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject

object Store {

    class Product(
        val sku: String,
        val title: String,
        val price: String,
        val duration: String?,
        val trialDays: Int,
        val isSubscription: Boolean
    )

    class Purchase(
        val sku: String,
        val token: String,
        val isSubscription: Boolean,
        val userId: Long?,
        val productId: Long
    ) {
        // Set by the server once it has linked the purchase
        @Volatile var acknowledged = false
    }

    enum class Result { SUCCESS, FAILED, CANCELED }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val owned = CopyOnWriteArrayList<Purchase>()
    private val connections = ConcurrentHashMap<String, Any>()
    private var nextResult = Result.CANCELED

    private val catalog: List<Product> by lazy {
        val list = JSONObject(File(System.getProperty("stubs.data", "stubs/data.json")).readText()).getJSONArray("store_products")
        List(list.length()) { i ->
            list.getJSONObject(i).run {
                Product(
                    getString("sku"), getString("title"), getString("price"), optString("duration").ifEmpty { null },
                    optInt("trial_days"), getString("type") == "subscription"
                )
            }
        }
    }

    // Called by tests only: the next buy answers this (SUCCESS makes the product owned) instead of CANCELED.
    fun setNextPurchaseResult(result: Result) {
        nextResult = result
    }

    // Called by tests only: owns nothing again.
    fun reset() {
        owned.clear()
        connections.clear()
        nextResult = Result.CANCELED
    }

    fun products(store: String, skus: List<String>, callback: (List<Product>) -> Unit) =
        answer(store) { callback(catalog.filter { it.sku in skus }) }

    fun purchases(store: String, callback: (List<Purchase>) -> Unit) = answer(store) { callback(owned.toList()) }

    // The server's part: the purchase the store sold under this token.
    fun sold(token: String) = owned.find { it.token == token }

    fun buy(store: String, sku: String, userId: Long?, productId: Long, callback: (Result, Purchase?) -> Unit) {
        val result = nextResult
        nextResult = Result.CANCELED
        answer(store) {
            val product = catalog.find { it.sku == sku }
            if (result == Result.SUCCESS && product != null) {
                val purchase = Purchase(sku, "$store-${UUID.randomUUID()}", product.isSubscription, userId, productId)
                owned += purchase
                callback(result, purchase)
            } else {
                callback(if (result == Result.SUCCESS) Result.FAILED else result, null)
            }
        }
    }

    // Drops the answers this store has not given yet.
    fun disconnect(store: String) {
        connections.remove(store)
    }

    // A store answers over IPC: on the main thread, after a short delay, unless disconnected meanwhile.
    private fun answer(store: String, block: () -> Unit) {
        val connection = connections.getOrPut(store) { Any() }
        thread(isDaemon = true) {
            Thread.sleep(ANSWER_DELAY_MILLIS)
            handler.post { if (connections[store] === connection) block() }
        }
    }

    private const val ANSWER_DELAY_MILLIS = 200L
}
