/*
 * Writes an item context into a bundle under two keys built from one prefix, and reads it back as
 * a fetch.
 */
package tv.vhx.ui

import android.os.Bundle
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

// Keeps an item context as its item id and parent; reading fetches the item again.
object FragmentBundleHelper {
    fun putItemContext(bundle: Bundle, key: String, itemContext: ItemContext<*>) {
        bundle.putLong("$key.id", itemContext.item.id)
        bundle.putParcelable("$key.parent", itemContext.parent)
    }

    fun Bundle.getItemContext(key: String, siteApiClient: VimeoOTTApiClient): Single<ItemContext<*>> {
        // Without this check getLong would give 0 and fetch item 0; a missing key errors instead.
        if (!containsKey("$key.id")) return Single.error(IllegalArgumentException("No item context under $key"))
        // The parent may be null.
        val parent = getParcelable<ContextParent>("$key.parent")
        return siteApiClient.item(getLong("$key.id"))
            .map<ItemContext<*>> { ItemContext(it, parent) }
    }
}
