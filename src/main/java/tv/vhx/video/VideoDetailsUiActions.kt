/*
 * Carries out the view model's UI requests on the video details fragment: navigation, reminders,
 * dialogs, picture-in-picture hints and layout changes. Every layout change goes through
 * applyState, which applies the constraints, switches the modal layout and tells child fragments
 * the new UI state. Closing is posted and then rechecked before the fragment is popped or removed.
 */
package tv.vhx.video

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.media.MediaCodec
import android.os.Build
import android.provider.CalendarContract
import androidx.transition.TransitionManager
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailsFragment.VideoDetailUiStateListener.UiState

class VideoDetailsUiActions(private val fragment: VideoDetailsFragment) : VideoDetailsViewModel.UiActions {

    // Opens the calendar's new event at the video's scheduled start.
    override fun setReminder(itemContext: ItemContext<*>) {
        // Without a scheduledAt, or for an item that isn't an OttVideo, only the title is
        // prefilled.
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, itemContext.item.title)
        (itemContext.item as? OttVideo)?.scheduledAt?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.time) }
        fragment.startActivity(intent)
    }

    override fun navigateTo(navigationTarget: NavigationTarget) {
        fragment.homeActivity?.navigateTo(navigationTarget)
    }

    override fun expand(dispatchScreenEvent: Boolean, endAction: () -> Unit) {
        applyState(VideoDetailConstraints.State.EXPANDED, animate = true)
        if (dispatchScreenEvent) fragment.sendScreenEvent()
        // endAction runs at once, without waiting for any transition started in applyState.
        endAction()
    }

    /**
     * Not part of UiActions; noAnimation skips the transition, and no screen event is sent.
     */
    fun expand(noAnimation: Boolean) = applyState(VideoDetailConstraints.State.EXPANDED, animate = !noAnimation)

    override fun collapse(endAction: () -> Unit) {
        applyState(VideoDetailConstraints.State.COLLAPSED, animate = true)
        endAction()
    }

    private fun applyState(state: VideoDetailConstraints.State, animate: Boolean) {
        val container = fragment.detailsBinding.container
        // beginDelayedTransition must precede the layout changes so it can animate from the old
        // layout to the new one.
        if (animate) TransitionManager.beginDelayedTransition(container)
        fragment.constraints.applyConstraints(container, state)
        // Only the expanded screen of a tablet is a modal.
        fragment.setUseModalLayout(state == VideoDetailConstraints.State.EXPANDED && Device.isTablet())
        fragment.notifyUiStateChangeToChildFragments(
            if (state == VideoDetailConstraints.State.COLLAPSED) UiState.COLLAPSED else UiState.EXPANDED
        )
    }

    // The picture-in-picture window grows from the video.
    override fun onNewVideoRect(videoRect: Rect) {
        // setPictureInPictureParams exists from API 26, so older devices skip the hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fragment.activity?.setPictureInPictureParams(PictureInPictureParams.Builder().setSourceRectHint(videoRect).build())
        }
    }

    override fun openCollectionDetails(collectionId: Long, isCategory: Boolean) {
        // A category keeps the context the video was opened from.
        navigateTo(NavigationTarget.CollectionDetails(collectionId, fragment.contextParent.takeIf { isCategory }))
    }

    override fun openMetadataSearch(metadata: SearchableMetadata) = navigateTo(NavigationTarget.MetadataSearch(metadata))

    // Posted: a load that fails at once asks for it while the fragment manager is starting this screen.
    override fun close() {
        VHXApplication.uiHandler.post(::closeNow)
    }

    private fun closeNow() {
        // Checked again after the post, since the fragment may have been removed in between.
        if (!fragment.isAdded) return
        val fragmentManager = fragment.parentFragmentManager
        // Gone already when a screen just asked for replaces it.
        fragmentManager.executePendingTransactions()
        // Committing or popping after state is saved would throw, so in that case the close is
        // dropped.
        if (!fragment.isAdded || fragmentManager.isStateSaved) return
        fragment.notifyUiStateChangeToChildFragments(UiState.DISMISSED)
        // Releases any forced orientation so the screen underneath follows the device.
        fragment.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Pops the latest back stack entry when there is one, otherwise removes this fragment
        // directly.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            fragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * The exception itself isn't shown; the user sees a fixed message, and onDismiss runs however
     * the dialog closes.
     */
    override fun showHdcpErrorMessage(cryptoException: MediaCodec.CryptoException, onDismiss: () -> Unit) {
        AlertDialog.Builder(fragment.requireContext())
            .setMessage(R.string.video_details_hdcp_message_error)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onDismiss() }
            .show()
    }

    override fun showPostCommentErrorMessage(message: String) = VHXApplication.showToast(message)

    override fun showSortItemsDialog() {
        val model = fragment.model
        // The dialog starts from the current ordering, and a choice is written straight back to
        // the model.
        SortItemsDialogFactory.create(fragment.requireContext(), model.ordering) { model.ordering = it }.show()
    }

    override fun showActionsDialog(
        itemContext: ItemContext<*>,
        actions: List<ItemActionsController.Action>,
        onAccessDenied: (AccessResult.AccessDenied) -> Unit
    ) {
        val model = fragment.model
        // Each picked action runs through the model's controller with this item, and access
        // denials go to onAccessDenied.
        val dialog = ItemActionsDialog.newInstance(actions) { action ->
            model.itemActionsController.perform(fragment.requireContext(), action, itemContext, onAccessDenied)
        }
        dialog.show(fragment.childFragmentManager, ItemActionsDialog::class.java.name)
        fragment.itemActionDialog = dialog
    }
}
