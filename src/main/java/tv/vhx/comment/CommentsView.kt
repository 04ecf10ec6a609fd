/*
 * A ViewPager2 page with a comment input, a post button, a retry label and the comment list.
 * bind() sets the adapter once per adapter instance and refreshes the input's behaviour from each
 * state. Paging data comes from the hosting VideoDetailsFragment's model and is collected only
 * while this view is attached, in a job tied to that fragment's view lifecycle. Attaching or a new
 * adapter restarts the collection, and detaching cancels it.
 */
package tv.vhx.comment

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.video.VideoDetailTab
import tv.vhx.video.VideoDetailsFragment

class CommentsView(context: Context) : LinearLayout(context) {

    sealed class CommentsAction {
        class Post(val content: String) : CommentsAction()
        object Dismiss : CommentsAction()
        object RequestPermission : CommentsAction()
    }

    /**
     * Declared before the fields below because initializers run in order, so the layout is
     * inflated before they look up its views.
     */
    init {
        orientation = VERTICAL
        // A ViewPager2 page must fill the pager.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        inflate(context, R.layout.comment_view, this)
    }

    private val input: EditText = findViewById(R.id.comment_input)
    private val postButton: Button = findViewById(R.id.comment_post_button)
    private val retry: TextView = findViewById(R.id.comment_retry)
    private val list: RecyclerView = findViewById<RecyclerView>(R.id.comment_list).apply {
        layoutManager = LinearLayoutManager(context)
    }
    private var pagesJob: Job? = null

    fun bind(state: VideoDetailTab.CommentsTab.State, adapter: CommentsPagingAdapter) {
        // Compared by identity, so binding again with the same adapter does not restart the
        // collection.
        if (list.adapter !== adapter) {
            list.adapter = adapter
            retry.setOnClickListener { adapter.onAction(CommentsPagingAdapter.Action.Retry) }
            // A detached view starts collecting in onAttachedToWindow instead.
            if (isAttachedToWindow) collectPages()
        }
        postButton.isEnabled = state.canComment && !state.isPosting
        // A user who may not comment is sent to the access flow when touching the input.
        input.isFocusable = state.canComment
        input.isFocusableInTouchMode = state.canComment
        // The listener captures this state, and the next bind replaces it.
        input.setOnClickListener {
            if (!state.canComment) state.onAction(CommentsAction.RequestPermission)
        }
        postButton.setOnClickListener {
            // "  hi " posts "hi"; an input of only spaces posts nothing and keeps its text.
            val content = input.text.toString().trim()
            if (!state.canComment) {
                state.onAction(CommentsAction.RequestPermission)
            } else if (content.isNotEmpty()) {
                state.onAction(CommentsAction.Post(content))
                // Cleared as soon as the post is sent, without waiting for its result.
                input.text.clear()
            }
        }
    }

    private fun collectPages() {
        val adapter = list.adapter as? CommentsPagingAdapter ?: return
        // The view must be inside a VideoDetailsFragment's view, or this lookup throws.
        val fragment = FragmentManager.findFragment<VideoDetailsFragment>(this)
        // Cancels the previous collection so two collectors never feed the same adapter.
        pagesJob?.cancel()
        pagesJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Runs beside collectLatest below, which suspends.
            launch {
                adapter.loadStateFlow.collect {
                    // Shown when either the first load or a later page failed.
                    retry.isVisible = it.refresh is LoadState.Error || it.append is LoadState.Error
                }
            }
            // A new PagingData cancels the submitData of the previous one.
            fragment.model.commentsPagerFlow.collectLatest { adapter.submitData(it) }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        collectPages()
    }

    override fun onDetachedFromWindow() {
        pagesJob?.cancel()
        super.onDetachedFromWindow()
    }
}
