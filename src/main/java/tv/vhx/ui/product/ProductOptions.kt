package tv.vhx.ui.product

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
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

private const val ITEM_KEY = "PurchaseProduct.item"

internal fun productArguments(itemContext: ItemContext<*>): Bundle =
    Bundle().also { FragmentBundleHelper.putItemContext(it, ITEM_KEY, itemContext) }

/**
 * The purchase options of the item in the fragment's arguments: a button per product of the video,
 * with its store price (the API price when the store does not list it). Choosing one asks the gate
 * to buy it.
 */
internal fun Fragment.createProductOptions(disposables: CompositeDisposable): LinearLayout {
    val context = requireContext()
    val options = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    requireArguments().getItemContext(ITEM_KEY, BrandInteractor.siteApiClient)
        .flatMap { pricedProducts(it) }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onSuccess = { products ->
                products.forEach { (product, price) ->
                    options.addView(Button(context).apply {
                        id = R.id.gates_product_button
                        text = context.getString(R.string.gates_product_option, product.name, price)
                        setOnClickListener { requestPurchase(product) }
                    })
                }
                options.getChildAt(0)?.requestFocus()
            },
            onError = { showCouldNotLoadContentError { } }
        )
        .addTo(disposables)

    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.gates_padding)
        setPadding(padding, padding, padding, padding)
        addView(TextView(context).apply { setText(R.string.gates_products_title) })
        addView(options)
    }
}

private fun pricedProducts(itemContext: ItemContext<*>): Single<List<Pair<Product, String>>> =
    Observable.fromIterable((itemContext.item as? OttVideo)?.productIds.orEmpty())
        .concatMapSingle { BrandInteractor.siteApiClient.product(it).get() }
        .toList()
        .flatMap { products ->
            BillingViewModel.requestInApps(products.map { it.sku }).map { storeProducts ->
                products.map { product -> product to (storeProducts.find { it.id == product.sku }?.price ?: product.price) }
            }
        }

private fun Fragment.requestPurchase(product: Product) {
    parentFragmentManager.setFragmentResult(
        GateFragment.STEP_EVENT,
        GateFragment.stepEvent(
            "GateFragment.skuPurchaseRequested",
            bundleOf(GateFragment.BUY_INFO_KEY to GateFragment.BuyInfo(product.id, product.sku))
        )
    )
}
