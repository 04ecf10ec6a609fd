/*
 * Decides which actions a screen offers for an item and performs the chosen one. actionsOf gives
 * share only to live videos and to videos that cannot be downloaded. Other videos get download or
 * remove download, depending on whether DLManager has a record for them. perform checks access
 * again before downloading, asking the API about pre-order, and gives a RequiresPurchase denial to
 * the caller's callback instead of downloading.
 */
package tv.vhx.controllers

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.isOnlyOnPreOrder
import tv.vhx.util.download.DLManager

class ItemActionsController(private val siteApiClientProvider: () -> VimeoOTTApiClient) {

    /**
     * label is the string resource shown for the action.
     */
    enum class Action(@StringRes val label: Int) {
        DOWNLOAD(R.string.video_action_download),
        REMOVE_DOWNLOAD(R.string.video_action_remove_download),
        SHARE(R.string.video_action_share)
    }

    companion object {
        // Every action the video offers; a locked one answers with access denied when chosen.
        fun getAllowedActions(itemContext: ItemContext<OttVideo>, isOnlyOnPreOrder: Boolean?) =
            actionsOf(itemContext.item, downloadable = isOnlyOnPreOrder == false)

        // Only the actions the user's access unlocks.
        fun getUnlockedActions(itemContext: ItemContext<*>): List<Action> {
            // Items that are not videos, such as collections, can only be shared.
            val video = itemContext.item as? OttVideo ?: return listOf(Action.SHARE)
            // Download actions appear only when the user can watch the video.
            return actionsOf(video, downloadable = AccessController.canWatch(ItemContext(video, itemContext.parent)))
        }

        private fun actionsOf(video: OttVideo, downloadable: Boolean): List<Action> = when {
            // A live video, or one that cannot be downloaded, gets [SHARE]. Without a download
            // record the list is [DOWNLOAD, SHARE], and with one it is [REMOVE_DOWNLOAD, SHARE].
            video.isLiveVideo || !downloadable -> listOf(Action.SHARE)
            DLManager.getVideoDownload(video.id) == null -> listOf(Action.DOWNLOAD, Action.SHARE)
            else -> listOf(Action.REMOVE_DOWNLOAD, Action.SHARE)
        }
    }

    fun perform(context: Context, action: Action, itemContext: ItemContext<*>, onAccessDenied: (AccessResult.AccessDenied) -> Unit) {
        val item = itemContext.item
        when (action) {
            Action.DOWNLOAD -> {
                // A download chosen for an item that is not a video does nothing.
                val videoContext = ItemContext(item as? OttVideo ?: return, itemContext.parent)
                // A failed pre-order lookup counts as not pre-order, so watch access decides; the
                // result is handled on the main thread.
                videoContext.isOnlyOnPreOrder(siteApiClientProvider())
                    .onErrorReturn { false }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy { onlyOnPreOrder ->
                        if (!onlyOnPreOrder && AccessController.canWatch(videoContext)) {
                            DLManager.download(item.id)
                        } else {
                            onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(videoContext))
                        }
                    }
            }
            // Uses the item id; this is not limited to videos.
            Action.REMOVE_DOWNLOAD -> DLManager.stop(item.id)
            Action.SHARE -> {
                // Shares the item's title as plain text through the system chooser.
                val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.title)
                context.startActivity(Intent.createChooser(share, context.getString(R.string.video_action_share)))
            }
        }
    }
}
