package tv.vhx.ui.product.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.createProductOptions
import tv.vhx.ui.product.productArguments

/** The TV purchase options, shown inside the gate. */
class TvPurchaseProductFragment : Fragment() {

    companion object {
        fun newInstance(itemContext: ItemContext<*>): Fragment = TvPurchaseProductFragment().apply {
            arguments = productArguments(itemContext)
        }
    }

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createProductOptions(disposables)

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
