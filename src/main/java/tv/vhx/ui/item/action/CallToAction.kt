/*
 * Lists the actions an item page may offer. Actions that act on an item carry its ItemContext, and
 * the rest are singletons. Every subtype needs a label in CallToActionButton, whose when lists
 * each one.
 */
package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.ui.item.ItemContext

sealed class CallToAction {
    object Authenticate : CallToAction()
    object Subscribe : CallToAction()
    object HowToWatch : CallToAction()
    class Purchase(val itemContext: ItemContext<*>) : CallToAction()
    class ResumeWatching(val itemContext: ItemContext<OttVideo>) : CallToAction()
    class StartWatching(val itemContext: ItemContext<OttVideo>) : CallToAction()
    class StartOver(val itemContext: ItemContext<OttVideo>) : CallToAction()
    class SetReminder(val itemContext: ItemContext<*>) : CallToAction()
    object HowToUpgrade : CallToAction()
    object PreOrdered : CallToAction()
    object WatchLive : CallToAction()
}
