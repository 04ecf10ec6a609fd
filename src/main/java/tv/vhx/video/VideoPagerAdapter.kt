/*
 * Supplies the pager's pages from a list of VideoDetailTab items. A CommentsTab gets a
 * CommentsView bound to one shared CommentsPagingAdapter, and every other tab gets an
 * ItemContentView. getItemViewType derives the view kind from the tab's class, onCreateViewHolder
 * builds that view, and onBindViewHolder casts the holder's view back to it. Lists are diffed
 * through TabDiff, so submitting a new list rebinds the pages that already exist.
 */
package tv.vhx.video

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsView
import tv.vhx.video.VideoDetailTab.CommentsTab
import tv.vhx.video.VideoDetailTab.PlaybackSettingsTab

class VideoPagerAdapter(onAdapterAction: (CommentsPagingAdapter.Action) -> Unit) :
    ListAdapter<VideoDetailTab, RecyclerView.ViewHolder>(TabDiff) {

    /**
     * Created once and handed to every comments page that is bound, so the comment list lives in
     * the adapter rather than in a page; onAdapterAction receives its actions.
     */
    val commentsPagingAdapter = CommentsPagingAdapter(onAdapterAction)

    override fun getItemViewType(position: Int): Int = if (getItem(position) is CommentsTab) COMMENTS else DETAILS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == COMMENTS) CommentsView(parent.context) else ItemContentView(parent.context)
        // ViewPager2 pages must fill the pager.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // An anonymous holder is enough, since binding reads itemView directly and keeps no
        // fields.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only because getItemViewType built the matching view for this position's
        // tab class.
        when (val tab = getItem(position)) {
            is PlaybackSettingsTab -> (holder.itemView as ItemContentView).bind(tab.state.itemContentViewState)
            is CommentsTab -> (holder.itemView as CommentsView).bind(tab.state, commentsPagingAdapter)
        }
    }

    private object TabDiff : DiffUtil.ItemCallback<VideoDetailTab>() {
        /**
         * Tabs are matched by class alone, so a new state of the same tab counts as the same item
         * and its difference becomes a content change.
         */
        override fun areItemsTheSame(oldItem: VideoDetailTab, newItem: VideoDetailTab) = oldItem::class == newItem::class

        /**
         * Equality decides whether a matched tab needs rebinding at all.
         */
        override fun areContentsTheSame(oldItem: VideoDetailTab, newItem: VideoDetailTab) = oldItem == newItem

        // A payload keeps the tab's one page view on a state change: a second comments view would take over the list's pages.
        override fun getChangePayload(oldItem: VideoDetailTab, newItem: VideoDetailTab) = newItem
    }

    /**
     * View types: DETAILS for every tab that is not a CommentsTab.
     */
    private companion object {
        const val DETAILS = 0
        const val COMMENTS = 1
    }
}
