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

// The options offered for an item (download, remove its download, share) and their effects.
class ItemActionsController(private val siteApiClientProvider: () -> VimeoOTTApiClient) {

    enum class Action(@StringRes val label: Int) {
        DOWNLOAD(R.string.video_action_download),
        REMOVE_DOWNLOAD(R.string.video_action_remove_download),
        SHARE(R.string.video_action_share)
    }

    companion object {
        // Every action the video offers; a locked one answers with access denied when chosen.
        fun getAllowedActions(itemContext: ItemContext<OttVideo>, isOnlyOnPreOrder: Boolean?): List<Action> {
            val video = itemContext.item
            return if (video.isLiveVideo || isOnlyOnPreOrder != false) listOf(Action.SHARE) else listOf(downloadAction(video), Action.SHARE)
        }

        // Only the actions the user's access unlocks.
        fun getUnlockedActions(itemContext: ItemContext<*>): List<Action> {
            val video = itemContext.item as? OttVideo
            return if (video != null && !video.isLiveVideo && AccessController.canWatch(ItemContext(video, itemContext.parent))) {
                listOf(downloadAction(video), Action.SHARE)
            } else {
                listOf(Action.SHARE)
            }
        }

        private fun downloadAction(video: OttVideo) =
            if (DLManager.getVideoDownload(video.id) == null) Action.DOWNLOAD else Action.REMOVE_DOWNLOAD
    }

    fun perform(context: Context, action: Action, itemContext: ItemContext<*>, onAccessDenied: (AccessResult.AccessDenied) -> Unit) {
        val item = itemContext.item
        when (action) {
            Action.DOWNLOAD -> {
                val videoContext = ItemContext(item as? OttVideo ?: return, itemContext.parent)
                // A video only on pre-order, or one the user cannot watch, is not downloaded.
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
            Action.REMOVE_DOWNLOAD -> DLManager.stop(item.id)
            Action.SHARE -> {
                val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.title)
                context.startActivity(Intent.createChooser(share, context.getString(R.string.video_action_share)))
            }
        }
    }
}
