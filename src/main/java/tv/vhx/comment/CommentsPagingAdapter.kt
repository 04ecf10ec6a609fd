/*
 * Paging adapter that shows comments and reports taps and long presses through onAction. A deleted
 * comment shows a fixed text instead of its content. Diff treats rows with the same comment id as
 * the same row and redraws them when the wrapped comment differs.
 */
package tv.vhx.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.comment.Comment

class CommentsPagingAdapter(internal val onAction: (Action) -> Unit) :
    PagingDataAdapter<CommentsPagingAdapter.CommentItem, CommentsPagingAdapter.ViewHolder>(Diff) {

    /**
     * A data class, so equality is the wrapped comment's equality.
     */
    data class CommentItem(val comment: Comment) {
        val userId: Long get() = comment.userId
    }

    sealed class Action {
        class SelectedComment(val comment: Comment) : Action()
        class LongPressedComment(val comment: Comment) : Action()
        /**
         * Sent by the retry label in CommentsView, not by rows.
         */
        object Retry : Action()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userName: TextView = view.findViewById(R.id.comment_user_name)
        val content: TextView = view.findViewById(R.id.comment_content)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null item is a placeholder and is not bound.
        val comment = getItem(position)?.comment ?: return
        holder.userName.text = comment.userName
        holder.content.text = comment.displayContent
        holder.itemView.setOnClickListener { onAction(Action.SelectedComment(comment)) }
        holder.itemView.setOnLongClickListener {
            onAction(Action.LongPressedComment(comment))
            true
        }
    }

    private object Diff : DiffUtil.ItemCallback<CommentItem>() {
        /**
         * Same id means the same row, even if its text changed.
         */
        override fun areItemsTheSame(oldItem: CommentItem, newItem: CommentItem) = oldItem.comment.id == newItem.comment.id

        /**
         * Compares the wrapped comments with equals.
         */
        override fun areContentsTheSame(oldItem: CommentItem, newItem: CommentItem) = oldItem == newItem
    }
}

/**
 * Used both by rows and by CommentDetailFragment.
 */
internal val Comment.displayContent: String
    get() = if (wasDeleted) VHXApplication.getString(R.string.comments_deleted_text) else content
