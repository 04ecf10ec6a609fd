/*
 * Reasons access is denied: a video that must be bought, carried with its context, or registration
 * first.
 */
package tv.vhx.controllers.access

import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.ui.item.ItemContext

sealed class AccessResult {
    sealed class AccessDenied : AccessResult() {
        class RequiresPurchase(val itemContext: ItemContext<OttVideo>) : AccessDenied()
        object RequiresRegistration : AccessDenied()
    }
}
