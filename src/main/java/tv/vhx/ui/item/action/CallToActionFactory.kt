/*
 * Chooses the access buttons for a video through a fixed order of checks: access first, then a
 * pending live stream, then pre-order, then playback progress.
 */
package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.video.LiveStatus
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.isOnlyOnPreOrder

object CallToActionFactory {

    data class Config(val seasonId: Long?)

    /**
     * Without access, the list is the purchase or subscribe action, plus Authenticate when logged
     * out; a subscription video seen logged out gives [Subscribe, Authenticate]. A failed
     * play-state call gives StartWatching, while a failed pre-order check fails the whole Single.
     */
    fun getAccessCtas(itemContext: ItemContext<OttVideo>, siteApiClient: VimeoOTTApiClient): Single<List<CallToAction>> {
        val video = itemContext.item
        if (!AccessController.canWatch(itemContext)) {
            val buy = if (AccessController.isSoldAlone(video)) {
                CallToAction.Purchase(itemContext)
            } else {
                CallToAction.Subscribe
            }
            return Single.just(if (VHXApplication.preferences.isLoggedIn) listOf(buy) else listOf(buy, CallToAction.Authenticate))
        }
        if (video.isLiveVideo && video.liveStatus == LiveStatus.PENDING) {
            return Single.just(listOf(CallToAction.SetReminder(itemContext)))
        }
        return itemContext.isOnlyOnPreOrder(siteApiClient).flatMap { preOrder ->
            if (preOrder) {
                Single.just<List<CallToAction>>(listOf(CallToAction.PreOrdered))
            } else {
                // A saved position above zero seconds means the video is resumed.
                siteApiClient.video(video.id).playState()
                    .map { it.first.seconds > 0 }
                    .onErrorReturnItem(false)
                    .map<List<CallToAction>> { resume ->
                        listOf(if (resume) CallToAction.ResumeWatching(itemContext) else CallToAction.StartWatching(itemContext))
                    }
            }
        }
    }
}
