/*
 * Lays out an item's details above a paged list and rebinds both from an immutable State. The list
 * shows itemsPagingData if set, otherwise the playlist with each item wrapped in ItemContext,
 * otherwise nothing. Submissions run on a main-thread coroutine scope, and a new one cancels the
 * one before. Row actions go to State.onAction, and when canUpdateSelectedItem is set a selection
 * also highlights that row by id.
 */
package tv.vhx.video

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.paging.PagingData
import androidx.paging.PagingDataAdapter
import androidx.paging.map
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.listing.ItemsListAction

class ItemContentView(context: Context) : LinearLayout(context) {

    data class State(
        val canUpdateSelectedItem: Boolean = false,
        val onAction: (ItemsListAction) -> Unit = {},
        val itemDetailsState: ItemDetailsView.State = ItemDetailsView.State(),
        val itemsPagingData: PagingData<ItemContext<Item>>? = null,
        val playlist: PagingData<Item>? = null
    )

    private var state = State()
    private val detailsView = ItemDetailsView(context)
    private val itemsAdapter = ItemsAdapter()
    private val scope = MainScope()
    private var shownData: PagingData<*>? = null
    private var submitJob: Job? = null

    init {
        orientation = VERTICAL
        addView(detailsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = itemsAdapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun bind(state: State) {
        this.state = state
        detailsView.bind(state.itemDetailsState)
        val data = state.itemsPagingData ?: state.playlist
        // Paging data is submitted once per instance; the submission runs until the next one.
        if (data !== shownData) {
            shownData = data
            // When both itemsPagingData and playlist are null, an empty list is submitted, which
            // also clears the previously shown rows.
            val items = state.itemsPagingData ?: state.playlist?.map { ItemContext(it) } ?: PagingData.empty()
            submitJob?.cancel()
            submitJob = scope.launch { itemsAdapter.submitData(items) }
        }
    }

    private fun onListItemAction(action: VHXListItemHolder.ListItemAction) {
        // State is read when the action happens, so the most recently bound flags and callback
        // apply.
        if (action is VHXListItemHolder.ListItemAction.Selected && state.canUpdateSelectedItem) {
            itemsAdapter.selectedItemId = action.itemContext.item.id
        }
        state.onAction(ItemsListAction.ListItemAction(action))
    }

    private inner class ItemsAdapter : PagingDataAdapter<ItemContext<Item>, VHXListItemHolder>(ItemDiff) {
        var selectedItemId: Long? = null
            set(value) {
                field = value
                notifyItemRangeChanged(0, itemCount)
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VHXListItemHolder(parent, ::onListItemAction)

        override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) {
            // Null for a placeholder, which leaves the holder as it was.
            getItem(position)?.let { holder.bind(it, it.item.id == selectedItemId) }
        }
    }

    private object ItemDiff : DiffUtil.ItemCallback<ItemContext<Item>>() {
        /**
         * Rows match by item id and count as unchanged while the title is equal, so changes to
         * other fields don't redraw a row.
         */
        override fun areItemsTheSame(oldItem: ItemContext<Item>, newItem: ItemContext<Item>) = oldItem.item.id == newItem.item.id

        override fun areContentsTheSame(oldItem: ItemContext<Item>, newItem: ItemContext<Item>) = oldItem.item.title == newItem.item.title
    }
}
