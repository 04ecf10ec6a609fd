/*
 * Lists the products a video can be bought with, each as a button labeled with its name and price.
 * A tap becomes a skuPurchaseRequested step event carrying a GateFragment.BuyInfo. The item comes
 * from the arguments set by withItem. Products are fetched from the site API one by one, then
 * priced from the store's in-app details, falling back to the server's price. The view is built at
 * once, and the buttons are added when the prices arrive.
 */
package tv.vhx.ui.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.api.models.product.Product
import tv.vhx.billing.BillingViewModel
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.FragmentBundleHelper.getItemContext
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.subscription.stepviews.sendStepEvent

private const val ITEM_KEY = "PurchaseProduct.item"

/**
 * Replaces any existing arguments with a new Bundle that holds only the item context.
 */
internal fun <T : ProductOptionsFragment> T.withItem(itemContext: ItemContext<*>): T = apply {
    arguments = Bundle().also { FragmentBundleHelper.putItemContext(it, ITEM_KEY, itemContext) }
}

// Added to a container rather than shown, it is no dialog.
open class ProductOptionsFragment : DialogFragment() {

    /**
     * Cleared in onDestroyView, so a late result never adds buttons to a destroyed view.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        val context = requireContext()
        val options = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Loading and pricing run on the io scheduler, and buttons are added on the main thread.
        // Afterwards the first button takes focus if any was added; with no products the list
        // stays empty.
        requireArguments().getItemContext(ITEM_KEY, BrandInteractor.siteApiClient)
            .flatMap { pricedProducts(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { products ->
                    products.forEach { (product, price) ->
                        options.addView(Button(context).apply {
                            id = R.id.gates_product_button
                            text = "${product.name} – $price"
                            setOnClickListener {
                                val buyInfo = GateFragment.BuyInfo(product.id, product.sku)
                                // SubscriptionGateFragment handles this event name, reading the
                                // BuyInfo under BUY_INFO_KEY, and buys either at once or after
                                // sign-up.
                                sendStepEvent("GateFragment.skuPurchaseRequested", bundleOf(GateFragment.BUY_INFO_KEY to buyInfo))
                            }
                        })
                    }
                    options.getChildAt(0)?.requestFocus()
                },
                onError = { showCouldNotLoadContentError { } }
            )
            .addTo(disposables)

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { setText(R.string.gates_products_title) })
            addView(options)
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * A non-video item, or one without product ids, gives no products. concatMapSingle keeps the
     * server's order. Each product takes the price of the store product whose id equals its sku,
     * else its own price: with skus a and b and only a known to the store, a shows the store price
     * and b the server price.
     */
    private fun pricedProducts(itemContext: ItemContext<*>): Single<List<Pair<Product, String>>> =
        Observable.fromIterable((itemContext.item as? OttVideo)?.productIds.orEmpty())
            .concatMapSingle { BrandInteractor.siteApiClient.product(it).get() }
            .toList()
            .flatMap { products ->
                BillingViewModel.requestInApps(products.map { it.sku }).map { storeProducts ->
                    products.map { product -> product to (storeProducts.find { it.id == product.sku }?.price ?: product.price) }
                }
            }
}
