/*
 * Gives the product options screen its own type, created with the item attached through withItem
 * and no other changes.
 */
package tv.vhx.ui.product.tv

import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.ProductOptionsFragment
import tv.vhx.ui.product.withItem

class TvPurchaseProductFragment : ProductOptionsFragment() {

    companion object {
        fun newInstance(itemContext: ItemContext<*>) = TvPurchaseProductFragment().withItem(itemContext)
    }
}
