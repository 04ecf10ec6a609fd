/*
 * Contract for screens that host comments. Its default options listener blocks the comment's
 * author in preferences, then asks the host to update its blocked users and then to refresh the
 * comments, in that order.
 */
package tv.vhx.comment

import androidx.fragment.app.Fragment
import tv.vhx.VHXApplication
import tv.vhx.controllers.CommentsController

interface CommentOptionsListener {
    fun getFragment(): Fragment

    fun getCommentsController(): CommentsController?

    fun refreshComments()

    fun updateBlockedUsers()

    fun getOptionsListener(): CommentOptionsBottomSheetDialog.ItemSelectedListener =
        CommentOptionsBottomSheetDialog.ItemSelectedListener { comment ->
            VHXApplication.preferences.blockUser(comment.userId)
            updateBlockedUsers()
            refreshComments()
        }
}
