/*
 * Each tab pairs its title string with its own state: the details tab wraps ItemContentView's
 * state, and the comments tab holds the comment flags and action callback.
 */
package tv.vhx.video

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.comment.CommentsView

sealed class VideoDetailTab(@StringRes val title: Int) {

    data class PlaybackSettingsTab(val state: State) : VideoDetailTab(R.string.video_details_tab_details) {
        data class State(val itemContentViewState: ItemContentView.State)
    }

    data class CommentsTab(val state: State) : VideoDetailTab(R.string.video_details_tab_comments) {
        data class State(
            val canComment: Boolean,
            val isPosting: Boolean = false,
            val onAction: (CommentsView.CommentsAction) -> Unit
        )
    }
}
